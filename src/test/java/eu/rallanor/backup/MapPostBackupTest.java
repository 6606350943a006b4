package eu.rallanor.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupAgent;
import android.app.backup.BackupHelper;
import android.app.backup.BackupHelperDispatcher;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import eu.rallanor.AppTestSupport;
import eu.rallanor.MapPostPref_;

/**
 * The backup service creates the agent the manifest names and runs its helpers. Robolectric's
 * framework has no native file backup, so the bytes written are not checked: what is checked is
 * that the agent runs both ways and that its helper covers the file the app's preferences are in.
 */
public class MapPostBackupTest extends AppTestSupport {

    @Test
    public void agentBacksUpTheAppPreferencesFile() throws Exception {
        new MapPostPref_(app).edit().min_send_time().put("600").apply();

        String name = app.getApplicationInfo().backupAgentName;
        assertEquals(MapPostBackup.class.getName(), name);
        @SuppressWarnings("unchecked")
        BackupAgent agent = Robolectric.buildBackupAgent((Class<BackupAgent>) Class.forName(name)).create().get();

        File state = new File(app.getCacheDir(), "backup.state");
        state.createNewFile();
        // the descriptor is left open: closing one needs java.io opened to Robolectric
        ParcelFileDescriptor newState = ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE);
        agent.onBackup(null, BackupDataOutputFactory.newInstance(), newState);

        BackupHelperDispatcher dispatcher = ((MapPostBackup) agent).getDispatcher();
        Map<?, ?> helpers = (Map<?, ?>) field(BackupHelperDispatcher.class, "mHelpers").get(dispatcher);
        BackupHelper prefs = (BackupHelper) helpers.get("eu.rallanor");
        String[] files = (String[]) field(SharedPreferencesBackupHelper.class, "mPrefGroups").get(prefs);
        assertEquals(1, files.length);
        assertTrue(app.getSharedPreferencesPath(files[0]).isFile());

        agent.onRestore(BackupDataInputBuilder.newBuilder()
                .addEntity(BackupDataEntity.create("eu.rallanor:" + files[0], "<map />")).build(), 1, newState);
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
