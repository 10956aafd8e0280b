/*
 * Records one change to a keyed item: its kind (new, update or delete, codes 0 to 2) and the data.
 * Equality, hash code and ordering all use the key alone, so sorted or hashed collections keep one
 * record per key, and assign can overwrite a record in place.
 */
package b00li.tv;

public class ChangedData<K, T> implements Comparable<ChangedData> {
    private K key;
    private int changedType;
    private T data;
    public static final int changedTypeNew = 0;
    public static final int changedTypeUpdate = 1;
    public static final int changedTypeDelete = 2;

    public K getKey() {
        return this.key;
    }

    public int getChangedType() {
        return this.changedType;
    }

    public T getData() {
        return this.data;
    }

    public int hashCode() {
        return this.key.hashCode();
    }

    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(!(o instanceof ChangedData)) {
            return false;
        } else {
            ChangedData other = (ChangedData)o;
            return this.key.equals(other.key);
        }
    }

    public ChangedData(K key, int changedType, T data) {
        this.key = key;
        this.changedType = changedType;
        this.data = data;
    }

    public ChangedData<K, T> assign(ChangedData<K, T> other) {
        this.key = other.key;
        this.changedType = other.changedType;
        this.data = other.data;
        return this;
    }

    public int compareTo(ChangedData other) {
        // The key must implement Comparable; otherwise this cast throws ClassCastException.
        return ((Comparable)this.key).compareTo(other.key);
    }
}
