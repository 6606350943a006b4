package eu.rallanor.task.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java8.util.concurrent.CompletableFuture;

import eu.rallanor.R;
import eu.rallanor.activities.CaptureSignatureActivity_;
import eu.rallanor.file.sync.FileSyncService;
import eu.rallanor.task.StatusChangeDialogManager_;
import eu.rallanor.task.TaskActivity_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.task.TaskTestSupport;
import eu.rallanor.task.data.Task;

@Config(shadows = FrameWebViewShadow.class)
public class InvoiceTest extends TaskTestSupport {

    /** A truck route (car object 502) with one delivery to object 501, as the waybill needs. */
    private void addRouteWithDelivery() throws Exception {
        ObjectNode state = server.state().snapshot();
        ArrayNode tasks = state.withArray("tasks");
        ObjectNode route = tasks.get(2).deepCopy();
        route.put("ID", 110).put("Name", "Truck route").put("TargetID", "").putArray("OtherObjectID").add("502");
        ObjectNode delivery = tasks.get(2).deepCopy();
        delivery.put("ID", 111).put("ParentID", 110).put("Name", "Gravel to Brivibas iela 1").put("TargetID", "501");
        tasks.add(route);
        tasks.add(delivery);
        server.state().replace(state);
    }

    @Test
    public void signedWaybillIsUploadedAsPdf() throws Exception {
        addRouteWithDelivery();
        loginAndSync();
        long localId = TaskDataSource_.getInstance_(app).getByTaskId(111).localId;
        TaskActivity_ tasks = Robolectric.buildActivity(TaskActivity_.class,
                TaskActivity_.intent(app).taskId(localId).get()).setup().get();
        idle(5);
        shadowOf(tasks).clickMenuItem(R.id.invoice);
        Intent open = shadowOf(tasks).getNextStartedActivity();
        assertEquals(InvoiceActivity_.class.getName(), open.getComponent().getClassName());

        InvoiceActivity_ invoice = Robolectric.buildActivity(InvoiceActivity_.class, open).setup().get();
        idle(10);
        WebView web = (WebView) invoice.findViewById(R.id.webView);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        String serial = server.state().task(111).path("SerialNumber").asText();
        assertTrue(page.contains("Waybill No. " + serial));
        assertTrue(page.contains("Gravel to Brivibas iela 1"));
        // what the task lacks (not started, no car or receiver data) prints as nothing, not as its tag
        assertFalse(page.contains("{$"));

        // the page's "Sign" buttons call the "Android" object
        InvoiceActivity.InvoiceWebViewInterface bridge =
                (InvoiceActivity.InvoiceWebViewInterface) shadowOf(web).getJavascriptInterface("Android");
        bridge.getSignature(true);
        sign(invoice, null);
        bridge.getSignature(false);
        sign(invoice, "12.5");
        // the page's loadData() hands the filled page back
        bridge.getWebData().setHtml(page);
        idle(10);

        runRequestedSync(FileSyncService.class, "eu.rallanor.file", 10);
        String hash = TaskDataSource_.getInstance_(app).getByTaskId(111).getUploadHash();
        assertNotNull(hash);
        JsonNode upload = null;
        for (JsonNode u : server.state().snapshot().path("uploads"))
            if (u.path("hash").asText().equals(hash))
                upload = u;
        assertEquals(2, upload.path("files").size());
        assertEquals("pavadzime.pdf", upload.path("files").path(1).path("name").asText());
        String pdf = new String(server.state().fileData(upload.path("files").path(1).path("hash").asText()), "ISO-8859-1");
        assertTrue(pdf.contains("Waybill No. " + serial));
        // the page's style and script are not printed
        assertFalse(pdf.contains("font-family"));
        syncTasks(false);
        assertEquals(hash, server.state().task(111).path("UploadHash").asText());
        assertEquals("12.5", server.state().task(111).path("Comment").asText());
        // reopened after the upload, the waybill keeps its serial
        web = (WebView) Robolectric.buildActivity(InvoiceActivity_.class, open).setup().get().findViewById(R.id.webView);
        idle(10);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Waybill No. " + serial));
    }

    @Test
    public void waybillSignedByTheExecutorOnlyIsNotKept() throws Exception {
        addRouteWithDelivery();
        loginAndSync();
        long localId = TaskDataSource_.getInstance_(app).getByTaskId(111).localId;
        ActivityController<InvoiceActivity_> controller = Robolectric.buildActivity(InvoiceActivity_.class,
                InvoiceActivity_.intent(app).taskId(localId).get()).setup();
        idle(10);
        WebView web = (WebView) controller.get().findViewById(R.id.webView);
        InvoiceActivity.InvoiceWebViewInterface bridge =
                (InvoiceActivity.InvoiceWebViewInterface) shadowOf(web).getJavascriptInterface("Android");
        bridge.getSignature(true);
        sign(controller.get(), null);
        bridge.getWebData().setHtml(shadowOf(web).getLastLoadDataWithBaseURL().data);
        idle(10);
        controller.pause().stop().destroy();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        assertTrue(Strings.isNullOrEmpty(TaskDataSource_.getInstance_(app).getPdf(
                TaskDataSource_.getInstance_(app).getByTaskId(111))));
        assertEquals(0, server.state().snapshot().path("uploads").size());
    }

