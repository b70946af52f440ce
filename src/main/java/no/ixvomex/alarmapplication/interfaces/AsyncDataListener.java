/*
 * A callback that takes one loaded value of type T.
 */
package no.ixvomex.alarmapplication.interfaces;

/**
 * Receives the result of a background load on the UI thread. The data may be null when the load
 * failed.
 */
public interface AsyncDataListener<T> {
    void processData(T data);
}
