/*
 * Holds the application's current state, which starts at FOREGROUND, and notifies listeners only
 * when setState receives a different value. The singleton bean scope gives the whole app one
 * shared instance.
 */
package eu.rallanor.managers;

import android.util.Log;

import com.google.common.collect.Lists;

import eu.rallanor.data.ApplicationState;

import java.util.List;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class ApplicationStateManager {

	public interface ApplicationStateChangeListener {
		void stateChanged(ApplicationState state);
	}

	private static final String TAG = "ApplicationStateManager";
	private ApplicationState mState = ApplicationState.FOREGROUND;
	private final List<ApplicationStateChangeListener> m_listeners = Lists.newArrayList();

	public void setState(ApplicationState pState) {
		if (pState != mState) {
			mState = pState;

			notifyStateChanged(mState);
			Log.v(TAG, "Application state changed: " + pState);
		}
	}

	public ApplicationState getState() {
		return mState;
	}

	protected void notifyStateChanged(ApplicationState state) {
		// The loop walks the live list, so a listener must not add or remove listeners from inside
		// stateChanged.
		for (ApplicationStateChangeListener l : m_listeners) {
			l.stateChanged(state);
		}
	}

	public void addApplicationStateChangeListener(ApplicationStateChangeListener pListener) {
		m_listeners.add(pListener);
	}

	public void removeApplicationStateChangeListener(ApplicationStateChangeListener pListener) {
		m_listeners.remove(pListener);
	}

}
