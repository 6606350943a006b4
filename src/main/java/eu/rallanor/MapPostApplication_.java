package eu.rallanor;

public final class MapPostApplication_ extends MapPostApplication {

    private static MapPostApplication INSTANCE_;

    /**
     * Null until the system has created the application and run onCreate.
     */
    public static MapPostApplication getInstance() {
        return INSTANCE_;
    }

    /**
     * Visible for testing purposes
     */
    public static void setForTesting(MapPostApplication application) {
        INSTANCE_ = application;
    }

    @Override
    public void onCreate() {
        // The instance is published before injection, so beans built during init can already
        // reach it.
        INSTANCE_ = this;
        init_();
        super.onCreate();
    }

    private void init_() {
        mPrefs = new MapPostPref_(this);
        init();
    }

}
