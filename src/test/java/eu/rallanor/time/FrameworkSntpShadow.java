package eu.rallanor.time;

import android.net.Network;
import android.net.SntpClient;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Stands in for a device on an Android release that still answers the hidden
 * SntpClient.requestTime(String, int) the app calls (Robolectric's SDK 35 answers false): the host
 * is resolved on the JVM (so stubs/hosts points it at the stand-in) and the framework's own SNTP
 * exchange runs against it on the standard port.
 */
@Implements(value = SntpClient.class, isInAndroidSdk = false)
public class FrameworkSntpShadow {

    @RealObject
    private SntpClient mClient;

    @Implementation
    protected boolean requestTime(String pHost, int pTimeout) {
        try {
            Network network = ShadowNetwork.newInstance(0);
            return mClient.requestTime(InetAddress.getByName(pHost), SntpClient.STANDARD_NTP_PORT, pTimeout, network);
        } catch (UnknownHostException e) {
            return false;
        }
    }
}
