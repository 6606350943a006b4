/*
 * Completes AboutView at runtime. Each constructor loads the two address strings from resources
 * and registers this view for view-changed events. The first onFinishInflate call then inflates
 * the about layout into the view and fires the notifier, which makes onViewChanged attach the
 * click handlers. The build factories construct an instance and call onFinishInflate at once, for
 * code that creates the view without XML inflation.
 */
package eu.rallanor.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;

import eu.rallanor.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AboutView_
    extends AboutView
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Keeps inflation and listener wiring to at most once per instance, even if onFinishInflate is
     * called again.
     */
    private boolean alreadyInflated_ = false;

    public AboutView_(Context context) {
        super(context);
        init_();
    }

    public AboutView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public AboutView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // The children must exist before the notifier fires, because onViewChanged looks them
            // up by id.
            inflate(getContext(), R.layout.about, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Makes this instance's notifier current so the registration below attaches to it, then
        // restores the previous notifier before returning.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        Resources resources_ = getContext().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mProductPageUrl = resources_.getString(R.string.product_page_url);
        mPrivacyUrl = resources_.getString(R.string.privacy_url);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * Returns a view whose layout is already inflated and whose clicks are already wired.
     */
    public static AboutView build(Context context) {
        AboutView_ instance = new AboutView_(context);
        instance.onFinishInflate();
        return instance;
    }

    public static AboutView build(Context context, AttributeSet attrs) {
        AboutView_ instance = new AboutView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static AboutView build(Context context, AttributeSet attrs, int defStyle) {
        AboutView_ instance = new AboutView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Looks up both entries by id and attaches a click listener only where a view was found; an id
     * missing from the layout leaves that entry without a handler instead of throwing.
     */
    public void onViewChanged(HasViews hasViews) {
        View view_productPage = hasViews.internalFindViewById(R.id.productPage);
        View view_privacy = hasViews.internalFindViewById(R.id.privacy);
        if (view_productPage!= null) {
            view_productPage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AboutView_.this.onProductPageClick();
                }
            });
        }
        if (view_privacy!= null) {
            view_privacy.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AboutView_.this.onPrivacyClick();
                }
            });
        }
    }

}
