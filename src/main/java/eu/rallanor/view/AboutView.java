/*
 * Shows the about screen from the about layout and opens one of two web addresses held in string
 * resources when the matching entry is tapped. The subclass AboutView_ fills both address fields
 * and wires the clicks to the two handlers here, so instances should come from it.
 */
package eu.rallanor.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import eu.rallanor.R;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.res.StringRes;

@EViewGroup(R.layout.about)
public class AboutView extends LinearLayout
{
    @StringRes(R.string.product_page_url)
    String mProductPageUrl;

    @StringRes(R.string.privacy_url)
    String mPrivacyUrl;

    public AboutView(Context context)
    {
        super(context);
    }

    public AboutView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AboutView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Click(R.id.privacy)
    void onPrivacyClick()
    {
        openUrl(mPrivacyUrl);
    }

    @Click(R.id.productPage)
    void onProductPageClick()
    {
        openUrl(mProductPageUrl);
    }

    /**
     * Starts an activity for the parsed address from this view's context; if no installed activity
     * handles the view intent, startActivity throws.
     */
    void openUrl(String url)
    {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        getContext().startActivity(i);
    }
}
