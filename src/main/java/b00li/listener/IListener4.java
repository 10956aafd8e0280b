/*
 * Four-argument callback, called in id order by ListenerHelper4.call.
 */
package b00li.listener;

public interface IListener4<A, B, C, D> {
    void onListen(A a, B b, C c, D d);
}
