/*
 * One-argument callback; ListenerHelper1.call hands each listener the same argument.
 */
package b00li.listener;

public interface IListener1<T> {
    void onListen(T arg);
}
