/*
 * Reads the app's own version name and code from the package manager once, in init, after the
 * context has been injected. The getters then return those cached values, which stay null if the
 * lookup failed. Instances come from VersionUtils_, which supplies the context and calls init.
 */
package eu.rallanor.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 *	Some "fast" access methods to get the current version name/code of the caller for displaying stuff or properly check backward/forward compatibility.
 *	This is a singleton bean.
 *
 */
@EBean(scope=EBean.Scope.Singleton)
public class VersionUtils {

	private static final String TAG = VersionUtils.class.getSimpleName();

	@RootContext
	Context mContext;
	String mName;
	Integer mCode;

	@AfterInject
	void init() {
		try {
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			mName = packageInfo.versionName;
			mCode = packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Error", e);
		}
	}

	public String getName() {
		return mName;
	}

	public Integer getCode() {
		return mCode;
	}
}
