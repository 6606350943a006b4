/*
 * Wraps the Google Play Services availability check around one stored Context, returning the
 * status code from GooglePlayServicesUtil unchanged.
 */
package eu.rallanor.managers;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesUtil;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class GooglePlayServicesManager {

    private Context mContext;

    public GooglePlayServicesManager(Context pContext) {
        mContext = pContext;
    }

    public int isGooglePlayServicesAvailable() {
       return GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
    }

}
