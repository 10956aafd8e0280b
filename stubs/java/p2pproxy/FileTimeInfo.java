/*
 * Stand-in for the outside native P2P streaming engine (p2pproxy), not part of the app: the time-shift window of a
 * play item, as the engine hands it over Binder.
 */
package p2pproxy;

import android.os.Parcel;
import android.os.Parcelable;

public class FileTimeInfo implements Parcelable {
    /** Start and end of the window, epoch milliseconds. */
    public double oldestTimeCode;
    public double latestTimeCode;

    public FileTimeInfo(double oldestTimeCode, double latestTimeCode) {
        this.oldestTimeCode = oldestTimeCode;
        this.latestTimeCode = latestTimeCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(oldestTimeCode);
        dest.writeDouble(latestTimeCode);
    }

    public static final Parcelable.Creator<FileTimeInfo> CREATOR = new Parcelable.Creator<FileTimeInfo>() {
        @Override
        public FileTimeInfo createFromParcel(Parcel in) {
            double oldest = in.readDouble();
            return new FileTimeInfo(oldest, in.readDouble());
        }

        @Override
        public FileTimeInfo[] newArray(int size) {
            return new FileTimeInfo[size];
        }
    };
}
