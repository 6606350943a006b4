package eu.rallanor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureSignatureActivityTest {

    @Test
    public void signingReturnsTheImageFileNameAndTheCallersExtras() {
        // Started the way AttributeView and InvoiceActivity start it.
        Intent intent = CaptureSignatureActivity_.intent(RuntimeEnvironment.getApplication())
                .extra("ROW", "row-7").executor(false).needName(true).needAmount(true).name("Jan Bērziņš").get();
        CaptureSignatureActivity_ activity = Robolectric.buildActivity(CaptureSignatureActivity_.class, intent)
                .setup().get();

        long now = SystemClock.uptimeMillis();
        activity.mSignature.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        activity.mSignature.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 40, 0));
        activity.mSignature.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 90, 20, 0));
        activity.mAmount.setText("12.5");
        activity.onOkClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        File image = new File(result.getStringExtra("path"));
        assertTrue(image.isFile() && image.length() > 0);
        assertEquals("Jan Bērziņš", result.getStringExtra("client_name"));
        assertEquals(12.5, result.getDoubleExtra("amount", 0), 0);
        assertEquals("row-7", result.getStringExtra("ROW"));
        assertEquals(false, result.getBooleanExtra("executor", true));
        assertTrue(activity.isFinishing());
    }
}
