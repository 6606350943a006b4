package eu.rallanor.rfid.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SyncResult;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import de.greenrobot.event.EventBus;
import eu.rallanor.MapPostApplication_;
import eu.rallanor.accounts.AccountManager_;
import eu.rallanor.dao.RFIDData;
import eu.rallanor.dao.RFIDDataDao;
import eu.rallanor.attributes.TableManager_;
import eu.rallanor.events.RFIDWithMissingWeightEvent;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.task.TaskTestSupport;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.statusgroup.sync.StatusGroupSyncAdapter;
import eu.rallanor.user.settings.sync.UserSettingsSyncAdapter;

/**
 * RFID readers: the folders the user's settings name for the Botek and C-Trace readers are watched
 * by the service login starts; a file a reader writes there is parsed into RFID readings, and a
 * reading without weight raises the missing-weight warning.
 */
public class RFIDFileObserverServiceTest extends TaskTestSupport {

    private File mFolder;
    private FileObserver mObserver;
    private FileObserver mCTraceObserver;
    private RFIDDataDao mReadings;

    @Before
    public void watchTheBotekFolder() throws Exception {
        ObjectNode root = server.state().snapshot();
        ((ObjectNode) root.path("users").get(0).path("settings")).put("RFID", "{\"expected_attribute\":1,"
                + "\"directories\":{\"BOTEK\":\"rfid/botek\",\"CTRACE\":\"rfid/ctrace\"},\"received_attributes\":{\"RFID\":2,\"time\":4,"
                + "\"weight\":3,\"file_name\":5,\"RFID_parking\":2,\"time_parking\":4,\"weight_parking\":3,"
                + "\"file_name_parking\":5,\"rfid_error\":6,\"rfid_error_parking\":6,\"coordinates\":{\"mappost\":\"7\"},"
                + "\"coordinates_parking\":{\"mappost\":\"8\"}}}");
        // the delivery task type gets a table of readings: tag, weight, time, file, error, phone
        // coordinates and parking phone coordinates groups 2-8
        ObjectNode types = (ObjectNode) root.path("attributeDefinitions").path("tasktype").path("1");
        ObjectNode readings = types.get("701").deepCopy();
        readings.put("ID", 702).put("Code", "RFID").put("CanRecur", "1");
        ObjectNode groups = readings.putObject("Attributes");
        String[] codes = {"RFID_TAG", "RFID_WEIGHT", "RFID_TIME", "RFID_FILE", "RFID_ERROR", "RFID_COORDS",
                "RFID_PARKING_COORDS"};
        for (int g = 2; g <= 8; g++) {
            ObjectNode group = types.path("701").path("Attributes").get("1").deepCopy();
            group.put("ID", g);
            ObjectNode column = group.path("Fragment").get("4345").deepCopy();
            column.put("ID", 4400 + g).put("Code", codes[g - 2]);
            group.putObject("Fragment").set(String.valueOf(4400 + g), column);
            groups.set(String.valueOf(g), group);
        }
        types.set("702", readings);
        // task 101 expects the tag in its delivery group, the one the settings name
        ((ObjectNode) root.path("tasks").get(0).path("Attributes").path("701").path("9001").path("1")).putArray("4345").add("E2003411C0DE");
        server.state().replace(root);
        mFolder = new File(Environment.getExternalStorageDirectory(), "rfid/botek");
        mFolder.mkdirs();
        new File(Environment.getExternalStorageDirectory(), "rfid/ctrace").mkdirs();
        // the bus is process-wide; this test starts on a fresh one, without earlier tests' subscribers
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);

        assertNotNull(login(USER, PASSWORD));
        AccountManager_.getInstance_(app).addAccount();
        mAccount = AccountManager_.getInstance_(app).getAccounts().get(0);
        new UserSettingsSyncAdapter(app, true).onPerformSync(mAccount, new Bundle(), "eu.rallanor.settings", null, new SyncResult());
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
        assertEquals(2, observers.size());
        boolean botekFirst = ReflectionHelpers.<String>getField(observers.get(0), "mDirectory").endsWith("botek");
        mObserver = observers.get(botekFirst ? 0 : 1);
        mCTraceObserver = observers.get(botekFirst ? 1 : 0);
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
    public void readingGoesIntoTheTableOfTheTaskInProcess() throws Exception {
        // task 102 is started, a status of work in process
        new StatusGroupSyncAdapter(app, true).onPerformSync(mAccount, new Bundle(), "eu.rallanor.statusGroup", null, new SyncResult());
        syncTasks(true);

        drop("scan3.txt", "E200 3411 B802\t7,6\t2024-05-01\t10:00:00\t\t\n");

        Task task = TaskDataSource_.getInstance_(app).getByTaskId(102);
        TableManager_ tables = TableManager_.getInstance_(app);
        assertEquals("E2003411B802", tables.getColumnValueByCode(task, "RFID_TAG"));
        assertEquals("8.0", tables.getColumnValueByCode(task, "RFID_WEIGHT"));
        assertEquals("scan3.txt", tables.getColumnValueByCode(task, "RFID_FILE"));
        assertEquals(Long.valueOf(task.localId), mReadings.loadAll().get(0).getTaskId());
        assertEquals(null, tables.getColumnValueByCode(TaskDataSource_.getInstance_(app).getByTaskId(101), "RFID_TAG"));
    }

