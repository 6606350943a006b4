/*
 * Holds the collaborators an RFIDProcessor needs and fills them through a fluent builder.
 * builder() starts an empty settings object, and each builder method sets one field and returns
 * the builder for chaining. build() hands out that same object, and the processor copies all its
 * fields in its own constructor.
 */
package eu.rallanor.rfid;

import eu.rallanor.attributes.TableManager;
import eu.rallanor.dao.RFIDDataDao;
import eu.rallanor.dao.RFIDTaskIndexDao;
import eu.rallanor.data.UserTimeZone;
import eu.rallanor.rfid.parsers.RFIDParser;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.user.settings.UserSettingsManager;
import eu.rallanor.utils.EventBusProxy;

public class RFIDProcessorSettings {
    private RFIDParser mParser;
    private EventBusProxy mEventBus;
    private RFIDDataDao mRFIDDataDao;
    private RFIDTaskIndexDao mRFIDTaskIndexDao;
    private TaskDataSource mTaskDataSource;
    private UserSettingsManager mUserSettingsManager;
    private TableManager mTableManager;
    private UserTimeZone mUserTimeZone;

    public RFIDParser getParser() {
        return mParser;
    }

    public EventBusProxy getEventBus() {
        return mEventBus;
    }

    public RFIDDataDao getRFIDDataDao() {
        return mRFIDDataDao;
    }

    public RFIDTaskIndexDao getRFIDTaskIndexDao() {
        return mRFIDTaskIndexDao;
    }

    public TaskDataSource getTaskDataSource() {
        return mTaskDataSource;
    }

    public UserSettingsManager getUserSettingsManager() {
        return mUserSettingsManager;
    }

    public TableManager getTableManager() {
        return mTableManager;
    }

    public UserTimeZone getUserTimeZone() {
        return mUserTimeZone;
    }

    /**
     * Each call returns a new builder with its own new settings object, so separate builders never
     * share state.
     */
    public static RfidProcessorSettingsBuilder builder() {
        return new RfidProcessorSettingsBuilder();
    }

    /**
     * build returns the very instance the builder keeps writing to, so calls made after build
     * still change the returned settings. Fields never set stay null, and nothing here checks for
     * them.
     */
    public static class RfidProcessorSettingsBuilder {
        private RFIDProcessorSettings mSettings;

        /**
         * Private, so a builder can only be obtained through builder().
         */
        private RfidProcessorSettingsBuilder() {
            this.mSettings = new RFIDProcessorSettings();
        }

        public RfidProcessorSettingsBuilder parser(RFIDParser parser) {
            mSettings.mParser = parser;
            return this;
        }

        public RfidProcessorSettingsBuilder eventBus(EventBusProxy eventBus) {
            mSettings.mEventBus = eventBus;
            return this;
        }

        public RfidProcessorSettingsBuilder rfidDataDao(RFIDDataDao rfidDataDao) {
            mSettings.mRFIDDataDao = rfidDataDao;
            return this;
        }

        public RfidProcessorSettingsBuilder rfidTaskIndexDao(RFIDTaskIndexDao rfidTaskIndexDao) {
            mSettings.mRFIDTaskIndexDao = rfidTaskIndexDao;
            return this;
        }

        public RfidProcessorSettingsBuilder taskDataSource(TaskDataSource taskDataSource) {
            mSettings.mTaskDataSource = taskDataSource;
            return this;
        }

        public RfidProcessorSettingsBuilder userSettingManager(UserSettingsManager userSettingsManager) {
            mSettings.mUserSettingsManager = userSettingsManager;
            return this;
        }

        public RfidProcessorSettingsBuilder tableManager(TableManager tableManager) {
            mSettings.mTableManager = tableManager;
            return this;
        }

        public RfidProcessorSettingsBuilder userTimeZone(UserTimeZone userTimeZone) {
            mSettings.mUserTimeZone = userTimeZone;
            return this;
        }

        /**
         * Returns the same instance on every call rather than a copy.
         */
        public RFIDProcessorSettings build() {
            return mSettings;
        }
    }
}
