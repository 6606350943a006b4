/*
 * Hosts an Authenticator for the account framework: onCreate builds it, and onBind hands out its
 * binder.
 */
package eu.rallanor.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class AuthenticatorService extends Service {

  private static final String TAG = "AuthenticatorService";

  private Authenticator m_authenticator;

  @Override
  public IBinder onBind(Intent intent) {
    // Relies on onCreate having run first; before that m_authenticator is null.
    return m_authenticator.getIBinder();
  }

  @Override
  public void onCreate() {
    if (m_authenticator == null)
      m_authenticator = new Authenticator(this);
    Log.v(TAG, "AuthenticatorService.onCreate");
  }
}
