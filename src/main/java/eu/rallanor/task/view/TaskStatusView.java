/*
 * A compound view that shows a task's elapsed hours and minutes over a colored circle, plus the
 * task's status name, and opens a dialog for choosing a new status. bind stores the task as the
 * view's tag, and both the time-only refresh and the click handler read it back from there. Circle
 * images are drawn from an SVG resource with black swapped for the status color, then kept in a
 * static cache keyed by that color. Picking a status posts an event on the default event bus; the
 * view never changes the task itself.
 */
package eu.rallanor.task.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGBuilder;

import de.greenrobot.event.EventBus;

import eu.rallanor.R;
import eu.rallanor.data.UserTimeZone;
import eu.rallanor.managers.StatusGroupManager;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.TaskTemplateGenerator;
import eu.rallanor.task.data.Status;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.event.ShowTaskWithRouteSelectorEvent;
import eu.rallanor.task.event.TaskStatusChangeRequestEvent;
import eu.rallanor.utils.Utils;

import hirondelle.date4j.DateTime;

import java.text.DecimalFormat;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.task_status_control)
public class TaskStatusView extends LinearLayout {

	/**
	 * Shared by every instance of this view and keyed by the hex color string; once more than 10
	 * colors are used, the least recently used drawable is evicted.
	 */
	private static final LruCache<String, BitmapDrawable> sCache = new LruCache<String, BitmapDrawable>(10);
	
	@Bean
	StatusGroupManager mManager;
	
	@Bean
	TaskDataSource mTaskDataSource;
	
	@Bean
	UserTimeZone mUserTimeZone;
	
	@Bean
	TaskTemplateGenerator mTaskTemplateGenerator;
	
	@ViewById(R.id.elapsedTime)
	TextView mElapsedTimeButton;
	
	@ViewById(R.id.status)
	TextView mStatusTextView;
	
	/**
	 * Pads to at least two digits, so 5 shows as "05", while values above 99 still print in full.
	 */
	private DecimalFormat mFormat = new DecimalFormat("##00");
	
	public TaskStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}
	
	/**
	 * Asks the status manager whether the task is processing and delegates to the three-argument
	 * bind.
	 */
	public void bind(Task task, boolean editable) {
		bind(task, editable, mManager.isProcessing(task));
	}
	
	public void bind(Task task, boolean editable, boolean isProcessing) {
		// Nothing is bound in the layout editor preview.
		if(isInEditMode()) {
			return;
		}
		
		// The tag is the only record of the bound task, so bind(boolean) and showPopup do nothing
		// until this line has run.
		setTag(task);
		
		setElapseTimeText(task, editable, isProcessing);
		
		Utils.setBackground(mElapsedTimeButton, getTaskStatusDrawable(task));
		
		Status status = mManager.getStatus(task);
		// A task with no resolvable status shows the fixed label "Unknown".
		String taskStatus = status != null ? mManager.getStatusName(status) : "Unknown";
		
		mStatusTextView.setText(taskStatus);
	}

	private BitmapDrawable getTaskStatusDrawable(Task task) {
		String backgroundColor = mManager.getBackgroundColor(task);
		
		// The same BitmapDrawable instance is set as the background on every view whose task maps
		// to this color.
		BitmapDrawable drawable = sCache.get(backgroundColor);
		
		if(drawable == null) {
			drawable = createCircleDrawable(backgroundColor);
			sCache.put(backgroundColor, drawable);
		}
		
		return drawable;
	}
	
	public BitmapDrawable createCircleDrawable(String backgroundColor) {
		// A fixed 56 by 56 pixel bitmap, whatever the screen density.
		Bitmap bm = Bitmap.createBitmap(56, 56, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		// The color string is stored without '#', so "FF8800" becomes "#FF8800"; Color.parseColor
		// throws IllegalArgumentException on text it cannot parse.
		SVG svg = new SVGBuilder().readFromResource(getResources(), R.raw.circle).setColorSwap(Color.BLACK, Color.parseColor("#" + backgroundColor)).build();
		Picture pic = svg.getPicture();
		c.drawPicture(pic);
		return new BitmapDrawable(getResources(), bm);
	}
	
	/**
	 * Recomputes only the elapsed-time text for the tagged task; color and status name stay as
	 * they were, and nothing happens if no task is bound.
	 */
	public void bind(boolean editable) {
		Task task = (Task) getTag();
		
		if(task != null) {
			setElapseTimeText(task, editable, mManager.isProcessing(task));
		}
	}
	
	private void setElapseTimeText(Task task, boolean editable,
			boolean isProcessing) {
		
		// Elapsed time is counted in seconds.
		long time = task.getElapsedTime();
		
		// While the task is processing, the seconds from its last update until now in the user's
		// time zone are added; an unparseable update date skips this.
		if(isProcessing && DateTime.isParseable(task.getUpdatedDate())) {
			
			DateTime dateTime = new DateTime(task.getUpdatedDate());

			time += dateTime.numSecondsFrom(DateTime.now(mUserTimeZone.getTimeZoneObject()));
		}
		
		// Seconds are dropped: 3725 s gives hour 1 and min (3725 - 3600) / 60 = 2, shown as
		// "01:02".
		long hour = time / 3600;
		long min = (time - hour * 3600) / 60;
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(mFormat.format(hour));
		// An editable, running task shows a space instead of the colon, e.g. "01 02".
		if(editable && isProcessing) {
			sb.append(" ");
		} else {
			sb.append(":");
		}
		
		sb.append(mFormat.format(min));
		
		mElapsedTimeButton.setText(sb.toString());
	}
	
	@Click({
		R.id.elapsedTime, 
		R.id.controls, 
		R.id.status
	})
	void showPopup() {
		
		Task task = (Task) getTag();
		
		if(task != null) {
			showStatusChangeDialog(task);
		}
	}
	
	private void showStatusChangeDialog(final Task task) {
		
		// Index 0 is the current status and later indexes are the allowed next statuses; the
		// listener below relies on this order.
		final List<Status> statuses = getStatuses(task);
		
		List<CharSequence> items = Lists.newArrayListWithExpectedSize(statuses.size());
		
		for(Status status : statuses) {
			items.add(mManager.getStatusName(status));
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		
        // The task name is rendered as HTML, and item 0, the current status, starts checked.
        builder.setTitle(Html.fromHtml(mTaskTemplateGenerator.getName(task)))
        .setSingleChoiceItems(items.toArray(new String[] {}), 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// index 0 is the task's current status
				if(which > 0) {
					// Any other entry requests a change to that status's id.
					EventBus.getDefault().post(new TaskStatusChangeRequestEvent(task, statuses.get(which).id));
				} else if(mManager.isProcessing(task)) {
					EventBus.getDefault().post(new ShowTaskWithRouteSelectorEvent(Long.valueOf(task.localId)));
				}
			} 
        });
        
        builder.create().show();
	}
	
	private List<Status> getStatuses(Task task) {
		
		List<Status> statuses = Lists.newArrayList();

		statuses.add(mManager.getStatus(task));
		
		for(Integer statusId : mManager.getNextStatuses(task, false)) {
			statuses.add(mManager.getStatus(task, statusId));
		}
		
		return statuses;
	};
	
}
