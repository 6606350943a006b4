package eu.rallanor.task.invoice;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A WebView hands its frame to the browser engine, which on a device sets it on the view; under
 * Robolectric nothing does, and the view keeps no size. This shadow sets the frame as View does.
 */
@Implements(WebView.class)
public class FrameWebViewShadow extends ShadowWebView {

    @RealObject
    private WebView mRealWebView;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewReflector.class, mRealWebView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewReflector {

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
