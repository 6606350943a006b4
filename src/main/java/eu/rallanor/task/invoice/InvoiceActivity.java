/*
 * Shows a task's invoice as an HTML page in a WebView, lets the executor and the client sign it,
 * then saves the signed page as an image and a PDF. init reads the task and its parent; getTargets
 * loads the related objects and table definitions in the background; onTargetsLoaded sets up the
 * WebView bridge and either fetches a serial or renders the "invoice" Chunk template straight
 * away. The page pulls its values from the bridge objects and requests signatures, which come back
 * through onSignatureCapture into the shared WebData. Once both signatures exist, capture saves
 * everything and reports success to a Callback or CompletableFuture taken from ObjectCache.
 * WebData survives recreation as instance state, and the callback and future survive as
 * non-configuration instances.
 */
package eu.rallanor.task.invoice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.x5.template.Chunk;

import eu.rallanor.R;
import eu.rallanor.activities.CaptureSignatureActivity_;
import eu.rallanor.attributes.TableManager;
import eu.rallanor.attributes.data.Column;
import eu.rallanor.attributes.data.CustomDataList;
import eu.rallanor.attributes.data.Table;
import eu.rallanor.attributes.data.TableDefinitionJsonResponse;
import eu.rallanor.attributes.data.Values;
import eu.rallanor.callback.Callback;
import eu.rallanor.chunk.ChunkTemplate;
import eu.rallanor.dao.User;
import eu.rallanor.data.UserTimeZone;
import eu.rallanor.managers.FileManager;
import eu.rallanor.managers.NetworkManager;
import eu.rallanor.managers.StatusGroupManager;
import eu.rallanor.managers.UserManager;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.data.TaskObject;
import eu.rallanor.task.json.TaskObjectJsonResponse;
import eu.rallanor.user.UserDataSource;
import eu.rallanor.utils.MapPostDataLoader;
import eu.rallanor.utils.ObjectCache;
import eu.rallanor.utils.Utils;
import eu.rallanor.utils.WebViewUtils;
import eu.cyvevel.utils.DialogUtils;

import hirondelle.date4j.DateTime;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import java8.util.concurrent.CompletableFuture;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.NonConfigurationInstance;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.task_invoice)
public class InvoiceActivity extends Activity {
    private static final String TAG = "InvoiceActivity";
    @Bean
    TaskDataSource mTaskDataSource;
    @Bean
    UserDataSource mUserDataSource;
    @Bean
    FileManager mFileManager;
    @ViewById(R.id.webView)
    WebView mWebView;
    @Extra
    long taskId;
    /**
     * Holds the signature images, their times, the client name, the amount and the page HTML. It
     * stays null until the first signature comes back, and it is saved with instance state so a
     * rebuilt screen can show the signatures again.
     */
    @InstanceState
    WebData mWebData;
    @Bean
    StatusGroupManager mStatusGroupManager;
    @Bean
    UserTimeZone mUserTimeZone;
    @Bean
    UserManager mUserManager;
    @Bean
    ChunkTemplate mChunkTemplate;
    /**
     * Set only after a successful capture; onDestroy uses it to choose between RESULT_OK and
     * RESULT_CANCELED.
     */
    @InstanceState
    boolean mCaptured = false;
    /**
     * Stops onDestroy from completing the future with false after doCapture has already completed
     * it with true.
     */
    @InstanceState
    boolean mCalledCapture = false;
    /**
     * Handed over through ObjectCache under CALLBACK and kept across rotation; completed with true
     * on capture, or with false when the screen closes for good without one.
     */
    @NonConfigurationInstance
    CompletableFuture<Boolean> mFuture;
    @NonConfigurationInstance
    Callback<Void> mCallback;
    @Bean
    NetworkManager mNetworkManager;
    @Bean
    MapPostDataLoader mLoader;
    @Bean
    TableManager mTableManager;

    /**
     * Built in setupWebView, so it is null until the target objects have loaded. The same object
     * is exposed to JavaScript as "Android" and to the template as "data".
     */
    private InvoiceWebViewInterface mWebInterface;

    /**
     * These fields are filled on a background thread by getTargets and read on the UI thread in
     * setupWebView; any of them stays null if its load fails.
     */
    TaskObject taskTargObj;
    TaskObject parentCar;
    Column driverList;
    Table carAttrDef;
    Task taskParent;
    ImmutableList<CustomDataList> materialDef;

