package eu.rallanor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;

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

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void uploadedPictureIsShownOnTheProfile() throws Exception {
        ProfileActivity_ screen = profileScreen();
        ImageView shown = (ImageView) screen.findViewById(R.id.profile_pic);
        assertNull(shown.getDrawable());
        File picture = new File(app.getCacheDir(), "me.png");
        Bitmap blue = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(picture)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FileBrowser.selectedFiles.add(picture);
        screen.onActivityResult(1234, Activity.RESULT_OK, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.edit).performClick();
        // the picture just saved replaces the empty frame (the loader hands results over in timed batches)
        for (int i = 0; i < 50 && shownBitmap(shown) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            settle();
        }
        assertNotNull(shownBitmap(shown));
        assertEquals(Color.BLUE, shownBitmap(shown).getPixel(0, 0));
    }

    private static Bitmap shownBitmap(ImageView pView) {
        return pView.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) pView.getDrawable()).getBitmap() : null;
    }

    @Test
    public void pictureIsUploadedWithAFilePasswordHoldingAnAmpersand() throws Exception {
        ObjectNode state = server.state().snapshot();
        ((ObjectNode) state.get("users").get(0)).put("filePassword", "files&7");
        server.state().replace(state);
        ProfileActivity_ screen = profileScreen();
        File picture = new File(app.getCacheDir(), "me.png");
        Files.write(picture.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        FileBrowser.selectedFiles.add(picture);
        screen.onActivityResult(1234, Activity.RESULT_OK, null);
        Dialog preview = ShadowDialog.getLatestDialog();
        preview.findViewById(R.id.edit).performClick();
        for (int i = 0; i < 50 && preview.isShowing(); i++) {
            settle();
        }
        String url = storedProfile().get("picture_url").asText();
        assertTrue(url, url.startsWith("http://failiem.lv/u/"));
    }
}
