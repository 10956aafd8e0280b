/*
 * Two-argument callback, each argument's type given as a type parameter.
 */
package b00li.listener;

public interface IListener2<A, B> {
    void onListen(A a, B b);
}
