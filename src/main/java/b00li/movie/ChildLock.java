/*
 * Holds an optional child-lock password in the private ChildLock preferences file, where an empty
 * string means no lock. A successful validatePassword with remember set starts a grace period,
 * during which getShowChildLock reports that the lock need not be shown.
 */
package b00li.movie;

import android.content.Context;
import android.content.SharedPreferences;

public class ChildLock {
    private SharedPreferences _prop;
    private String _pwd;
    private long _lastTime = 0L;
    private int _secondsNoShow;
    private Context _ctx;

    public void setPassword(String password) {
        if(password == null) {
            password = "";
        }

        SharedPreferences.Editor editor = this._prop.edit();
        editor.putString("password", password);
        editor.commit();
        this._pwd = password;
    }

    public String getPassword() {
        return this._pwd;
    }

    public boolean validatePassword(String password, boolean remember) {
        if(password == null) {
            password = "";
        }

        if(this._pwd.equals(password)) {
            // An empty password never starts the grace period, even when it matches an empty
            // stored one.
            if(remember && !password.equals("")) {
                this._lastTime = System.nanoTime();
            }

            return true;
        } else {
            return false;
        }
    }

    public boolean getShowChildLock() {
        if(this._pwd.length() == 0) {
            return false;
        } else if(this._lastTime != 0L && this._secondsNoShow != 0) {
            int elapsedSeconds = (int)((System.nanoTime() - this._lastTime) / 1000000000L);
            // With 1800 seconds allowed, a validation 600 seconds ago gives 600 > 1800, which is
            // false, so the lock stays hidden; a negative elapsed time shows it.
            return elapsedSeconds < 0?true:elapsedSeconds > this._secondsNoShow;
        } else {
            return true;
        }
    }

    public boolean hasPassword() {
        return this._pwd.length() != 0;
    }

    public ChildLock(Context context, int secondsNoShow) {
        this._ctx = context;
        this._prop = context.getSharedPreferences("ChildLock", Context.MODE_PRIVATE);
        this._pwd = this._prop.getString("password", "");
        this._secondsNoShow = secondsNoShow < 0?1800:secondsNoShow;
    }
}
