package b00li.listener;

import java.util.ArrayList;

public class ListenerHelper4<A, B, C, D> extends ListenerHelperBase<IListener4<A, B, C, D>> {
    /** Calls every listener in id order, over a copy, so a listener may remove itself while it is called. */
    public void call(A a, B b, C c, D d) {
        for (IListener4<A, B, C, D> listener : new ArrayList<>(_listeners.values())) {
            listener.onListen(a, b, c, d);
        }
    }
}
