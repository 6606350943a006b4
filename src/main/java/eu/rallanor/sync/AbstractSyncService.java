/*
 * Gives the sync framework one shared sync adapter per adapter class. onCreate creates it under a
 * static lock and caches it in a static map. onBind returns that adapter's binder, so onCreate
 * must already have filled the map for the class.
 */
package eu.rallanor.sync;

import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.Intent;
import android.os.IBinder;

import com.google.common.collect.Maps;

import java.util.Map;

public abstract class AbstractSyncService<T extends AbstractThreadedSyncAdapter> extends Service {
 
  private static final Object sSyncAdapterLock = new Object();
  private static final Map<Class<?>, AbstractThreadedSyncAdapter> sSyncAdapter = Maps.newHashMap();
 
  @Override
  public void onCreate() {
  	super.onCreate();
  	synchronized (sSyncAdapterLock) {
  		Class<T> clazz = getSyncAdapterClass();
  		AbstractThreadedSyncAdapter syncAdapter = sSyncAdapter.get(clazz);
  		// Only the first service instance for a class creates an adapter; later instances reuse
  		// the cached one.
  		if (syncAdapter == null) {
  			syncAdapter = createSyncAdapter();
  			sSyncAdapter.put(clazz, syncAdapter);
  		}
  	}
  }

  protected abstract T createSyncAdapter();

  @Override
  public IBinder onBind(Intent intent) {
  	return sSyncAdapter.get(getSyncAdapterClass()).getSyncAdapterBinder();
  }

	protected abstract Class<T> getSyncAdapterClass();

}
