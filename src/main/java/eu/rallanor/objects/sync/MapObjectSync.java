/*
 * Injected bean whose sync() asks MapObjectSyncAdapter to request a sync, using the root context
 * and three fixed boolean flags.
 */
package eu.rallanor.objects.sync;

import android.content.Context;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class MapObjectSync {

	@RootContext
	Context mContext;

	public void sync() {
		MapObjectSyncAdapter.requestSync(mContext, false, false, true);
	}

}
