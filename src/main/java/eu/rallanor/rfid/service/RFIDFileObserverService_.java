package eu.rallanor.rfid.service;

import android.content.Context;

import eu.rallanor.MapPostApplication_;
import eu.rallanor.attributes.TableManager_;
import eu.rallanor.data.UserTimeZone_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.user.settings.UserSettingsManager_;
import eu.rallanor.utils.EventBusProxy_;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class RFIDFileObserverService_ extends RFIDFileObserverService {

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    private void init_() {
        mApplication = MapPostApplication_.getInstance();
        mEventBus = EventBusProxy_.getInstance_(this);
        mTaskDataSource = TaskDataSource_.getInstance_(this);
        mTableManager = TableManager_.getInstance_(this);
        mUserSettingsManager = UserSettingsManager_.getInstance_(this);
        mUserTimeZone = UserTimeZone_.getInstance_(this);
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
            super(context, RFIDFileObserverService_.class);
        }
    }
}