    /**
     * Request code shared by getSignature, which starts the signature screen, and
     * onSignatureCapture, which receives its result.
     */
    public static final int SIGNATURE_ACTIVITY = 1;

    /**
     * ObjectCache key under which the starter of this screen leaves either a Callback or a
     * CompletableFuture.
     */
    public static final String CALLBACK = InvoiceActivity.class.getName()
            + "_CALLBACK";

    @AfterViews
    void init() {
        try {
            // Runs first so that a callback or future left by the starter is taken before any
            // capture can happen.
            setCallbackOrFuture();
            // A task missing from the store loads nothing, so the WebView stays empty.
            Task task = mTaskDataSource.getById(taskId);
            if (task != null) {
                    // Read here, before the background load, because getTargets reads taskParent
                    // to find the car object.
                    taskParent = mTaskDataSource.getById(task.localParentId);
                    // The page is set up when the background load of the target objects is done.
                    getTargets(task);
                }
        } catch (IOException e) {
            Log.e(TAG, "Error", e);
        }
    }

    @UiThread
    void onTargetsLoaded(Task task) {
        // Must come before the template is rendered: loadHtml binds mWebInterface, which
        // setupWebView creates, as the template's "data".
        setupWebView(task);
        // "XXXXXX" is what fetchSerial stores when no serial could be obtained, so such a task
        // tries again each time this screen opens.
        if (Strings.isNullOrEmpty(task.getSerial())
                || "XXXXXX".equals(task.getSerial())) {
            fetchSerial(task);
        } else {
            loadTemplate();
        }
    }

    @UiThread
    void showError(String message) {
        // An empty message or a finishing screen shows no dialog.
        if (!Strings.isNullOrEmpty(message) && !isFinishing()) {
            DialogUtils.showErrorDialog(this, message);
        }
    }

    private void setCallbackOrFuture() {
        // The cache is read whenever either field is missing. Whichever type the cached object has
        // decides which field is set; any other object, or none, leaves both null, and a capture
        // then saves without finishing the screen.
        if (mCallback == null || mFuture == null) {
            Object o = ObjectCache.getInstance().getObject(CALLBACK);
            // The instanceof tests check only the raw type, so the casts do not verify the type
            // argument.
            if (o instanceof Callback<?>) {
                mCallback = (Callback<Void>) o;
            } else if (o instanceof CompletableFuture<?>) {
                mFuture = (CompletableFuture<Boolean>) o;
            }
        }
    }

    /**
     * Resolves the first target object and the first parent object to full TaskObjects, and loads
     * the car table definition and material list. A failed load is shown to the user; on any
     * failure those fields can stay null, but the page is still set up.
     */
    @Background
    void getTargets(Task task) {
        // Zero stays as the id when the list is empty and is passed to getTaskObjects unchanged.
        Integer firstTargObjId = 0;
        Integer firstCarObjId = 0;

        // The loop-and-break takes only the first element and does nothing on an empty list.
        for (TaskObject o : task.getTarget()) {
            firstTargObjId = o.id;
            break;
        }
        // A task without a parent has no car object.
        if (taskParent != null) {
            for (TaskObject o1 : taskParent.getObjects()) {
                firstCarObjId = o1.id;
                break;
            }
        }
        try {
            // The table id, the definition key and the column id used here are the same ones
            // TaskProxy reads from the car object's values.
            String carTableId = "707";
            TableDefinitionJsonResponse car = mLoader.getTableDefinitionById(carTableId);
            // The list of values and names that getTaskMaterial uses to turn a stored material
            // value into its name.
            materialDef = mLoader.getCustomListDefinition(94).values;
            carAttrDef = car.definition.get(707);
            Column driver = carAttrDef.getColumnById(4345);
            driverList = driver;

            // Each step depends on nothing after it, but an exception anywhere skips all the
            // remaining steps, so the fields those steps would set stay null.
            TaskObjectJsonResponse taskObjsTarget = mLoader.getTaskObjects(
                    task, firstTargObjId);
            TaskObjectJsonResponse taskObjsCar = mLoader.getTaskObjects(
                    taskParent, firstCarObjId);

            // Only the first returned object is kept; an empty response leaves the field null.
            for (Iterator<TaskObject> i = taskObjsTarget.taskObjects
                    .iterator(); i.hasNext(); ) {
                taskTargObj = i.next();
                break;
            }
            for (Iterator<TaskObject> i = taskObjsCar.taskObjects.iterator(); i
                    .hasNext(); ) {
                parentCar = i.next();
                break;
            }
        } catch (IOException e) {
            // A failed load (no network, a server error) is shown to the user.
            Log.e(TAG, "Error", e);
            // showError runs on the UI thread, so calling it from this background method is
            // allowed.
            showError(e.getMessage());
        } catch (Exception e) {
            // Other failures are only logged, with no dialog.
            Log.e(TAG, "Error", e);
        }
        // Outside the try block, so the page is set up whatever failed to load.
        onTargetsLoaded(task);
    }

