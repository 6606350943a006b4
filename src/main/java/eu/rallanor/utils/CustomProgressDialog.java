package eu.rallanor.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

/**
 * A ProgressDialog whose progress bar gets the given horizontal and vertical padding, in dp.
 */
public class CustomProgressDialog extends ProgressDialog {

    private final int mHorizontalPaddingDp;
    private final int mVerticalPaddingDp;

    public CustomProgressDialog(Context context, int horizontalPaddingDp, int verticalPaddingDp) {
        super(context);
        mHorizontalPaddingDp = horizontalPaddingDp;
        mVerticalPaddingDp = verticalPaddingDp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View progress = findViewById(android.R.id.progress);
        if (progress != null) {
            int horizontal = toPixels(mHorizontalPaddingDp);
            int vertical = toPixels(mVerticalPaddingDp);
            progress.setPadding(horizontal, vertical, horizontal, vertical);
        }
    }

    private int toPixels(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getContext().getResources().getDisplayMetrics()));
    }
}
