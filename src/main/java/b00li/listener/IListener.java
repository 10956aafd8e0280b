/*
 * Callback with no arguments, as ListenerHelper.call invokes it.
 */
package b00li.listener;

public interface IListener {
    void onListen();
}
