package welbetor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One HTTP byte range, both ends inclusive; an end of -1 means to the end of the file.
 */
public class Range implements Parcelable {
    public long start;
    public long end;

    public Range(long start, long end) {
        this.start = start;
        this.end = end;
    }

    /**
     * The range as it goes into a "Range: bytes=" header, e.g. "0-99" or "100-".
     */
    @Override
    public String toString() {
        return end < 0 ? start + "-" : start + "-" + end;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(start);
        dest.writeLong(end);
    }

    public static final Creator<Range> CREATOR = new Creator<Range>() {
        @Override
        public Range createFromParcel(Parcel in) {
            long s = in.readLong();
            return new Range(s, in.readLong());
        }

        @Override
        public Range[] newArray(int size) {
            return new Range[size];
        }
    };
}
