package eu.rallanor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import eu.rallanor.AppTestSupport;
import eu.rallanor.R;
import eu.rallanor.filebrowser.FileBrowser;

public class ProfileActivityTest extends AppTestSupport {

    private ProfileActivity_ profileScreen() throws Exception {
        TabLayoutActivity_ tabs = Robolectric.buildActivity(TabLayoutActivity_.class, login(USER, PASSWORD)).setup().get();
        tabs.onCreateOptionsMenu(new RoboMenu(tabs));
        shadowOf((Activity) tabs).clickMenuItem(R.id.menu_profile);
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(ProfileActivity_.class.getName(), profile.getComponent().getClassName());
        ProfileActivity_ screen = Robolectric.buildActivity(ProfileActivity_.class, profile).setup().get();
        for (int i = 0; i < 50 && ((TextView) screen.findViewById(R.id.name)).getText().length() == 0; i++) {
            settle();
        }
        return screen;
    }

    private JsonNode storedProfile() {
        return server.state().snapshot().get("users").get(0).path("profile");
    }

    @Test
    public void editMottoIsSavedOnServer() throws Exception {
        ProfileActivity_ screen = profileScreen();
        assertEquals("Anna Berzina", ((TextView) screen.findViewById(R.id.name)).getText().toString());
        assertEquals("On the road", ((TextView) screen.findViewById(R.id.moto)).getText().toString());
        assertEquals(USER, ((TextView) screen.findViewById(R.id.username)).getText().toString());

        screen.findViewById(R.id.edit_moto).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit_field)).setText("  Always on time ");
        edit.findViewById(R.id.edit).performClick();
        for (int i = 0; i < 50 && edit.isShowing(); i++) {
            settle();
        }
        assertEquals("Always on time", ((TextView) screen.findViewById(R.id.moto)).getText().toString());
        assertEquals("Always on time", storedProfile().get("moto").asText());
        assertEquals("Anna Berzina", storedProfile().get("name").asText());
    }

    @Test
    public void emptyNameIsRefusedAndDialogStays() throws Exception {
        ProfileActivity_ screen = profileScreen();
        screen.findViewById(R.id.edit_name).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit_field)).setText("   ");
        edit.findViewById(R.id.edit).performClick();
        for (int i = 0; i < 20; i++) {
            settle();
        }
        assertTrue(edit.isShowing());
        assertEquals("Anna Berzina", storedProfile().get("name").asText());
    }

    @Test
    public void pictureChosenInFileBrowserIsUploaded() throws Exception {
        ProfileActivity_ screen = profileScreen();
        File picture = new File(app.getCacheDir(), "me.png");
        Files.write(picture.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        // what the file browser leaves behind when the user picks a file and goes back
        FileBrowser.selectedFiles.add(picture);
        screen.onActivityResult(1234, Activity.RESULT_OK, null);
        Dialog preview = ShadowDialog.getLatestDialog();
        preview.findViewById(R.id.edit).performClick();
        for (int i = 0; i < 50 && preview.isShowing(); i++) {
            settle();
        }
        String url = storedProfile().get("picture_url").asText();
        assertTrue(url, url.startsWith("http://failiem.lv/u/"));
        assertTrue(FileBrowser.selectedFiles.isEmpty());
        JsonNode upload = null;
        for (JsonNode u : server.state().snapshot().get("uploads")) {
            if (url.endsWith("/" + u.get("hash").asText())) {
                upload = u;
            }
        }
        assertEquals("me.png", upload.get("files").get(0).get("name").asText());
    }
}
