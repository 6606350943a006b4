/*
 * Runs a chat screen between the logged-in user's device and one other device (other_id). init()
 * runs after the views exist; without a logged-in user it finishes the activity and posts a
 * LogoutEvent. Message lists are fetched on a background thread through mDataLoader, given
 * captions, then merged and sorted into mAdapter on the UI thread. A send goes from sendMessage()
 * on the UI thread to doSendMessage() in the background, which first uploads the files in the
 * static FileBrowser.selectedFiles list. onMessageSent() on the UI thread then either shows the
 * error or appends sentMessage. A NewMessageEvent for this conversation triggers a fetch of one
 * message.
 */
package eu.rallanor.messaging.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;

import de.greenrobot.event.EventBus;

import eu.rallanor.R;
import eu.rallanor.activities.ObjectBrowser_;
import eu.rallanor.activities.TabLayoutActivity;
import eu.rallanor.activities.TabLayoutActivity_;
import eu.rallanor.dao.User;
import eu.rallanor.events.LogoutEvent;
import eu.rallanor.filebrowser.FileBrowser;
import eu.rallanor.filebrowser.FileBrowser_;
import eu.rallanor.json.response.GetMessagesJsonResponse;
import eu.rallanor.json.response.GetUploadIDJsonResponse;
import eu.rallanor.json.response.SendMessageJsonResponse;
import eu.rallanor.listeners.DismissDialogOnClickListener;
import eu.rallanor.managers.UserManager;
import eu.rallanor.messaging.adapters.UserMessageAdapter;
import eu.rallanor.messaging.data.UserMessage;
import eu.rallanor.messaging.events.NewMessageEvent;
import eu.rallanor.user.settings.UserSettingsManager;
import eu.rallanor.utils.FileLoader;
import eu.rallanor.utils.ImageCapturer;
import eu.rallanor.utils.MapPostDataLoader;
import eu.rallanor.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.messages)
public class UserMessageActivity extends ListActivity implements TextView.OnEditorActionListener {

    private static final String TAG = "UserMessageActivity";
    @Extra("caption")
    String caption;
    @Bean
    UserManager mUserManager;
    @Bean
    FileLoader mLoader;
    @Extra("device_id")
    int other_id;
    /**
     * Stays 0 when the starting intent carries no such extra.
     */
    @Extra("new_messages")
    int new_messages = 0;
    @Bean
    MapPostDataLoader mDataLoader;
    @Bean
    UserSettingsManager mSettingsManager;
    /**
     * The list's height from the last layout pass. The global layout listener compares against it
     * to detect a resize, such as the keyboard opening.
     */
    int height = 0;
    @Bean
    UserMessageAdapter mAdapter;
    @StringRes(R.string.me)
    String mMe;
    String mDeviceId;
    @ViewById(R.id.message)
    EditText mMessageEdit;
    ProgressDialog fileProgress;
    @ViewById(R.id.caption)
    TextView mCaptionView;
    @ViewById(R.id.progress)
    ProgressBar mProgress;
    /**
     * Written by sendMessage(int, String, String) on the background thread and read by
     * onMessageSent on the UI thread. It is also saved with the instance state.
     */
    @InstanceState
    UserMessage sentMessage;
    @ViewById(R.id.message_files)
    LinearLayout mItemsLayout;
    @ViewById(R.id.send)
    ImageButton mSendButton;
    ImageButton mShowMoreButton;
    /**
     * The first load asks for this many messages plus new_messages. For example, an extra of 5
     * gives 3 + 5 = 8.
     */
    private int unreadMessages = 3;
    /**
     * True only when onCreate got no saved state. When it is false, init() skips the first fetch
     * and the adapter is refilled from the bundle in onRestoreInstanceState.
     */
    private boolean pFirstRun = false;
    String myAnswer = "";
    /**
     * Static, so the path survives the activity being recreated while the camera app is in front.
     * takePhoto() sets it and onActivityResult reads it for request 222.
     */
    private static String imagePath;
    private ImageCapturer mImageCapturer;

