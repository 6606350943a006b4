/*
 * Subclass made through getInstance_; init_ injects the input method manager and the search
 * manager for the stored context. rebind replaces the context and runs init_ again, so both are
 * looked up anew for the new context.
 */
package eu.rallanor.address;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import eu.rallanor.search.SearchManager_;

public final class AddressAdapter_
    extends AddressAdapter
{

    private Context context_;

    private AddressAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static AddressAdapter_ getInstance_(Context context) {
        return new AddressAdapter_(context);
    }

    private void init_() {
        // "input_method" is the system service name under which Android provides the
        // InputMethodManager.
        mInputMethodManager = ((InputMethodManager) context_.getSystemService("input_method"));
        mSearchManager = SearchManager_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
