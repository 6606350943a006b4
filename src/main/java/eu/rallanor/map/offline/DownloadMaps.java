/*
 * Downloads an offline map archive into Mappost/maps on external storage and shows progress in a
 * dialog. A map button sets the display name, shows the dialog and calls downloadMap. downloadMap
 * enqueues an OkHttp request and posts a started event; the callback streams the body to disk and
 * posts a finished or error event on the default EventBus. The activity subscribes to these events
 * itself and updates or dismisses the dialog on the main thread. The dialog, its views, the byte
 * counters and the visible flag are static, so they outlive any one activity instance.
 */
package eu.rallanor.map.offline;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;

import de.greenrobot.event.EventBus;

import eu.rallanor.R;
import eu.rallanor.events.FileDownloadCancelledEvent;
import eu.rallanor.events.FileDownloadErrorEvent;
import eu.rallanor.events.FileDownloadFinishedEvent;
import eu.rallanor.events.FileDownloadStartedEvent;
import eu.rallanor.events.FileDownoadProgressEvent;
import eu.rallanor.utils.MapPostDataLoader;
import eu.rallanor.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.NonConfigurationInstance;

@EActivity(R.layout.activity_download_map)
public class DownloadMaps extends Activity {
	private static final String TAG = "DownloadMaps";
	
	private static String approxSize = "-";
	private static String approxTime = "-";
	
	/**
	 * Static so a recreated activity still reaches the dialog; setUpProgressDialog replaces the
	 * dialog and all its views together.
	 */
	private static Dialog downloadProgressDialog;
	private static ProgressBar downloadProgress;
	private static TextView downloadStatus;
	private static Button cancelButton;
	private static long downloadedTileCount;
	private static long totalTileCount;
	private static TextView text;
	
	/**
	 * Kept across configuration changes by DownloadMaps_, so a rotated activity can still cancel
	 * the download started before rotation.
	 */
	@NonConfigurationInstance 
	Call mCall;
	
	@Bean
	MapPostDataLoader mLoader;
	
