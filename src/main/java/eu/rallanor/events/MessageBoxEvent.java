package eu.rallanor.events;

/**
 * A message box pushed by the server: title, text and the name of its icon.
 */
public class MessageBoxEvent {
    private final String mTitle;
    private final String mMessage;
    private final String mIcon;

    public MessageBoxEvent(String title, String message, String icon) {
        mTitle = title;
        mMessage = message;
        mIcon = icon;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getIcon() {
        return mIcon;
    }

}
