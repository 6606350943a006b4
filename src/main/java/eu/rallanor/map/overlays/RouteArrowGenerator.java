/*
 * Draws filled arrow bitmaps in a given colour and keeps up to ten of them in an LRU cache keyed
 * by colour, so repeated requests for one colour share one bitmap until clear() recycles them.
 */
package eu.rallanor.map.overlays;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v4.util.LruCache;

import java.util.Map;

public class RouteArrowGenerator {
	private final LruCache<Integer, Bitmap> mArrowCache = new LruCache<Integer, Bitmap>(10);

	/**
	 * x,y pairs inside the 31x31 bitmap; the path moves to the first pair and draws lines through
	 * the rest, ending back at the start.
	 */
	private final float[] mArrow =  new float[] {
		15, 5, 
		24,23,
		24,23,
		15,20,
		15,20,
		6,23,
		6,23,
		15,5};

	public Bitmap getArrow(int colorRGBA) {
		Bitmap bitmap = mArrowCache.get(colorRGBA);
		if (bitmap == null) {
			bitmap = generateArrow(colorRGBA);
			mArrowCache.put(colorRGBA, bitmap);
		}
		return bitmap;
	}

	private Bitmap generateArrow(int colorRGBA) {
		Bitmap bitmap = Bitmap.createBitmap(31, 31, Bitmap.Config.ARGB_8888);
		Canvas cacheCanvas = new Canvas(bitmap);

		Paint paint = new Paint();
		// Clear the view
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		// CLEAR mode wipes every pixel to transparent before the arrow is painted.
		cacheCanvas.drawRect(0F, 0F, bitmap.getWidth(), bitmap.getHeight(), paint);

		Path path = new Path();
		path.moveTo(mArrow[0], mArrow[1]);
		int length = mArrow.length;
		for (int i = 2; i < length; i+=2) {
			path.lineTo(mArrow[i], mArrow[i + 1]);
		}

		Paint drawPen = new Paint();
		drawPen.setColor(colorRGBA);
		drawPen.setAntiAlias(true);
		drawPen.setStrokeWidth(2);
		drawPen.setStyle(Paint.Style.FILL_AND_STROKE);
		cacheCanvas.drawPath(path, drawPen);

		return bitmap;
	}

	/**
	 * Copies the cache before evicting so its bitmaps can still be recycled; any bitmap handed out
	 * earlier must not be drawn afterwards.
	 */
	public void clear() {
		Map<Integer, Bitmap> snapshot = mArrowCache.snapshot();
		mArrowCache.evictAll();
		for (Bitmap bitmap : snapshot.values()) {
			bitmap.recycle();
		}
		snapshot.clear();
	}
}
