/*
 * Binds one user message to a view holding the sender text, a time line, a progress bar and a row
 * of image thumbnails. bind fills the text and time at once. If the message has an upload URL,
 * bind calls showThumbnails, which finds the uploaded file list in the caller's cache or through
 * the file loader. processFiles then turns image files into clickable thumbnails, and hideProgress
 * ends the wait. The thread annotations take effect through the subclass wiring, so child views
 * must already be bound when bind runs.
 */
package eu.rallanor.messaging.views.user;

import android.content.Context;
import android.support.v4.util.LruCache;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import eu.rallanor.R;
import eu.rallanor.activities.FullScreenImage_;
import eu.rallanor.json.response.FileInfoJsonResponse;
import eu.rallanor.messaging.data.UserMessage;
import eu.rallanor.messaging.utils.TimeUtils;
import eu.rallanor.utils.FileLoader;
import eu.rallanor.utils.StringPredicates;

import hirondelle.date4j.DateTime;

import java.io.IOException;
import java.util.List;
import java.util.TimeZone;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EView;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@SuppressWarnings("deprecation")
@EView
public class UserMessageView extends LinearLayout
{
    private static final String TAG = UserMessageView.class.getName();

    @ViewById(R.id.text)
    TextView mTextView;
    @ViewById(R.id.time)
    TextView mTimeView;
    @ViewById(R.id.image_layout)
    LinearLayout mImageLayout;
    @ViewById(R.id.progress)
    ProgressBar mProgress;
    @StringRes(R.string.message_not_received)
    String mNotReceived;
    @Bean
    FileLoader mLoader;

    public UserMessageView(Context context)
    {
        super(context);
    }

    public void bind(UserMessage pMessage, LruCache<String, List<FileInfoJsonResponse>> pImageHashCache)
    {
        // Both parts are HTML-escaped before the bold markup is added, so markup in a caption or
        // message shows as text; a null caption or message appears as the word null through
        // String.valueOf.
        mTextView.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(String.valueOf(pMessage.senderCaption)) + ":</b> "
                + TextUtils.htmlEncode(String.valueOf(pMessage.message))));
        setSendTime(pMessage);
        // With pictures, the bar stays visible until hideProgress. Without them, thumbnails from
        // an earlier bind are cleared and the bar is hidden but keeps its space.
        if (!Strings.isNullOrEmpty(pMessage.picturesUploadURL)) {
            mProgress.setVisibility(View.VISIBLE);
            showThumbnails(pMessage, pImageHashCache);
        } else {
            mProgress.setVisibility(View.INVISIBLE);
            mImageLayout.removeAllViews();
        }
    }

    @UiThread
    void processFiles(List<FileInfoJsonResponse> pFiles)
    {
        // Clearing first stops thumbnails from a previous run or message from piling up.
        mImageLayout.removeAllViews();
        for (FileInfoJsonResponse file : pFiles) {
            // Only files whose names the predicate matches against one of sExtensions get a
            // thumbnail; the rest are skipped.
            if (Iterables.any(sExtensions, StringPredicates.inTheEndOf(file.name))) {
                ImageView iv = new ImageView(getContext());
                mImageLayout.addView(iv);
                // The tag carries the file to mImageClickListener, which reads its hash to open
                // the full-screen image.
                iv.setTag(file);
                iv.setOnClickListener(mImageClickListener);
                FileLoader.downloadThumbNails(iv, file.hash, 50);
            }
        }

    }

    @Background
    void showThumbnails(UserMessage pMessage, LruCache<String, List<FileInfoJsonResponse>> pImageHashCache)
    {
        final String url = pMessage.picturesUploadURL;
        // The cache is keyed by upload URL; a hit skips the call to mLoader.
        List<FileInfoJsonResponse> files = pImageHashCache.get(url);
        if (files == null) {
            try {
                files = mLoader.getUploadHashes(url);
            } catch (IOException e) {
                Log.e(TAG, "Error downloading hash", e);
            }
        }
        if (files != null) {
            processFiles(files);
        }
        hideProgress();
    }

    @UiThread
    void hideProgress()
    {
        mProgress.setVisibility(View.GONE);
    }

    private static final List<String> sExtensions = ImmutableList.of(".jpg", ".gif", ".png", ".bmp");

    private final View.OnClickListener mImageClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            FileInfoJsonResponse file = (FileInfoJsonResponse) v.getTag();
            FullScreenImage_.intent(getContext()).hash(file.hash).start();
        }
    };

    // Shows the send time, followed by the receive time or a "not received" note.
    private void setSendTime(UserMessage pMessage)
    {
        TimeZone zone = TimeZone.getDefault();
        String time = pMessage.sendTime;
        if (DateTime.isParseable(time)) {
            time = TimeUtils.getTimeString(new DateTime(time), zone);
        }
        // A receive time that is null, empty or the literal text "null" counts as not received.
        // Otherwise the receive time, formatted when parseable and raw when not, follows the send
        // time in parentheses, as in "send (receive)".
        if (Strings.isNullOrEmpty(pMessage.receiveTime) || pMessage.receiveTime.equals("null")) {
            time = pMessage.sendTime + " (" + mNotReceived + ")";
        } else {
            String receiveTime = pMessage.receiveTime;
            if (DateTime.isParseable(receiveTime)) {
                time += " (" + TimeUtils.getTimeString(new DateTime(receiveTime), zone) + ")";
            } else {
                time += " (" + receiveTime + ")";
            }
        }
        mTimeView.setText(time);
    }
}