    @Background
    void fetchSerial(Task task) {
        // Without a network no request is made and the placeholder serial is stored at once.
        if (mNetworkManager.isNetworkAvailable()) {
            try {
                task.setSerial(mLoader.getSerial(task.getId()).serial);
            } catch (Exception e) {
                Log.e(TAG, "Error", e);
                // Any failure to fetch falls back to the same placeholder that onTargetsLoaded
                // treats as a missing serial.
                task.setSerial("XXXXXX");
            }
        } else {
            task.setSerial("XXXXXX");
        }

        try {
            // Saves the serial locally. A failed save is only logged; the page still shows the new
            // serial, because this is the same Task object that the TaskProxy reads.
            mTaskDataSource.save(false, true, task);
        } catch (JsonProcessingException e) {
            Log.e(TAG, "Error", e);
        }
        // Called from a background thread; loadTemplate moves the work to the UI thread.
        loadTemplate();
    }

    /**
     * REUSE runs the method directly when already on the UI thread and posts it otherwise.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void loadTemplate() {
        loadHtml("invoice");
    }

    @Background
    void loadHtml(String html) {
        try {
            // Renders the template off the UI thread; any failure is only logged and leaves the
            // page unloaded.
            Chunk chunk = mChunkTemplate.makeAndroidChunk(html);
            // Lets the template read this bridge object's getters under the name "data".
            chunk.setToBean("data", mWebInterface);
            setHtml(chunk.toString());
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
    }

    @UiThread
    @SuppressWarnings("deprecation")
    void setHtml(String html) {
        // Passing true also clears the disk cache, so no cached resources from an earlier page are
        // reused.
        mWebView.clearCache(true);
        // The asset base URL makes relative links in the HTML resolve to files in the app's
        // assets.
        mWebView.loadDataWithBaseURL("file:///android_asset/", html,
                "text/html", "utf-8", null);
        // After recreation the restored WebData is given to the new bridge. This showData may run
        // before the page finishes loading, and onPageFinished runs loadData again later.
        if (mWebData != null && mWebInterface != null) {
            mWebInterface.setWebData(mWebData);
            showData();
        }
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void setupWebView(Task task) {
        try {
            mTaskDataSource.getById(task.localParentId);
        } catch (Exception e) {
        }
        User loggedInUser = mUserManager.getLoggedInUser();
        // The executor name is the logged-in user's "name surname" from the user store, for
        // example name "A" and surname "B" give "A B". It falls back to the task's username when
        // the lookup throws, and stays empty when nobody is logged in.
        String username = "";
        if (loggedInUser != null) {
            try {
                eu.rallanor.user.User loggedInUser2 = mUserDataSource
                        .getByUserId((int) loggedInUser.getUserId());
                username = String.format("%s %s", loggedInUser2.name,
                        loggedInUser2.surname);
            } catch (Exception e) {
                username = task.getUsername();
            }
        }
        // Receives the fields that getTargets filled; any that failed to load are passed on as
        // null.
        mWebInterface = new InvoiceWebViewInterface(this, task,
                mStatusGroupManager, mUserManager, mUserDataSource,
                mUserTimeZone, mTableManager, taskTargObj, parentCar,
                driverList, materialDef, username);
        // Exposes the bridge to the page as window.Android. On API 17 and later, only methods
        // annotated with @JavascriptInterface can be called from JavaScript.
        mWebView.addJavascriptInterface(mWebInterface, "Android");
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // onPageFinished runs loadData once the page content exists, so every fresh page load
        // fills itself from the bridge.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                showData();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.e(TAG, "Error: " + description);
            }
        });
        // JavaScript must be enabled for both the bridge and the "javascript:" URL that showData
        // loads.
        mWebView.getSettings().setJavaScriptEnabled(true);
        showData();
    }

    @OnActivityResult(SIGNATURE_ACTIVITY)
    @UiThread
    public void onSignatureCapture(int resCode, Intent data) {
        // A cancelled signature screen changes nothing.
        if (resCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            String path = extras.getString("path");
            String name = extras.getString("client_name");
            // Bundle.getDouble returns 0.0 when the key is absent, for example after an executor
            // signature.
            Double amount = extras.getDouble("amount");
            // A result without an image path is ignored entirely.
            if (!Strings.isNullOrEmpty(path)) {
                boolean isExecutor = extras.getBoolean(EXTRA_EXECUTOR);
                // The first signature creates the shared WebData and hands it to the bridge, so
                // the page's getWebData returns it.
                if (mWebData == null) {
                    mWebData = new WebData();
                    mWebInterface.setWebData(mWebData);
                }
                try {
                    if (isExecutor) {
                        // The encoded image, not the file path, is stored in the path field; the
                        // page reads it through getExecutorSignaturePath.
                        String encodedImage = Utils.encodeImage(this, path);
                        Log.v(TAG, "Executor: " + encodedImage);
                        mWebData.mExecutorSignaturePath = encodedImage;
                        mWebData.mExecutorTime = DateTime.now(
                                mUserTimeZone.getTimeZoneObject()).format(
                                "DD.MM.YYYY hh:mm:ss");
                    } else {
                        String encodedImage = Utils.encodeImage(this, path);
                        mWebData.mClientSignaturePath = encodedImage;
                        mWebData.mClientTime = DateTime.now(
                                mUserTimeZone.getTimeZoneObject()).format(
                                "DD.MM.YYYY hh:mm:ss");
                        mWebData.mClientName = name;
                        mWebData.mAmount = amount;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error", e);
                }
                // Runs loadData again so the page shows the new signature.
                showData();
                // A capture starts only once both signatures are present, in whichever order they
                // were given.
                if (!Strings.isNullOrEmpty(mWebData.getExecutorSignaturePath())
                        && !Strings.isNullOrEmpty(mWebData
                        .getClientSignaturePath())) {
                    // capture waits one second on a background thread, giving the page time after
                    // loadData, and then runs doCapture on the UI thread.
                    capture();
                    if (mWebInterface != null) {
                        mWebInterface.mTask.getTask();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Whoever waits on the future always gets an answer: false when the screen closes without
        // a saved waybill. A rotation keeps the screen, and the future goes to the new instance.
        if (!mCalledCapture && mFuture != null && !isChangingConfigurations()) {
            mFuture.complete(false);
        }
        // The task id is returned whether or not the capture happened, so the caller knows which
        // task the result belongs to.
        Intent data = new Intent();
        data.putExtra("taskId", taskId);
        if (mCaptured) {
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED, data);
        }
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    void showData() {
        // Calls the page's global loadData function; it has an effect only when JavaScript is
        // enabled and a page with that function is loaded.
        mWebView.loadUrl("javascript:loadData();");
    }

    @Background(delay = 1000l)
    void capture() {
        doCapture();
    }

    @UiThread
    void doCapture() {
        try {
            // The file is named by the current time in milliseconds under "Mappost" on external
            // storage, for example .../Mappost/1700000000000.png.
            String capPath = Environment.getExternalStorageDirectory().toString() + "/Mappost/"
                    + System.currentTimeMillis() + ".png";
            WebViewUtils.capture(mWebView, capPath);
            // The task is read again from the store, so the comment and the PDF are saved on the
            // stored copy rather than on the one the page reads.
            Task task = mTaskDataSource.getById(taskId);
            // The order is: comment, PDF, then the image is registered. Both flags are set only if
            // none of these throws an IOException.
            setTaskComment(task);
            saveAsPdf(task);
            mFileManager.add(task, capPath);
            mCaptured = true;
            mCalledCapture = true;
            // Success is reported once the waybill is saved.
            if (mCallback != null || mFuture != null) {
                // The screen finishes before the listener is told; onDestroy then sees
                // mCalledCapture set and does not complete the future with false.
                finish();
                try {
                    // When both a callback and a future are set, only the callback is called.
                    if (mCallback != null) {
                        Log.v(TAG, "Calling callback");
                        mCallback.onCallback(null);
                    } else if (mFuture != null) {
                        Log.v(TAG, "Calling future");
                        mFuture.complete(true);
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "Error", e);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error", e);
        }
    }

    private void setTaskComment(Task task) {
        try {
            // The amount becomes the task comment as text, for example 12.5 becomes "12.5". Any
            // exception skips both the comment and the save, without a message.
            task.setComment(mWebData.getAmount().toString());
            mTaskDataSource.save(task);
        } catch (Exception e) {
        }
    }

    private void saveAsPdf(Task task) {
        String html = mWebData.mHtml;
        // An XHTML 1.0 Transitional doctype is put in front of the page HTML that the page stored
        // through WebData.setHtml.
        html = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\""
                + " \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">"
                + html;
        mTaskDataSource.savePdf(task, html);
    }

    /**
     * Extras key whose boolean tells onSignatureCapture which signature slot the returned image
     * fills.
     */
    public static final String EXTRA_EXECUTOR = "executor";

