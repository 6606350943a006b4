/*
 * Creates a MapObjectDataSource bound to a context. Each getInstance_ call builds a new instance,
 * fills the injected fields from the application and context-bound helpers, then runs init; rebind
 * repeats that wiring for another context.
 */
package eu.rallanor.objects;

import android.content.Context;

import eu.rallanor.MapPostApplication_;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.objects.sync.MapObjectSync_;

public final class MapObjectDataSource_ extends MapObjectDataSource {
	private Context context_;
	
	private MapObjectDataSource_(Context context) {
		context_ = context;
		init_();
	}
	
	public static MapObjectDataSource_ getInstance_(Context context) {
		return new MapObjectDataSource_(context);
	}
	
	private void init_() {
		mApp = MapPostApplication_.getInstance();
		mUserManager = UserManager_.getInstance_(context_);
		mSync = MapObjectSync_.getInstance_(context_);
		mContext = context_;
		init();
	}
	
	public void rebind(Context context) {
		context_ = context;
		init_();
	}
}