    @Test
    public void waybillOfATaskWithoutARouteShowsTheTask() throws Exception {
        loginAndSync();
        // task 101 is a delivery of its own, not part of a route
        long localId = TaskDataSource_.getInstance_(app).getByTaskId(101).localId;
        InvoiceActivity_ invoice = Robolectric.buildActivity(InvoiceActivity_.class,
                InvoiceActivity_.intent(app).taskId(localId).get()).setup().get();
        idle(10);
        WebView web = (WebView) invoice.findViewById(R.id.webView);
        assertNotNull("the waybill page was never loaded", shadowOf(web).getLastLoadDataWithBaseURL());
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Waybill No. " + server.state().task(101).path("SerialNumber").asText()));
        assertTrue(page.contains("Deliver parcels to Brivibas iela 1"));
    }

    @Test
    public void aWaybillTurnedBeforeSigningAnswersTheCallerOnceSigned() throws Exception {
        addRouteWithDelivery();
        loginAndSync();
        CompletableFuture<Boolean> signed = new CompletableFuture<>();
        ActivityController<InvoiceActivity_> controller = Robolectric.buildActivity(InvoiceActivity_.class,
                askForSignature(111, signed)).setup();
        idle(10);
        // the user turns the phone before signing
        controller.recreate();
        idle(10);
        assertFalse("the caller was answered by the rotation", signed.isDone());

        // the executor and the client sign on the turned screen
        signBoth(controller.get());
        assertEquals(Boolean.TRUE, signed.getNow(null));
    }

    @Test
    public void theCallerHearsOfTheSignedWaybillOnceItIsSaved() throws Exception {
        addRouteWithDelivery();
        loginAndSync();
        Task task = TaskDataSource_.getInstance_(app).getByTaskId(111);
        CompletableFuture<Boolean> signed = new CompletableFuture<>();
        // what the caller finds saved when it is answered
        String[] pdfWhenAnswered = new String[1];
        signed.thenAccept(ok -> pdfWhenAnswered[0] = TaskDataSource_.getInstance_(app).getPdf(task));
        InvoiceActivity_ invoice = Robolectric.buildActivity(InvoiceActivity_.class,
                askForSignature(111, signed)).setup().get();
        idle(10);

        // the executor and the client sign
        signBoth(invoice);
        assertEquals(Boolean.TRUE, signed.getNow(null));
        assertFalse("the caller was answered before the waybill was saved", Strings.isNullOrEmpty(pdfWhenAnswered[0]));
    }

    @Test
    public void waybillThatCannotLoadItsDataShowsTheError() throws Exception {
        addRouteWithDelivery();
        loginAndSync();
        long localId = TaskDataSource_.getInstance_(app).getByTaskId(111).localId;
        // the connection is gone when the user opens the waybill
        server.stop();
        Robolectric.buildActivity(InvoiceActivity_.class, InvoiceActivity_.intent(app).taskId(localId).get()).setup();
        idle(10);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no error was shown", dialog != null && dialog.isShowing());
        assertEquals(app.getString(R.string.error), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Failed to connect"));
    }

    /**
     * Opens the waybill from the task's screen the way finishing the task asks for the signature,
     * handing the caller's future to it; returns the intent that opens the waybill.
     */
    private Intent askForSignature(int taskId, CompletableFuture<Boolean> future) throws Exception {
        Task task = TaskDataSource_.getInstance_(app).getByTaskId(taskId);
        TaskActivity_ tasks = Robolectric.buildActivity(TaskActivity_.class,
                TaskActivity_.intent(app).taskId(task.localId).get()).setup().get();
        idle(5);
        StatusChangeDialogManager_.getInstance_(tasks).askForSignature(tasks, task, future);
        idle(1);
        Intent open = shadowOf(tasks).getNextStartedActivity();
        assertEquals(InvoiceActivity_.class.getName(), open.getComponent().getClassName());
        return open;
    }

    /** The executor and then the client sign the open waybill, and the delayed capture runs. */
    private static void signBoth(InvoiceActivity_ invoice) throws Exception {
        WebView web = (WebView) invoice.findViewById(R.id.webView);
        InvoiceActivity.InvoiceWebViewInterface bridge =
                (InvoiceActivity.InvoiceWebViewInterface) shadowOf(web).getJavascriptInterface("Android");
        bridge.getSignature(true);
        sign(invoice, null);
        bridge.getSignature(false);
        sign(invoice, "12.5");
        bridge.getWebData().setHtml(shadowOf(web).getLastLoadDataWithBaseURL().data);
        idle(10);
    }

    /** Signs on the signature screen the invoice started and hands its result back. */
    private static void sign(InvoiceActivity_ invoice, String amount) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(invoice).getNextStartedActivityForResult();
        CaptureSignatureActivity_ capture = Robolectric.buildActivity(CaptureSignatureActivity_.class, request.intent)
                .setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        View pad = null;
        for (int i = 0; i < form.getChildCount(); i++) {
            View child = form.getChildAt(i);
            if (child instanceof EditText && amount != null && i == 1)
                ((EditText) child).setText(amount);
            else if (!(child instanceof EditText) && !(child instanceof ViewGroup))
                pad = child;
        }
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 90, 20, 0));
        ViewGroup buttons = (ViewGroup) form.getChildAt(form.getChildCount() - 1);
        buttons.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        shadowOf(invoice).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
