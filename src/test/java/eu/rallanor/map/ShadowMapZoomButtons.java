package eu.rallanor.map;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Robolectric's own shadow of ZoomButtonsController skips the constructor, so the zoom controls
 * and the owner view the framework class works on stay null and osmdroid's MapView (which enables
 * the zoom buttons on every zoom change, shows them on touch and hides them on detach) throws.
 * This keeps the enabled and visible states the MapView sets instead. Registered for every test in
 * robolectric.properties: the map tab is part of the app's main screen.
 */
@Implements(ZoomButtonsController.class)
public class ShadowMapZoomButtons extends ShadowZoomButtonsController {

    private boolean mVisible;

    private boolean mZoomInEnabled = true;

    private boolean mZoomOutEnabled = true;

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
        mZoomInEnabled = enabled;
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
        mZoomOutEnabled = enabled;
    }

    @Implementation
    protected void setVisible(boolean visible) {
        mVisible = visible;
    }

    @Implementation
    protected boolean isVisible() {
        return mVisible;
    }

    @Implementation
    protected boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    public boolean isZoomInEnabled() {
        return mZoomInEnabled;
    }

    public boolean isZoomOutEnabled() {
        return mZoomOutEnabled;
    }
}
