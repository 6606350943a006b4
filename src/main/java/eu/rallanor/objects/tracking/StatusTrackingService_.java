package eu.rallanor.objects.tracking;

import android.content.Context;

import eu.rallanor.groups.GroupDataSource_;
import eu.rallanor.managers.StatusGroupManager_;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.objects.MapObjectDataSource_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.task.TaskUtils_;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class StatusTrackingService_ extends StatusTrackingService {

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    private void init_() {
        mUserManager = UserManager_.getInstance_(this);
        mUtils = TaskUtils_.getInstance_(this);
        mGroupDataSource = GroupDataSource_.getInstance_(this);
        mMapObjectDataSource = MapObjectDataSource_.getInstance_(this);
        mTaskDataSource = TaskDataSource_.getInstance_(this);
        mStatusGroupManager = StatusGroupManager_.getInstance_(this);
    }

    @Override
    public void onCreate() {
        // Beans must be set before the superclass onCreate runs.
        init_();
        super.onCreate();
    }

    public static class IntentBuilder_
            extends ServiceIntentBuilder<IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, StatusTrackingService_.class);
        }
    }
}
