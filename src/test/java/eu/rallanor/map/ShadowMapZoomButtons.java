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
 * This takes the enabled states the MapView sets without keeping them, and keeps the visible
 * state. Registered for every test in robolectric.properties: the map tab is part of the app's
 * main screen.
 */
@Implements(ZoomButtonsController.class)
public class ShadowMapZoomButtons extends ShadowZoomButtonsController {

    private boolean mVisible;

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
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
}
