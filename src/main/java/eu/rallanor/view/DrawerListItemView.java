/*
 * A list row showing an optional icon next to a title, built in code rather than from a layout.
 * init runs through the subclass after the window manager is injected; it creates the image and
 * text children, adds them in that order and fixes the row height. bind then fills the row from a
 * DrawerListItemModel. It may be called again with another model, toggling the icon's visibility
 * each time.
 */
package eu.rallanor.view;

import android.content.Context;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.rallanor.data.DrawerListItemModel;
import eu.rallanor.utils.Utils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EView;
import org.androidannotations.annotations.SystemService;

@EView
public class DrawerListItemView extends LinearLayout
{
    @SystemService
    WindowManager mWindowManager;

    private final DisplayMetrics mDisplayMetrics = new DisplayMetrics();

    private ImageView mImageView;
    private TextView mTextView;

    public DrawerListItemView(Context context)
    {
        super(context);
    }

    @AfterViews
    void init()
    {
        mWindowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);
        mImageView = new ImageView(getContext());
        mTextView = new TextView(getContext());

        // The image is added first so it sits to the left of the text, since a LinearLayout is
        // horizontal by default.
        addView(mImageView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(mTextView, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

        mTextView.setTextSize(16);
        mTextView.setGravity(Gravity.CENTER);

        setGravity(Gravity.CENTER_VERTICAL);

        mImageView.setScaleType(ImageView.ScaleType.CENTER);

        // Fixed row height of 48 density-independent units, e.g. 144 pixels at density 3.0.
        setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, (int)(mDisplayMetrics.density * 48)));
    }

    /**
     * Indents the given view by 5 pixels for header rows and 15 for others; the values are raw
     * pixels and are not scaled by density.
     */
    private void setHeader(View view, boolean isHeader)
    {
        if(isHeader)
            view.setPadding(5, 0, 0, 0);
        else
            view.setPadding(15, 0, 0, 0);
    }

    public void bind(DrawerListItemModel model)
    {
        View target;

        // With an icon, the indent goes on the image and the text follows it. Without one, the
        // image is hidden and the indent goes on the text itself.
        if(model.icon != null)
        {
            target = mImageView;

            mImageView.setVisibility(VISIBLE);
            Utils.setBackground(mImageView, model.icon);
        }
        else
        {
            target = mTextView;

            mImageView.setVisibility(GONE);
        }

        setHeader(target, model.header);

        // Header titles are wrapped in bold HTML; other titles are set as plain text.
        if(model.header)
            mTextView.setText(Html.fromHtml("<b>" + model.title + "</b>"));
        else
            mTextView.setText(model.title);
    }
}
