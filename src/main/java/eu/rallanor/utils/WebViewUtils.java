package eu.rallanor.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * WebView helpers.
 */
public final class WebViewUtils {

    private WebViewUtils() {
    }

    /**
     * Draws the whole page of the WebView (its width, the scaled content height) into a PNG file
     * at pngPath, creating the folder if needed.
     */
    public static void capture(WebView webView, String pngPath) throws IOException {
        int width = webView.getWidth();
        int height = Math.max(webView.getHeight(), Math.round(webView.getContentHeight() * webView.getScale()));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        webView.draw(canvas);

        File file = new File(pngPath);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
            bitmap.recycle();
        }
    }
}