    /**
     * Bridge between the page and the app: it gives the page the task proxy, the executor name and
     * the signature data, and starts the signature screen on request.
     */
    public static class InvoiceWebViewInterface {
        Context mContext;
        WebData mWebData;
        TaskProxy mTask;
        StatusGroupManager mManager;
        UserManager mUserManager;
        UserDataSource mUserDataSource;
        UserTimeZone mUserTimeZone;
        TaskObject mCar;
        TaskObject mTargetClient;
        ImmutableList<CustomDataList> mMaterialDef;
        String mUsername;

        public InvoiceWebViewInterface(Context context, Task task,
                                       StatusGroupManager manager, UserManager userManager,
                                       UserDataSource userDataSource, UserTimeZone userTimeZone,
                                       TableManager tableManager, TaskObject targetClient, TaskObject car,
                                       Column driverList, ImmutableList<CustomDataList> materialDef,
                                       String username) {
            mContext = context;
            mTask = new TaskProxy(tableManager, task, targetClient, car,
                    driverList, materialDef);
            mManager = manager;
            mUserManager = userManager;
            mUserDataSource = userDataSource;
            mUserTimeZone = userTimeZone;
            mCar = car;
            mTargetClient = targetClient;
            mMaterialDef = materialDef;
            mUsername = username;
        }