    @Test
    public void phoneCoordinatesAreStoredWithDotsOnACommaLocale() throws Exception {
        new StatusGroupSyncAdapter(app, true).onPerformSync(mAccount, new Bundle(), "eu.rallanor.statusGroup", null, new SyncResult());
        syncTasks(true);
        postPhoneLocation();

        // a phone set to German writes decimals with a comma
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            drop("scan4.txt", "E200 3411 B802\t7,6\t2024-05-01\t10:00:00\t\t\n");
        } finally {
            Locale.setDefault(locale);
        }

        Task task = TaskDataSource_.getInstance_(app).getByTaskId(102);
        assertEquals("24.105186 56.946285", TableManager_.getInstance_(app).getColumnValueByCode(task, "RFID_COORDS"));
    }

    @Test
    public void readingAfterAParkingReadingKeepsItsOwnCoordinateColumn() throws Exception {
        // today's route 103 is stopped, so no task is in process; its first stop 102 is the parking
        // place and its second, delivery 101, expects tag E2003411C0DE
        ObjectNode root = server.state().snapshot();
        ArrayNode tasks = (ArrayNode) root.path("tasks");
        ObjectNode delivery = (ObjectNode) tasks.remove(0);
        tasks.add(delivery.put("ParentID", 103));
        ((ObjectNode) tasks.get(0)).put("ParentID", 103).put("StatusID", 0);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        ((ObjectNode) tasks.get(1)).put("StatusID", 2).put("FromDate", today + " 08:00:00");
        server.state().replace(root);
        new StatusGroupSyncAdapter(app, true).onPerformSync(mAccount, new Bundle(), "eu.rallanor.statusGroup", null, new SyncResult());
        syncTasks(true);
        postPhoneLocation();

        drop("scan5.txt", "E200 0000 0001\t5\t2024-05-01\t10:00:00\t\t\n"
                + "E200 3411 C0DE\t6\t2024-05-01\t10:01:00\t\t\n");

        TableManager_ tables = TableManager_.getInstance_(app);
        TaskDataSource_ source = TaskDataSource_.getInstance_(app);
        assertEquals("24.105186 56.946285", tables.getColumnValueByCode(source.getByTaskId(102), "RFID_PARKING_COORDS"));
        assertEquals("E2003411C0DE", tables.getColumnValueByCode(source.getByTaskId(101), "RFID_TAG"));
        assertEquals("24.105186 56.946285", tables.getColumnValueByCode(source.getByTaskId(101), "RFID_COORDS"));
    }

    @Test
    public void cTraceReadingGoesToTheTaskExpectingItsTag() throws Exception {
        new StatusGroupSyncAdapter(app, true).onPerformSync(mAccount, new Bundle(), "eu.rallanor.statusGroup", null, new SyncResult());
        syncTasks(true);

        drop(mCTraceObserver, "ctrace1.csv", "1,2024-05-01,10:00,x,E200 3411 C0DE\n");

        Task task = TaskDataSource_.getInstance_(app).getByTaskId(101);
        assertEquals("E2003411C0DE", TableManager_.getInstance_(app).getColumnValueByCode(task, "RFID_TAG"));
        assertEquals("0", TableManager_.getInstance_(app).getColumnValueByCode(task, "RFID_ERROR"));
        assertEquals(Long.valueOf(task.localId), mReadings.loadAll().get(0).getTaskId());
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

    /** The phone's last known position, as the location updates leave it on the bus. */
    private static void postPhoneLocation() {
        Location location = new Location("gps");
        location.setLatitude(56.946285);
        location.setLongitude(24.105186);
        EventBus.getDefault().postSticky(location);
    }

    /**
     * The reader writes a file; the kernel reports the finished write to the observer (Robolectric's
     * file observer reports only create/modify/delete, so the close-after-write is passed on here,
     * and what the observer throws is dropped as the platform's observer thread does).
     */
    private void drop(String name, String content) throws Exception {
        drop(mObserver, name, content);
    }

    private void drop(FileObserver observer, String name, String content) throws Exception {
        try (FileWriter w = new FileWriter(new File(ReflectionHelpers.<String>getField(observer, "mDirectory"), name))) {
            w.write(content);
        }
        try {
            observer.onEvent(FileObserver.CLOSE_WRITE, name);
        } catch (RuntimeException e) {
            // logged by the platform, the file is skipped
        }
    }
}