	/**
	 * True from showProgressDialog until a finished or error event or a handled cancel; onPause
	 * and onResume use it to hide and reshow the dialog.
	 */
	private static boolean progressIsVisible = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registered here and unregistered in onDestroy, so posted download events reach only a
		// live activity.
		EventBus.getDefault().register(this);
		
	}


	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	@AfterViews
	void init() {
		setUpProgressDialog();
	}


	private String mapName = "";
	
	public void onEventMainThread(FileDownloadStartedEvent evt) {
		// Posted at the end of downloadMap after showProgressDialog, so normally the dialog is
		// visible here and gets reset to an empty 0-of-100 bar.
		if (null == downloadProgressDialog || ! downloadProgressDialog.isShowing()) {
			// Do not set up progress dialog
			return;
		}
		text.setText(String.format (getResources().getString(R.string.map_download_text), mapName, approxSize, approxTime));
		downloadProgress.setMax(100);
		downloadProgress.setProgress(0);
		downloadStatus.setText("0/0");
		cancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				post( new FileDownloadCancelledEvent() );
			}
		});
	}

	public void onEventMainThread(FileDownoadProgressEvent evt) {
		if (null == downloadProgressDialog || ! downloadProgressDialog.isShowing()) {
			// With no visible dialog the views are rebuilt but not shown, and this event's counts
			// are dropped.
			setUpProgressDialog();
			return;
		}
		downloadedTileCount = evt.downloaded;
		totalTileCount = evt.total;
		downloadProgress.setMax((int)evt.total);
		downloadProgress.setProgress((int)evt.downloaded);
		// Integer division shows whole mebibytes: 5,500,000 of 20,971,520 bytes reads "5 MB / 20
		// MB".
		downloadStatus.setText((evt.downloaded / 1048576) + " MB / " + (evt.total / 1048576) + " MB");
	}
	
	public void onEventMainThread(FileDownloadFinishedEvent evt) {
		Utils.downloadNotification(this, getResources().getString(R.string.download_finished), android.R.drawable.ic_menu_save);
		// Cleared before the visibility check so onResume will not reshow the dialog, even if it
		// was hidden when the download ended.
		progressIsVisible = false;
		if (null == downloadProgressDialog || ! downloadProgressDialog.isShowing()) {
			return;
		}
		downloadProgressDialog.dismiss();
	}
	
	public void onEventMainThread(FileDownloadCancelledEvent evt) {
		// The notification is posted in every case; dismissing the dialog and cancelling mCall
		// happen only while the dialog is showing.
		Utils.downloadNotification(this, String.format(getResources().getString(R.string.download_stopped), downloadedTileCount, totalTileCount), android.R.drawable.ic_input_delete);
		if (null == downloadProgressDialog || ! downloadProgressDialog.isShowing()) {
			return;
		}
		progressIsVisible = false;
		downloadProgressDialog.dismiss();
		if (mCall != null) {
			mCall.cancel();
		}
	}

	public void onEventMainThread(FileDownloadErrorEvent evt) {
		progressIsVisible = false;
		if (null == downloadProgressDialog || ! downloadProgressDialog.isShowing()) {
			return;
		}
		downloadProgressDialog.dismiss();
	}

	private void setUpProgressDialog()
	{
		// Builds a fresh, non-cancelable dialog on each call and re-points the static view fields
		// at it, so the event handlers update the newest dialog.
		downloadProgressDialog = new Dialog(this);
		downloadProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		downloadProgressDialog.setContentView(R.layout.download_dialog);
		downloadProgressDialog.setCancelable(false);
		text = (TextView) downloadProgressDialog.findViewById(R.id.text);
		text.setText(String.format (getResources().getString(R.string.map_download_text), mapName, approxSize, approxTime));
		downloadProgress = (ProgressBar) downloadProgressDialog.findViewById(R.id.progressBar);
		downloadProgress.setMax(0);
		downloadProgress.setProgress(0);
		downloadStatus = (TextView) downloadProgressDialog.findViewById(R.id.download_status);
		downloadStatus.setText("0/0");
		cancelButton = (Button) downloadProgressDialog.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				post (new FileDownloadCancelledEvent());
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (progressIsVisible) {
			// Hidden while paused and shown again by onResume; progressIsVisible stays set between
			// the two calls.
			downloadProgressDialog.dismiss();
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (progressIsVisible) {
			downloadProgressDialog.show();
		}
	}
	
	
	public void downloadRigaMap(View view) {
		mapName = getResources().getString(R.string.riga);
		showProgressDialog();
		downloadMap ("Riga.zip");
	}

	/**
	 * Callers set mapName and show the dialog first, so the events posted here find it visible.
	 */
	void downloadMap(String zipName) {
		String mapsPath = Environment.getExternalStorageDirectory() + File.separator +
						  "Mappost" + File.separator +
						  "maps";
		File mapDir = new File(mapsPath);
		try {
			mapDir.mkdirs();
		} catch (Exception ex) {
			Log.e(TAG, "Error", ex);
		}
		final String fileName = mapsPath + File.separator + zipName;
		String urlToLoad = "https://download.example/maps/" + zipName;
		
		Request r = new Request.Builder()
				.url(urlToLoad)
				.build();
		mCall = mLoader.getClient().newCall(r);
		// OkHttp runs these callbacks on a background thread. They only post events, and the
		// main-thread handlers do the UI work.
		mCall.enqueue(new Callback() {
			
			@Override
			public void onResponse(Call arg0, Response response) throws IOException {
				// On a non-2xx status the body is closed to release the connection, and the
				// failure is reported as an IOException such as "HTTP 404".
				if (!response.isSuccessful()) {
					response.body().close();
					post( new FileDownloadErrorEvent(new IOException("HTTP " + response.code())) );
					return;
				}
				// Closer closes both registered streams in reverse order even if copying fails,
				// and rethrow keeps the copy's exception as the one propagated.
				Closer closer = Closer.create();
				try {
					try {
						ByteStreams.copy( closer.register(response.body().byteStream()), closer.register(new FileOutputStream(fileName)));
					} catch (Throwable e) {
	                    throw closer.rethrow(e);
					} finally {
						closer.close();
					}
				} catch (IOException e) {
					// A failed copy or close leaves a partial archive, so it is deleted before the
					// error is reported.
					new File(fileName).delete();
					post( new FileDownloadErrorEvent(e) );
					return;
				}
				
				// The finished event is only posted when copying and closing succeed; otherwise an
				// error event is posted instead.
				post (new FileDownloadFinishedEvent());
			}
			
			@Override
			public void onFailure(Call arg0, IOException arg1) {
				post( new FileDownloadErrorEvent(arg1) );
			}
		});
		
		// Posted on the calling thread right after enqueueing, so the download may already be
		// running.
		post (new FileDownloadStartedEvent(fileName));
	}
	
	void post(Object evt) {
		EventBus eb = EventBus.getDefault();
		eb.post(evt);
	}
	
	public void downloadLatviaMap(View view) {
		mapName = getResources().getString(R.string.latvia);
		showProgressDialog();
		downloadMap ("Latvija.zip");

	}

	private void showProgressDialog() {
		setUpProgressDialog();
		downloadProgressDialog.show();
		progressIsVisible = true;
	}

}
