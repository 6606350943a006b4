package eu.rallanor.rfid.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import de.greenrobot.event.EventBus;
import eu.rallanor.AppTestSupport;
import eu.rallanor.MapPostApplication_;
import eu.rallanor.accounts.AccountManager_;
import eu.rallanor.dao.RFIDData;
import eu.rallanor.dao.RFIDDataDao;
import eu.rallanor.events.RFIDWithMissingWeightEvent;
import eu.rallanor.user.settings.sync.UserSettingsSyncAdapter;

/**
 * RFID reader: the folder the user's settings name for the Botek reader is watched by the service
 * login starts; a file the reader writes there is parsed into RFID readings, and a reading
 * without weight raises the missing-weight warning.
 */
public class RFIDFileObserverServiceTest extends AppTestSupport {

    private File mFolder;
    private FileObserver mObserver;
    private RFIDDataDao mReadings;

    @Before
    public void watchTheBotekFolder() throws Exception {
        ObjectNode root = server.state().snapshot();
        ((ObjectNode) root.path("users").get(0).path("settings")).put("RFID", "{\"expected_attribute\":0,"
                + "\"directories\":{\"BOTEK\":\"rfid/botek\"},\"received_attributes\":{\"RFID\":0,\"time\":0,"
                + "\"weight\":0,\"file_name\":0,\"RFID_parking\":0,\"time_parking\":0,\"weight_parking\":0,"
                + "\"file_name_parking\":0,\"rfid_error\":0,\"rfid_error_parking\":0,\"coordinates\":{}}}");
        server.state().replace(root);
        mFolder = new File(Environment.getExternalStorageDirectory(), "rfid/botek");
        mFolder.mkdirs();
        // the bus is process-wide; this test starts on a fresh one, without earlier tests' subscribers
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);

        assertNotNull(login(USER, PASSWORD));
        AccountManager_.getInstance_(app).addAccount();
        Account account = AccountManager_.getInstance_(app).getAccounts().get(0);
        new UserSettingsSyncAdapter(app, true).onPerformSync(account, new Bundle(), "eu.rallanor.settings", null, new SyncResult());
        Intent service = null;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (RFIDFileObserverService_.class.getName().equals(started.getComponent().getClassName())) {
                service = started;
            }
        }
        assertNotNull(service);
        RFIDFileObserverService_ observing = Robolectric.buildService(RFIDFileObserverService_.class, service).create().startCommand(0, 1).get();
        List<FileObserver> observers = ReflectionHelpers.getField(observing, "mObservers");
        assertEquals(1, observers.size());
        mObserver = observers.get(0);
        mReadings = MapPostApplication_.getInstance().getDaoSession().getRFIDDataDao();
    }

    @Test
    public void readerFileIsParsedAndMissingWeightWarned() throws Exception {
        drop("scan1.txt", "E200 3411 B802\t0\t2024-05-01\t10:00:00\t\t\n"
                + "E200 0000 0001\t12,3\t2024-05-01\t10:01:00\t\t\n");

        List<RFIDData> readings = mReadings.loadAll();
        assertEquals(2, readings.size());
        assertEquals("E2003411B802", readings.get(0).getRfid());
        assertEquals(13.0, readings.get(1).getWeight(), 0);
        assertEquals("scan1.txt", readings.get(1).getFileName());
        RFIDWithMissingWeightEvent warning = EventBus.getDefault().getStickyEvent(RFIDWithMissingWeightEvent.class);
        assertNotNull(warning);
    }

    @Test
    public void malformedFileIsRefused() throws Exception {
        drop("broken.txt", "\"E200 3411\t0\t2024-05-01\n");
        assertEquals(0, mReadings.count());

        // the folder is still watched
        drop("scan2.txt", "E200 0000 0002\t5\t2024-05-01\t10:02:00\t\t\n");
        assertEquals(1, mReadings.count());
        assertEquals(null, EventBus.getDefault().getStickyEvent(RFIDWithMissingWeightEvent.class));
    }

    /**
     * The reader writes a file; the kernel reports the finished write to the observer (Robolectric's
     * file observer reports only create/modify/delete, so the close-after-write is passed on here,
     * and what the observer throws is dropped as the platform's observer thread does).
     */
    private void drop(String name, String content) throws Exception {
        try (FileWriter w = new FileWriter(new File(mFolder, name))) {
            w.write(content);
        }
        try {
            mObserver.onEvent(FileObserver.CLOSE_WRITE, name);
        } catch (RuntimeException e) {
            // logged by the platform, the file is skipped
        }
    }
}
