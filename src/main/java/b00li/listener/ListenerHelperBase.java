/*
 * Keeps listeners in a TreeMap under integer handler ids: addHandler stores a listener and returns
 * its id, and removeHandler drops one id or, given -1, all of them.
 */
package b00li.listener;

import java.util.Map;
import java.util.TreeMap;

public class ListenerHelperBase<T> {
    protected Map<Integer, T> _listeners;
    private int _nextHandlerId;

    public int addHandler(T listener) {
        int handlerId = this._nextHandlerId;
        // Ids grow from 0 and skip ids still in use, so after adding ids 0, 1 and 2 and removing
        // 1, the next id is 3.
        this._listeners.put(handlerId, listener);

        // -1 is reserved for "remove all", so it is never handed out
        for(this._nextHandlerId = handlerId + 1; this._nextHandlerId == -1 || this._listeners.containsKey(this._nextHandlerId); ++this._nextHandlerId) {
            ;
        }

        return handlerId;
    }

    public boolean removeHandler(int handlerId) {
        if(handlerId == -1) {
            this._listeners.clear();
            return true;
        } else {
            T removed = this._listeners.remove(handlerId);
            return removed != null;
        }
    }

    public ListenerHelperBase() {
        this._listeners = new TreeMap();
        this._nextHandlerId = 0;
    }
}
