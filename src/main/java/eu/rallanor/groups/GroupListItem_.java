/*
 * Wires GroupListItem to its layout, views, beans and threads. build() constructs the row and
 * calls onFinishInflate, which inflates the layout once and fires the row's own notifier, so
 * onViewChanged looks up the views and attaches the click handlers. The UI-thread methods are
 * handed to UiThreadExecutor, and addToSelectedObjects runs on BackgroundExecutor. The background
 * load's calls to setGroupObjects and notifyDataSetChanged therefore go back through the UI
 * executor in that order.
 */
package eu.rallanor.groups;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import eu.rallanor.R;
import eu.rallanor.data.ObjectGroup;
import eu.rallanor.data.UserTimeZone_;
import eu.rallanor.objects.MapObjectDataSource_;
import eu.rallanor.objects.data.MapObject;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GroupListItem_ extends GroupListItem implements
		HasViews, OnViewChangedListener {
	private boolean alreadyInflated_ = false;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public GroupListItem_(Context context) {
		super(context);
		init_();
	}

	public static GroupListItem build(Context context) {
		GroupListItem_ instance = new GroupListItem_(context);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate() {
		// Guards against inflating the layout a second time when the framework also calls
		// onFinishInflate.
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.group_item_select, this);
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	private void init_() {
		// The row's own notifier is swapped in while registering, so only this row's inflation
		// triggers its onViewChanged; the previous notifier is restored afterwards.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
				.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		mDataSource = MapObjectDataSource_.getInstance_(getContext());
		mUserTimeZone = UserTimeZone_.getInstance_(getContext());
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	public <T extends View> T internalFindViewById(int id) {
		return (T) findViewById(id);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		mTextView = (TextView) hasViews.internalFindViewById(R.id.textView);
		mCheckBox = (CheckBox) hasViews.internalFindViewById(R.id.checkBox);
		mToggleButton = (ToggleButton) hasViews
				.internalFindViewById(R.id.toggleButton1);
		mType = (View) hasViews.internalFindViewById(R.id.type);
		// A view missing from the layout stays null and gets no click handler.
		if (mToggleButton != null) {
			mToggleButton.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					onToggleButtonClick(view);
				}
			});
		}
		if (mCheckBox != null) {
			mCheckBox.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					onCheckBoxClick(view);
				}
			});
		}
	}

	@Override
	void notifyDataSetChanged() {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				GroupListItem_.super.notifyDataSetChanged();
			}
		}, 0L);
	}

	@Override
	void setGroupObjects(final ObjectGroup pGroup, final List<MapObject> pObjects) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				GroupListItem_.super.setGroupObjects(pGroup, pObjects);
			}
		}, 0L);
	}

	@Override
	void removeFromSelectedObjects(final ObjectGroup pGroup) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				GroupListItem_.super.removeFromSelectedObjects(pGroup);
			}
		}, 0L);
	}

	@Override
	void addToSelectedObjects(final ObjectGroup pGroup) {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
			@SuppressWarnings("finally")
			public void execute() {
				try {
					GroupListItem_.super.addToSelectedObjects(pGroup);
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler()
							.uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

}
