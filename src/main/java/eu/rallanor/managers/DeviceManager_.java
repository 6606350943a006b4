/*
 * Wraps DeviceManager so that device-linking requests run on background threads and user-facing
 * hooks run on the Android main thread. getInstance_ wires the base class's storage,
 * push-messaging, loader and network collaborators from one Context, and rebind swaps that Context
 * and rewires them. The linkDevice and connect overloads hand the inherited logic to
 * BackgroundExecutor and return at once. The dialog, connected, cancelled and error hooks are
 * delivered through UiThreadExecutor.
 */
package eu.rallanor.managers;

import android.content.Context;
import android.os.Looper;

import eu.rallanor.json.response.LoginJsonResponse;
import eu.rallanor.storage.UserStorage_;
import eu.rallanor.utils.MapPostDataLoader_;
import eu.cyvevel.managers.GCMManager_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

public final class DeviceManager_
        extends DeviceManager
{
    /**
     * Context that init_ reads for every lookup; rebind replaces it.
     */
    private Context context_;

    /**
     * Wiring happens in the constructor, so an instance is usable as soon as getInstance_ returns
     * it.
     */
    private DeviceManager_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Builds a new instance on every call rather than caching one, so two callers get separate
     * managers, each wired to the Context it passed.
     */
    public static DeviceManager_ getInstance_(Context context) {
        return new DeviceManager_(context);
    }

    /**
     * Must run after context_ is assigned, because every collaborator lookup and mContext read it.
     */
    private void init_() {
        mUserStorage = UserStorage_.getInstance_(context_);
        mGcmManager = GCMManager_.getInstance_(context_);
        mLoader = MapPostDataLoader_.getInstance_(context_);
        mNetworkManager = NetworkManager_.getInstance_(context_);
        mContext = context_;
    }

    /**
     * Points this manager at a new Context and re-fetches all five inherited fields from it, so
     * none of them keeps the old Context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    void showDifferentDeviceDialog(final LoginJsonResponse pJson, final DeviceConnectCallback pCallback) {
        // Always posted to the main thread with no delay, even when called from it, so the dialog
        // opens after the current message finishes rather than inside the caller's stack.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DeviceManager_.super.showDifferentDeviceDialog(pJson, pCallback);
            }
        }
                , 0L);
    }

    @Override
    void onConnected(final DeviceConnectCallback pCallback) {
        // When already on the main thread the callback runs inline and finishes before this method
        // returns; from any other thread it is posted and runs later, so the caller cannot rely on
        // it having run.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.onConnected(pCallback);
        }
        else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    DeviceManager_.super.onConnected(pCallback);
                }
            }
                    , 0L);
        }
    }

    @Override
    void onCancelled(final DeviceConnectCallback pCallback) {
        // Same main-thread check as onConnected: inline on the UI thread, posted from anywhere
        // else.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.onCancelled(pCallback);
        }
        else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    DeviceManager_.super.onCancelled(pCallback);
                }
            }
                    , 0L);
        }
    }

    @Override
    void showError(final String pMessage) {
        // Same thread rule again, so the error is always shown from the main thread whichever
        // thread reported it.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showError(pMessage);
        }
        else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    DeviceManager_.super.showError(pMessage);
                }
            }
                    , 0L);
        }
    }

    @Override
    void linkDevice(final LoginJsonResponse pJson, final DeviceConnectCallback pCallback) {
        // Queued on BackgroundExecutor with no delay; this method returns before the link request
        // starts and gives the caller no result or exception directly.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    DeviceManager_.super.linkDevice(pJson, pCallback);
                } catch (Throwable e) {
                    // Any Throwable, Errors included, is handed to the process's default
                    // uncaught-exception handler instead of ending silently inside the executor
                    // task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void linkDevice(final String pUserId, final String pEmail, final String pDeviceName, final DeviceConnectCallback pCallback) {
        // Same background hand-off for the overload that links by user id, email and device name.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    DeviceManager_.super.linkDevice(pUserId, pEmail, pDeviceName, pCallback);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void connect(final String pDeviceId, final DeviceConnectCallback pCallback) {
        // Connection by device id also runs off the calling thread, with failures routed to the
        // default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    DeviceManager_.super.connect(pDeviceId, pCallback);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void connect(final String pDeviceId, final String pGcmid, final DeviceConnectCallback pCallback) {
        // Same as the single-id connect, but the push-messaging id is passed through as well.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    DeviceManager_.super.connect(pDeviceId, pGcmid, pCallback);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
