package b00li.listener;

import java.util.ArrayList;

public class ListenerHelper extends ListenerHelperBase<IListener> {
    /** Calls every listener in id order, over a copy, so a listener may remove itself while it is called. */
    public void call() {
        for (IListener listener : new ArrayList<>(_listeners.values())) {
            listener.onListen();
        }
    }
}
