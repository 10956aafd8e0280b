package welbetor;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * HTTP header lines, in order, as name/value pairs: the request headers of a ranged read and the response headers
 * given back with its status. A name may repeat.
 */
public class Headers implements Parcelable {
    private List<String> _names = new ArrayList<>();
    private List<String> _values = new ArrayList<>();

    public Headers() {
    }

    public void add(String name, String value) {
        _names.add(name);
        _values.add(value);
    }

    public int size() {
        return _names.size();
    }

    public String name(int i) {
        return _names.get(i);
    }

    public String value(int i) {
        return _values.get(i);
    }

    /**
     * The first value of a header, the name compared without case, or null.
     */
    public String get(String name) {
        for (int i = 0; i < _names.size(); i++) {
            if (_names.get(i).equalsIgnoreCase(name))
                return _values.get(i);
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(_names);
        dest.writeStringList(_values);
    }

    public static final Creator<Headers> CREATOR = new Creator<Headers>() {
        @Override
        public Headers createFromParcel(Parcel in) {
            Headers h = new Headers();
            in.readStringList(h._names);
            in.readStringList(h._values);
            return h;
        }

        @Override
        public Headers[] newArray(int size) {
            return new Headers[size];
        }
    };
}
