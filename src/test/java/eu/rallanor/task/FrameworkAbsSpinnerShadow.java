package eu.rallanor.task;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * Robolectric's own AbsSpinner shadow calls the item-selected listener inside setSelection, before
 * the caller has filled the adapter; on a device the listener runs at the next layout. This shadow
 * implements nothing, so the framework's own setSelection runs.
 */
@Implements(AbsSpinner.class)
public class FrameworkAbsSpinnerShadow extends ShadowAdapterView {
}
