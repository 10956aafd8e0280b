package b00li.tv;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Pending changes, one per key, in the order the keys were first changed. A later change of a key
 * overwrites the earlier one in place (ChangedData.assign), so the last change wins.
 */
public class ChangedDataSet<K, T> implements Iterable<ChangedData<K, T>> {
    private LinkedHashMap<K, ChangedData<K, T>> _changes = new LinkedHashMap<>();

    public void put(ChangedData<K, T> changed) {
        ChangedData<K, T> existing = _changes.get(changed.getKey());
        if (existing == null) {
            _changes.put(changed.getKey(), changed);
        } else {
            existing.assign(changed);
        }
    }

    public boolean isEmpty() {
        return _changes.isEmpty();
    }

    public void clear() {
        _changes.clear();
    }

    @Override
    public Iterator<ChangedData<K, T>> iterator() {
        return _changes.values().iterator();
    }
}
