/*
 * Links the logged-in user's device to the server and registers its GCM ID after login.
 * checkDevice picks the path from the login response: an unlinked device is linked in the
 * background, a response whose sameGcmid is 0 first asks the user to confirm in a dialog, and any
 * other response reports connected at once. Linking and ID registration run in the background,
 * while callbacks and error dialogs go to the UI thread. A DeviceConnectCallback, which may be
 * null, receives connected or cancelled.
 */
package eu.rallanor.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.common.base.Strings;

import eu.rallanor.R;
import eu.rallanor.dao.User;
import eu.rallanor.json.response.JsonResponse;
import eu.rallanor.json.response.LinkUserDeviceJsonResponse;
import eu.rallanor.json.response.LoginJsonResponse;
import eu.rallanor.storage.UserStorage;
import eu.rallanor.utils.MapPostDataLoader;
import eu.cyvevel.managers.GCMManager;
import eu.cyvevel.utils.DialogUtils;

import java.io.IOException;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

@EBean
public class DeviceManager {

  /**
   * Receives the outcome of a device check. Each shown path calls at most one of the two methods,
   * and some paths call neither.
   */
  public interface DeviceConnectCallback {
    
    void connected();
    
    void cancelled();
    
  }
  
  @RootContext
  Context mContext;

  @Bean
  NetworkManager mNetworkManager;
  
  @Bean
  MapPostDataLoader mLoader;

  @Bean
  GCMManager mGcmManager;
  
  @Bean
  UserStorage mUserStorage;
  
  public void checkDevice(final LoginJsonResponse pJson, DeviceConnectCallback pCallback) {
    if (pJson.hasDevice == 0) {
      linkDevice(pJson, pCallback);
    } else {
      checkGCMID(pJson, pCallback);
    }
  }

  private void checkGCMID(LoginJsonResponse pJson, DeviceConnectCallback pCallback) {
    if (pJson.sameGcmid == 0) {
      showDifferentDeviceDialog(pJson, pCallback);
    } else {
      onConnected(pCallback);
    }
  }

  @UiThread
  void showDifferentDeviceDialog(final LoginJsonResponse pJson, final DeviceConnectCallback pCallback) {
    
    DialogInterface.OnClickListener o = new DialogInterface.OnClickListener() {
      
      @Override
      public void onClick(DialogInterface pDialog, int pWhich) {
        
        // The negative button reports cancelled, while OK re-registers under the device ID from
        // the login response.
        if (pWhich == DialogInterface.BUTTON_POSITIVE) {
          connect(pJson.deviceId, pCallback);
        } else {
          onCancelled(pCallback);
        }
      }
    };
    
    // Without a live Activity no dialog appears and the callback is never called.
    if (mContext instanceof Activity && !((Activity)mContext).isFinishing()) {
      new AlertDialog.Builder(mContext)
          .setPositiveButton(android.R.string.ok, o)
          .setNegativeButton(R.string.cancel, o)
          .setTitle(R.string.different_device)
          .setMessage(pJson.text).create()
          .show();
    }
  }

  @Background
  void linkDevice(final LoginJsonResponse pJson, DeviceConnectCallback pCallback) {
    linkDevice(String.valueOf(pJson.userId), pJson.email, pJson.deviceName, pCallback);
  }

  @Background
  void linkDevice(final String pUserId, String pEmail, String pDeviceName, DeviceConnectCallback pCallback) {
    try {
      LinkUserDeviceJsonResponse jsonResponse = mLoader.linkUserDevice(pUserId, pDeviceName, pEmail);

      // A null response or any status other than 1 ends the attempt as cancelled.
      if (jsonResponse == null || jsonResponse.status != 1) {
        onCancelled(pCallback);
        return;
      }

      // The new device ID is stored on the matching local user before connecting. If no user is
      // found, connecting still goes ahead.
      if (!Strings.isNullOrEmpty(jsonResponse.deviceId)) {
        
        User user = mUserStorage.findByUserId(Long.valueOf(pUserId));

        if (user != null) {
          user.setDeviceId(jsonResponse.deviceId);
          mUserStorage.save(user);
        }
      }
      
      connect(jsonResponse.deviceId, pCallback);
    } catch (IOException pE) {
      // An I/O failure shows its message, if there is one, and then reports cancelled.
      showError(pE.getMessage());
      onCancelled(pCallback);
    }
  }

  public void reconnect() {
    List<User> loggedInUsers = mUserStorage.getLoggedInUsers();

    // Re-registers the first logged-in user's device without a callback; with no logged-in user
    // nothing happens.
    if (loggedInUsers.size() > 0) {
      User user = loggedInUsers.get(0);
      if (user != null) {
        connect(user.getDeviceId(), null);
      }
    }
  }

  @Background
  void connect(final String pDeviceId, final DeviceConnectCallback pCallback) {
    // Without a network nothing is sent and the callback is never called.
    if (mNetworkManager.isNetworkAvailable()) {
      mGcmManager.getGCMID(new GCMManager.GCMIDCallback() {
        @Override
        public void received(String pGcmID) {
          DeviceManager.this.connect(pDeviceId, pGcmID, pCallback);
        }
      }, true);
    }
  }

  @Background
  void connect(String pDeviceId, String pGcmId, DeviceConnectCallback pCallback) {

    try {
      JsonResponse jsonResponse = mLoader.changeGCMID(pDeviceId, pGcmId);

      // A status of 0 shows the server's text as an error, but the finally block still reports
      // connected, as it also does after an I/O failure.
      if (jsonResponse != null && jsonResponse.status == 0 ) {
        showError(jsonResponse.text);
      }

    } catch (IOException e) {
      showError(e.getMessage());
    } finally {
      onConnected(pCallback);
    }
  }

  /**
   * REUSE runs the method directly when already on the UI thread and posts it there otherwise.
   */
  @UiThread(propagation = UiThread.Propagation.REUSE)
  void onConnected(DeviceConnectCallback pCallback) {
  
    if (pCallback != null) {
      pCallback.connected();
    }
  }

  @UiThread(propagation = UiThread.Propagation.REUSE)
  void onCancelled(DeviceConnectCallback pCallback) {
  
    if (pCallback != null) {
      pCallback.cancelled();
    }
  }

  @UiThread(propagation = UiThread.Propagation.REUSE)
  void showError(String pErorr) {
    if (canShowDialog(pErorr)) {
      DialogUtils.showErrorDialog(mContext, pErorr);
    }
  }

  /**
   * An error dialog needs a non-empty message and an Activity that is not finishing; otherwise the
   * error is silently dropped.
   */
  private boolean canShowDialog(String pErorr) {
    return !Strings.isNullOrEmpty(pErorr) && mContext instanceof Activity && !((Activity)mContext).isFinishing();
  }
  
}