        @JavascriptInterface
        public String getExecutor() {
            return mUsername;
        }

        public Integer getYear() {
            return DateTime.today(mUserTimeZone.getTimeZoneObject()).getYear();
        }

        @JavascriptInterface
        public WebData getWebData() {
            return mWebData;
        }

        /**
         * Not annotated, so only Java code sets the WebData; the activity calls it when WebData is
         * created or restored.
         */
        public void setWebData(WebData webData) {
            mWebData = webData;
        }

        @JavascriptInterface
        public TaskProxy getTask() {
            return mTask;
        }

        @JavascriptInterface
        public String getStatus() {
            // The status name comes from StatusGroupManager for the task the proxy wraps.
            return mManager.getStatusName(mTask.getTask());
        }

        @JavascriptInterface
        public String getAddress() {
            // Returns the first target's name, or "" when the task has no targets.
            if (!mTask.getTask().getTarget().isEmpty()) {
                TaskObject objectTarget = mTask.getTask().getTarget().get(0);
                return objectTarget.name;
            } else {
                return "";
            }
        }

        @JavascriptInterface
        public void getSignature(boolean isExecutor) {
            String name = "";
            Double amount = 0d;
            if (isExecutor) {
                name = getExecutor();
            } else if (mWebData != null) {
                name = mWebData.getClientName();
                amount = mWebData.mAmount;
            }
            CaptureSignatureActivity_.intent(mContext)
                    .executor(isExecutor)
                    .needName(!isExecutor).needAmount(!isExecutor).name(name)
                    .startForResult(SIGNATURE_ACTIVITY);
        }

        @JavascriptInterface
        public void show(String text) {
            // Lets the page show a message in the app's error dialog.
            DialogUtils.showErrorDialog(mContext, text);
        }
    }

