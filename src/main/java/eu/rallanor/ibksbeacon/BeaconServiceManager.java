/*
 * Tracks beacons by region UUID for registered delegates, through one shared instance that also
 * acts as the scanner callback. init must run first, since it creates both maps. Callers then
 * register delegates per region and call startScan. Each scan result with a tracked UUID creates
 * or updates that region's Beacon and notifies its delegates. checkBeacons, when called, turns
 * stale beacons LOST and sends onLeaveRegion once per loss.
 */
package eu.rallanor.ibksbeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.obvetor.ibks_sdk.scanner.ASScannerCallback;
import com.obvetor.ibks_sdk.utils.ASUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BeaconServiceManager implements ASScannerCallback {

    private static BeaconServiceManager sharedInstance;

    private static final String TAG = "BeaconServiceManager";

    /**
     * Maps region UUID to its delegates; the mere presence of a key is what areTrackingBeacon
     * tests.
     */
    private HashMap<String, ArrayList<BeaconDelegate>> beaconDelegateHashMap;
    /**
     * Maps region UUID to the Beacon built from scans; an entry appears only once a matching
     * packet arrives.
     */
    private HashMap<String, Beacon> beaconHashMap;

    private Context mContext;

    public static BeaconServiceManager sharedInstance() {

        if (sharedInstance == null) {
            sharedInstance = new BeaconServiceManager();
        }

        return sharedInstance;
    }

    public void init(Context context) {
        mContext = context;

        beaconHashMap = new HashMap<>();
        beaconDelegateHashMap = new HashMap<>();
    }

    // UTILS //

    private boolean ensureBleExists() {
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }

        return true;
    }

    public boolean enableBluetoothIfNeeded() {

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (btAdapter == null) {
            return false;
        }

        if (!btAdapter.isEnabled()) {
            // Returns the result of the enable request, which is false if it was refused.
            return btAdapter.enable();
        }
        return true;
    }

    // PUBLIC method

    public void startScan() {

        // Without the BLE system feature the call returns silently, with no scan and no log.
        if (!ensureBleExists()) {
            return;
        }

        enableBluetoothIfNeeded();

        new ASBleScanner(mContext, this);

        ASBleScanner.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);

        // Any code other than TASK_OK is only logged; the caller is not told.
        int err = ASBleScanner.startScan();

        if (err != ASUtils.TASK_OK) {
            String message = "startScan - Error (" + Integer.toString(err) + ")";
            Log.e(TAG, message);
        }
    }

    /**
     * Adding the same delegate twice makes it receive every callback twice.
     */
    public void addBeaconTracking(String region, BeaconDelegate delegate) {

        ArrayList<BeaconDelegate> list = beaconDelegateHashMap.get(region);

        if (list == null) {
            list = new ArrayList<>();
            beaconDelegateHashMap.put(region, list);
        }

        list.add(delegate);
    }

    public boolean areTrackingBeacon(String s) {

        ArrayList<BeaconDelegate> list = beaconDelegateHashMap.get(s);

        return list != null;
    }

    public void removeBeaconTracking(String uuid) {
        beaconDelegateHashMap.remove(uuid);
        beaconHashMap.remove(uuid);
    }

    /**
     * Lists emptied here stay in the map, so areTrackingBeacon still reports their regions and
     * their beacon state is kept.
     */
    public void removeBeaconTracking(BeaconDelegate beaconDelegate) {

        for (ArrayList<BeaconDelegate> list : beaconDelegateHashMap.values()) {
            list.remove(beaconDelegate);
        }
    }

    public void removeBeaconTrackings() {

        for (Iterator<Map.Entry<String, ArrayList<BeaconDelegate>>> iter = beaconDelegateHashMap.entrySet().iterator(); iter.hasNext(); ) {

            String region = iter.next().getKey();

            beaconHashMap.remove(region);

            // Removing through the iterator avoids a ConcurrentModificationException while
            // clearing the map being walked.
            iter.remove();
        }
    }

    public Beacon getBeacon(String region) {
        return beaconHashMap.get(region);
    }

    public void checkBeacons() {

        try {

            // Iterates over a copy so that delegates called below can add or remove beacons
            // without breaking the loop.
            Collection<Beacon> beaconCollection = new ArrayList<>(beaconHashMap.values());

            for (Beacon beacon : beaconCollection) {

                // Remembering the prior status makes onLeaveRegion fire only on the transition to
                // LOST, not on every later check while the beacon stays lost.
                boolean wasntLost = beacon.getStatus() != Beacon.STATUS_LOST;

                    beacon.selfCheck();

                    if (beacon.getStatus() == Beacon.STATUS_LOST && wasntLost) {

                    // Delegates are looked up by the UUID the beacon parsed from its last iBeacon
                    // packet.
                    ArrayList<BeaconDelegate> delegates = beaconDelegateHashMap.get(beacon.getUuid());

                    if (delegates != null) {

                        // The copy lets a delegate unregister itself inside its callback. Each
                        // delegate's exception is logged, so the remaining delegates are still
                        // called.
                        for (BeaconDelegate delegate : new ArrayList<>(delegates)) {
                            try {
                                delegate.onLeaveRegion(beacon);
                            } catch (Exception e) {
                                Log.e(TAG, "onLeaveRegion", e);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "checkBeacons", e);
        }
    }


    @Override
    public void scannedBleDevices(ScanResult scanResult) {

        String regionUuid = Beacon.getUuidFromAdv(scanResult);

        if (regionUuid == null) {
            return;
        }

        ArrayList<BeaconDelegate> delegates = beaconDelegateHashMap.get(regionUuid);

        if (delegates == null) {
            return;
        }

        Beacon beacon = beaconHashMap.get(regionUuid);

        if (beacon == null) {
            beacon = new Beacon();
            beaconHashMap.put(regionUuid, beacon);
        }

        boolean comebackFromLost = beacon.getStatus() == Beacon.STATUS_LOST;
        // A beacon counts as entering both on its first sighting and on its return from LOST. The
        // flag passed to onEnterRegion is comebackFromLost, so a brand-new beacon gives false and
        // a returning one gives true.
        boolean firstTime = beacon.getStatus() == Beacon.STATUS_UNDETERMINED || comebackFromLost;

        // Updating before the loop means delegates see this scan's values and status OK.
        beacon.update(scanResult);

        for (BeaconDelegate delegate : delegates) {

            if (delegate != null) {

                if (firstTime) {
                    delegate.onEnterRegion(beacon, comebackFromLost);
                }

                delegate.onUpdate(beacon);
            }
        }
    }
}
