/*
 * Singleton that forwards each call to the default greenrobot EventBus, giving code an injectable
 * bean in place of the static bus.
 */
package eu.rallanor.utils;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class EventBusProxy {

    /**
     * Returns null when no sticky event of that type has been posted.
     */
    public <T> T getStickyEvent(Class<T> eventType) {
        return EventBus.getDefault().getStickyEvent(eventType);
    }

    public void post(Object event) {
        EventBus.getDefault().post(event);
    }

    public void postSticky(Object event) {
        EventBus.getDefault().postSticky(event);
    }

    public void register(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    public void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    /**
     * Removes the event only if it equals the current sticky event of its type.
     */
    public void removeStickyEvent(Object event) {
        EventBus.getDefault().removeStickyEvent(event);
    }
}
