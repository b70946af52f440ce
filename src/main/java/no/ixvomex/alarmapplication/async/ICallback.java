/*
 * Generic one-method callback that hands a result of type T to its receiver.
 */
package no.ixvomex.alarmapplication.async;

public interface ICallback<T> {
    public void Complete(T result);
}