    @AfterViews
    void init() {
        User user = mUserManager.getLoggedInUser();
        if (user != null) {
            mImageCapturer = ImageCapturer.get(this);
            mDeviceId = user.getDeviceId();
            // The count from the starting intent is added to the base of 3 before the first fetch.
            unreadMessages += new_messages;
            mShowMoreButton = new ImageButton(this);
            mShowMoreButton.setImageDrawable(getResources().getDrawable(R.drawable.button_show_more));
            mShowMoreButton.setBackgroundColor(getResources().getColor(R.color.transparent));
            mShowMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProgress();
                    // load older messages, sent before the oldest one shown
                    String datetime = "";
                    // Uses the send time of the adapter's item 0, which is first after the
                    // COMPARATOR sort, as the cutoff. An empty adapter sends "" rather than the
                    // null used by the first load.
                    if (mAdapter.getCount() > 0) {
                        UserMessage m = mAdapter.getItem(0);
                        datetime = m.sendTime;
                    }
                    // Asks for 3 more. The true flag makes the background fetch scroll back to the
                    // top afterwards, where the new rows appear.
                    getMessagesAsync(other_id, 3, datetime, true);
                }
            });
            // The header is added before setListAdapter, which older ListView versions require.
            // Because it takes position 0, mAdapter.getCount() is the index of the last message
            // row.
            getListView().addHeaderView(mShowMoreButton);
            mAdapter.setOtherDeviceID(other_id);
            setListAdapter(mAdapter);
            if (pFirstRun) {
                showProgress();
                // A null send time requests the newest messages rather than ones older than a
                // cutoff.
                getMessagesAsync(other_id, unreadMessages, null, false);
            }

            mMessageEdit.setOnEditorActionListener(this);
            mCaptionView.setText(caption);

            getListView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The two comparisons together mean "height changed". Any resize, including
                    // the first layout from 0, scrolls to the last row.
                    if ((height > getListView().getHeight()) || (height < getListView().getHeight())) {
                        getListView().smoothScrollToPosition(mAdapter.getCount());
                    }
                    height = getListView().getHeight();
                }
            });

            fileUploadCallback = new FileLoader.FileUploadCallback(getMainLooper()) {
                @Override
                public void uploadProgress(int pProgress) {
                    // Each call adds pProgress to the bar, so values are treated as increments.
                    // For example, with a max of 1000, calls of 300 then 200 show 500.
                    fileProgress.setProgress(fileProgress.getProgress() + pProgress);
                }

                @Override
                public void uploadFinished() {
                    // fileProgress is null until uploadBegin has run, which creates it.
                    fileProgress.dismiss();
                }

                @Override
                public void uploadBegin(String pFileName, int pMaxSize) {
                    fileProgress = new ProgressDialog(UserMessageActivity.this);
                    fileProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    fileProgress.setTitle(getResources().getString(R.string.file_upload));
                    fileProgress.setMessage(pFileName);
                    fileProgress.setMax(pMaxSize);
                    fileProgress.setProgress(0);
                    fileProgress.show();
                }
            };
            Utils.setupUI(findViewById(R.id.parent), this);

        } else {
            finish();
            EventBus.getDefault().post(new LogoutEvent());
        }
    }

    private FileLoader.FileUploadCallback fileUploadCallback;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 111 is the file browser, 222 the camera, and 333 the object browser, which is not
        // handled here. Previews are redrawn after the file browser whatever its result code.
        switch (requestCode) {
            case 111:
                showSelectedFiles();
                break;
            case 222:
                if (resultCode == RESULT_OK && imagePath != null) {
                    Log.v(TAG, "photo taken");
                    File f = new File(imagePath);
                    // The photo joins the same static list the file browser fills, so it is
                    // uploaded with the next send.
                    FileBrowser.selectedFiles.add(f);
                    showSelectedFiles();
                }
                break;
        }
    }

    public void takePhoto() {
        // The path is stored before the camera app returns, so onActivityResult can find the file.
        imagePath = mImageCapturer.capture(222);
    }


    private void showSelectedFiles() {
        if (FileBrowser.selectedFiles != null && FileBrowser.selectedFiles.size() > 0) {
            // The preview row is rebuilt from scratch on each call. An empty or null list leaves
            // the current previews as they are.
            mItemsLayout.removeAllViews();
            for (File f : FileBrowser.selectedFiles) {
                String extension = "";
                String fileName = f.getName();
                if (fileName.contains(".")) {
                    // The extension keeps its dot and comes from the last dot, so "a.tar.jpg"
                    // gives ".jpg". A name with no dot gets "" and no preview.
                    extension = f.getName().substring(fileName.lastIndexOf("."));
                }
                // only image files get a preview thumbnail
                if (extension.equalsIgnoreCase(".jpg") || extension.equalsIgnoreCase(".bmp") || extension.equalsIgnoreCase(".png") || extension.equalsIgnoreCase(".gif")) {
                    ImageView preview = new ImageView(this);
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // outWidth and outHeight are outputs of decoding, not inputs, so the file is
                    // decoded at full size. The next steps scale it.
                    opts.outWidth = 30;
                    opts.outHeight = 30;
                    Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
                    if (b != null) {
                        DisplayMetrics metrics = new DisplayMetrics();
                        ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
                        // Scales to 50dp square. At density 2 that is 100 by 100 pixels.
                        Bitmap b1 = Bitmap.createScaledBitmap(b, (int) (50 * metrics.density), (int) (50 * metrics.density), false);
                        preview.setImageBitmap(b1);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // Margins are in pixels, not dp.
                        layoutParams.setMargins(5, 5, 5, 5);
                        mItemsLayout.addView(preview, layoutParams);
                        // The source bitmap is recycled once a separate scaled copy exists.
                        if (b1 != b) {
                            b.recycle();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification ids are 100 plus the other device's id, so other_id 7 clears notification
        // 107 for this conversation.
        notificationManager.cancel(100 + other_id);
        // Redraws previews after returning from the file browser or camera.
        showSelectedFiles();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pFirstRun = (savedInstanceState == null);
        // Registers onEventMainThread for NewMessageEvent. onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (FileBrowser.selectedFiles != null) {
            // The list is static, so clearing it keeps the next conversation from inheriting this
            // one's attachments.
            FileBrowser.selectedFiles.clear();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter's messages go into the bundle and come back in onRestoreInstanceState
        // instead of being fetched again.
        mAdapter.save(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mAdapter.restore(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        clearMessages();
        // When the tab screen is not shown, it is opened so that leaving the chat lands on it.
        if (!TabLayoutActivity.isVisible) {
            startActivity(new Intent(this, TabLayoutActivity_.class));
            finish();
        }
    }

    private void clearMessages() {
        mAdapter.clear();
        if (FileBrowser.selectedFiles != null) {
            FileBrowser.selectedFiles.clear();
        }
    }

    @Background
    void getMessagesAsync(int senderID, int unreadMessages, String sendTime, boolean pShowProgress) {
        try {
            GetMessagesJsonResponse result = mDataLoader.getMessages(senderID, unreadMessages, sendTime, mDeviceId);
            if (result != null && result.messages != null) {
                for (UserMessage m : result.messages) {
                    if (senderID == m.senderDeviceID) {
                        m.senderCaption = caption;
                        m.receiverCaption = mMe;
                    } else {
                        m.senderCaption = mMe;
                        m.receiverCaption = caption;
                    }
                }
                getMessagesResult(result.messages);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error", e);
        } finally {
            // The finally block clears the progress state even after an IOException or a null
            // result. It scrolls to the top only for show-more requests.
            hideProgress();
            if (pShowProgress) {
                scrollToTop();
            }
        }
    }

    @Click(R.id.send)
    void sendMessage() {
        // The send button stays disabled until onMessageSent or hideProgress re-enables it.
        mSendButton.setClickable(false);
        mSendButton.setImageDrawable(getResources().getDrawable(R.drawable.send_btn_pressed));
        final String text = mMessageEdit.getText().toString().trim();
        // The field is cleared at once. onMessageSent puts the text back if the server refuses it.
        mMessageEdit.setText("");
        doSendMessage(text);
    }

    @Background
    void doSendMessage(String text) {
        SendMessageJsonResponse result;
        if (FileBrowser.selectedFiles != null && FileBrowser.selectedFiles.size() > 0) {
            // uploadFiles returns "" on failure, which sendMessage treats as no attachment. With
            // empty text as well, nothing is sent.
            final String picturesUploadUrl = uploadFiles(FileBrowser.selectedFiles);
            FileBrowser.selectedFiles.clear();
            result = sendMessage(other_id, text, picturesUploadUrl);
        } else {
            result = sendMessage(other_id, text, null);
        }
        onMessageSent(text, result);
    }

    @UiThread
    void onMessageSent(String text, SendMessageJsonResponse result) {
        mItemsLayout.removeAllViews();
        mSendButton.setClickable(true);
        mSendButton.setImageDrawable(getResources().getDrawable(R.drawable.send_btn));
        // Status 0 is a refusal, either from the server or built by sendMessage after an
        // exception. A null result, meaning nothing was sent, falls to the else branch with
        // sentMessage null, so nothing is added.
        if (result != null && result.status == 0) {
            // Skips the dialog while the activity is finishing, since it cannot be shown on a
            // closing window.
            if (!isFinishing()) {
                new AlertDialog.Builder(UserMessageActivity.this)
                        .setTitle(R.string.error)
                        .setMessage(result.text)
                        .setCancelable(true)
                        .setNeutralButton(android.R.string.ok, new DismissDialogOnClickListener())
                        .create()
                        .show();
            }
            mMessageEdit.setText(text);
        } else if (sentMessage != null) {
            mAdapter.add(sentMessage);
            getListView().smoothScrollToPosition(mAdapter.getCount());
        }
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mMessageEdit.getWindowToken(), 0);
    }

    public SendMessageJsonResponse sendMessage(int receiverDeviceId, String text, String picturesUploadURL) {
        SendMessageJsonResponse result = null;
        // Cleared first so onMessageSent can never append a message left over from an earlier
        // send.
        sentMessage = null;
        if (Strings.isNullOrEmpty(picturesUploadURL) && Strings.isNullOrEmpty(text)) {
            sentMessage = null;
        } else {
            try {
                result = mDataLoader.sendMessage(receiverDeviceId, text, picturesUploadURL, mDeviceId);
                // A local message is built only on status 1 with a send time, using the id and
                // time the server returned.
                if (result != null && result.status == 1) {
                    if (result.sendTime != null) {
                        String sendTime = result.sendTime;
                        Log.v(TAG, "sendTime: " + sendTime + " id: " + result.id);
                        int sender = Integer.valueOf(mDeviceId);
                        sentMessage = new UserMessage(result.id, sender, receiverDeviceId, text, sendTime, "");
                        sentMessage.senderCaption = mMe;
                        sentMessage.receiverCaption = caption;
                        if (picturesUploadURL != null) {
                            sentMessage.picturesUploadURL = picturesUploadURL;
                        }
                    } else {
                        sentMessage = null;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error", e);
                // A send that failed before the server answered is reported as a refused one, so
                // the error is shown and the text is put back.
                if (result == null) {
                    result = new SendMessageJsonResponse();
                    result.status = 0;
                    result.text = e.getMessage();
                }
            }
        }
        return result;
    }

    private String uploadFiles(List<File> files) {
        String hash = "";
        try {
            // Uploading takes two steps: fetch an upload id (hash and addKey), then send the files
            // with it. The hash is returned as the pictures URL for the message.
            GetUploadIDJsonResponse result = mLoader.getUploadID();
            if (result != null) {
                mLoader.uploadFiles(result.hash, result.addKey, files, fileUploadCallback);
                hash = result.hash;
            }
        } catch (IOException e) {
            Log.e(TAG, "Error", e);
        }
        return hash;
    }

    public void onEventMainThread(NewMessageEvent message) {
        // EventBus delivers this on the main thread. Only events for this conversation trigger a
        // fetch, and it asks for the single newest message.
        if (message.getDeviceId() != null && message.getDeviceId() == this.other_id) {
            getMessagesAsync(other_id, 1, null, false);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Every editor action sends, whatever its action id, and it is always reported as handled.
        // The Enter key's release is only consumed, so one press sends once.
        if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        sendMessage();
        return true;
    }

    @Click(R.id.add_files)
    void addFiles() {
        Log.v(TAG, "add files");
        // When isKlasDeil() is true, the camera opens directly without the choice dialog.
        if (mUserManager.isKlasDeil()) {
            takePhoto();
        } else {
            new AlertDialog.Builder(this)
                    .setItems(getResources().getStringArray(R.array.message_add_items), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Item 0 opens the file browser, item 1 the camera, and item 2 the
                            // object browser under code 333.
                            if (which == 0) {
                                Intent intent = new Intent(UserMessageActivity.this, FileBrowser_.class);
                                startActivityForResult(intent, 111);
                            } else if (which == 1) {
                                takePhoto();
                            } else if (which == 2) {
                                Intent intent = new Intent(UserMessageActivity.this, ObjectBrowser_.class);
                                startActivityForResult(intent, 333);
                                Toast.makeText(UserMessageActivity.this, "Work in progress.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .create()
                    .show();
        }
    }

    @UiThread
    void hideProgress() {
        // Re-enables both buttons as well, including the send button that sendMessage disabled.
        mProgress.setVisibility(View.GONE);
        mShowMoreButton.setClickable(true);
        mSendButton.setClickable(true);
    }

    @UiThread
    void showProgress() {
        mProgress.setVisibility(View.VISIBLE);
        mShowMoreButton.setClickable(false);
        mSendButton.setClickable(false);
    }

    @UiThread
    void getMessagesResult(List<UserMessage> messages) {
        // Adds in bulk without a refresh per item, sorts once, then sends a single change
        // notification.
        mAdapter.setNotifyOnChange(false);
        for (UserMessage message : messages) {
            mAdapter.add(message);
        }
        mAdapter.sort(UserMessage.COMPARATOR);
        mAdapter.setNotifyOnChange(true);
        mAdapter.notifyDataSetChanged();
        // With the header at position 0, the adapter count is the last message row.
        getListView().smoothScrollToPosition(mAdapter.getCount());
    }

    @UiThread
    void scrollToTop() {
        // Position 0 is the show-more header, above the older messages just loaded.
        getListView().smoothScrollToPosition(0);
    }

}
