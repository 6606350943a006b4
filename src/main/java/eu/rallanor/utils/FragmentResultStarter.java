/*
 * Adapts a support Fragment to ResultStarter: startForResult launches the intent through the
 * fragment, so the result comes back to that fragment rather than to its activity.
 */
package eu.rallanor.utils;

import android.content.Intent;
import android.support.v4.app.Fragment;

public class FragmentResultStarter
        implements ResultStarter
{
    private final Fragment mFragment;

    FragmentResultStarter(final Fragment pFragment)
    {
        mFragment = pFragment;
    }
    
    @Override
    public void startForResult(final Intent pIntent, final int pRequestCode)
    {
        mFragment.startActivityForResult(pIntent, pRequestCode);
    }
}