    /**
     * Signing state shared by the page and the activity, and written to instance state as a
     * Parcelable.
     */
    public static class WebData implements Parcelable {
        private String mExecutorSignaturePath;
        private String mExecutorTime;
        private String mClientSignaturePath;
        private String mClientTime;
        private String mClientName;
        private Double mAmount;
        private String mHtml;

        @JavascriptInterface
        public String getExecTime() {
            // Formats the device's current time in the default time zone at each call, separately
            // from the stored signature times.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        }

        @JavascriptInterface
        public String getExecutorSignaturePath() {
            return mExecutorSignaturePath;
        }

        @JavascriptInterface
        public String getClientSignaturePath() {
            return mClientSignaturePath;
        }

        @JavascriptInterface
        public void setHtml(String html) {
            mHtml = html;
        }

        @JavascriptInterface
        public String getClientName() {
            return mClientName;
        }

        @JavascriptInterface
        public String getAmount() {
            // Returns the Double's text form, for example 12.5 gives "12.5".
            return mAmount.toString();
        }

        @JavascriptInterface
        public String getExecutorTime() {
            return mExecutorTime;
        }

        @JavascriptInterface
        public String getClientTime() {
            return mClientTime;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order here must match the read order in createFromParcel, field by field.
            dest.writeString(mExecutorSignaturePath);
            dest.writeString(mExecutorTime);
            dest.writeString(mClientSignaturePath);
            dest.writeString(mClientTime);
            dest.writeString(mClientName);
            // writeDouble needs a primitive, so a null amount is written as -1. The field itself
            // is also set to -1, and a restored copy reads -1 rather than null.
            if (mAmount == null) {
                mAmount = -1d;
            }
            dest.writeDouble(mAmount);
            dest.writeString(mHtml);
        }

        public static final Parcelable.Creator<WebData> CREATOR = new Parcelable.Creator<WebData>() {
            // Reads the fields in the same order writeToParcel writes them.
            public WebData createFromParcel(Parcel in) {
                WebData w = new WebData();
                w.mExecutorSignaturePath = in.readString();
                w.mExecutorTime = in.readString();
                w.mClientSignaturePath = in.readString();
                w.mClientTime = in.readString();
                w.mClientName = in.readString();
                w.mAmount = in.readDouble();
                w.mHtml = in.readString();
                return w;
            }

            public WebData[] newArray(int size) {
                return new WebData[size];
            }
        };
    }

    /**
     * Read-only view of the task together with its client and car objects; most getters look up
     * attribute values by table, column and value id.
     */
    public static class TaskProxy {
        private final Task mTask;
        private final TaskObject mCar;
        private final TaskObject mClient;
        private final ImmutableList<CustomDataList> mMaterial;
        private final TableManager mTableManager;
        private final Column mDriverDef;

        public TaskProxy(TableManager tableManager, Task task, TaskObject client,
                         TaskObject car, Column driverDef,
                         ImmutableList<CustomDataList> material) {
            mTask = task;
            mCar = car;
            mClient = client;
            mTableManager = tableManager;
            mDriverDef = driverDef;
            mMaterial = material;
        }

        @JavascriptInterface
        public String getUsername() {
            return mTask.getUsername();
        }

        @JavascriptInterface
        public Integer getId() {
            return mTask.getId();
        }

        @JavascriptInterface
        public String getIdAsStr() {
            return mTask.getId().toString();
        }

        // first value of the given column in the first row of the table; "" when absent
        public String getValueAttrVal(Values val, String tableId,
                                      String columnId, String valueId) {
            String resultValue = "";
            try {
                // Steps down the nested maps: table id gives the rows, the first row key gives the
                // column groups, then column id, then value id gives a list whose first entry is
                // returned. Any missing level throws, and the catch turns that into "".
                Values.RowValueMap attr = val.getValues().get(tableId);
                Values.ColumnGroupValueMap line = null;
                // "First row" means the first key in the map's own iteration order.
                for (Iterator i = attr.keySet().iterator(); i.hasNext(); ) {
                    String temp = (String) i.next();
                    line = attr.get(temp);
                    break;
                }
                Values.ColumnValueMap columnValues = line.get(columnId);
                resultValue = columnValues.get(valueId).get(0);
            } catch (Exception e) {
            }
            return resultValue;
        }

        @JavascriptInterface
        public String getTaskCarPiekRegNr() {
            return getValueAttrVal(mCar.values, "707", "4337", "4346");
        }

