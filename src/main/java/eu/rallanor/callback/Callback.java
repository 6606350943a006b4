package eu.rallanor.callback;

/**
 * Receives the value of an operation that finishes later (may be null).
 */
public interface Callback<T> {

    void onCallback(T value);

}
