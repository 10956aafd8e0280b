package b00li.listener;

import java.util.ArrayList;

public class ListenerHelper1<T> extends ListenerHelperBase<IListener1<T>> {
    /** Calls every listener in id order, over a copy, so a listener may remove itself while it is called. */
    public void call(T arg) {
        for (IListener1<T> listener : new ArrayList<>(_listeners.values())) {
            listener.onListen(arg);
        }
    }
}