        @JavascriptInterface
        public String getTaskMaterial() {
            try {
                String matVal = "";
                // The value in table "1" wins; the value in table "2" is used only when the first
                // is "". The result is then replaced by the name of the material list entry with
                // an equal value, for example a stored "3" whose entry has the name "N" gives "N".
                // A value with no matching entry is returned as it is.
                String materialValue1 = getValueAttrVal(mTask.getValues(), "1",
                        "2489", "2500");
                String materialValue2 = getValueAttrVal(mTask.getValues(), "2",
                        "2490", "2501");
                if (materialValue1.equals("")) {
                    matVal = materialValue2;
                } else {
                    matVal = materialValue1;
                }
                for (Iterator<CustomDataList> i = mMaterial.iterator(); i
                        .hasNext(); ) {
                    CustomDataList temp = i.next();
                    if (temp.value.equals(matVal)) {
                        matVal = temp.name;
                        break;
                    }
                }
                return matVal;
            } catch (Exception e) {
            }
            return "";
        }

        @JavascriptInterface
        public String getTaskCarCompName() {
            try {
                return getValueAttrVal(mCar.values, "707", "4338", "4347");
            } catch (Exception e) {
            }
            return "";
        }

        @JavascriptInterface
        public String getTaskCarCompRegNr() {
            return getValueAttrVal(mCar.values, "707", "4339", "4348");
        }

        @JavascriptInterface
        public String getTaskCarPiekName() {
            return getValueAttrVal(mCar.values, "707", "4337", "4346");
        }

        @JavascriptInterface
        public String getTaskCarDriverName() {
            // The stored value is a key into the driver column's listValues; a failed lookup, or a
            // missing driver column, gives "".
            String tempVal = getValueAttrVal(mCar.values, "707", "4336", "4345");
            try {
                return mDriverDef.listValues.get(tempVal);
            } catch (Exception e) {
            }
            return "";
        }

        @JavascriptInterface
        public String getTaskCarJurAddr() {
            return getValueAttrVal(mCar.values, "707", "4340", "4349");
        }

        @JavascriptInterface
        public String getTaskTargetAddress() {
            // Reads the object's field directly, with no lookup through the values maps.
            return mClient.address;
        }

        @JavascriptInterface
        public String getTaskLigNr() {
            return getValueAttrVal(mCar.values, "707", "4341", "4350");
        }

        @JavascriptInterface
        public String getTaskTargetReceiverName() {
            return getValueAttrVal(mClient.values, "706", "4328", "4337");
        }

        @JavascriptInterface
        public String getTaskTargetReceiverRegNr() {
            return getValueAttrVal(mClient.values, "706", "4330", "4339");
        }

        @JavascriptInterface
        public String getTaskTargetReceiverJurAddr() {
            return getValueAttrVal(mClient.values, "706", "4329", "4338");
        }

        @JavascriptInterface
        public String getTaskTargetReceiverContactInfo() {
            return getValueAttrVal(mClient.values, "706", "4331", "4340");
        }

        @JavascriptInterface
        public String getTaskTargetName() {
            return mClient.name;
        }

        @JavascriptInterface
        public String getTaskCarName() {
            return mCar.name;
        }

        @JavascriptInterface
        public String getName() {
            return mTask.getName();
        }

        @JavascriptInterface
        public String getFinishDate() {
            // The current date in the default time zone at the moment the page asks for it.
            return new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        }

        @JavascriptInterface
        public String getStarted() {
            // Converts "yyyy-MM-dd HH:mm:ss" to "dd.MM.yyyy"; text that fails to parse is returned
            // unchanged.
            String strDate = mTask.getStartedDate();
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            try {
                Date startDate = formatter.parse(strDate);
                return new SimpleDateFormat("dd.MM.yyyy").format(startDate);
            } catch (Exception e) {
            }
            return strDate;
        }

        @JavascriptInterface
        public String getDoingTime() {
            // The task's elapsed time as plain decimal text, in whatever unit Task stores it.
            return Long.toString(mTask.getElapsedTime());
        }

        @JavascriptInterface
        public String getSerial() {
            return mTask.getSerial();
        }

        /**
         * Not annotated, so it is for Java callers only, such as onSignatureCapture.
         */
        public Task getTask() {
            return mTask;
        }
    }
}
