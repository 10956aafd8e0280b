/*
 * Wraps a named private SharedPreferences file as a typed store for booleans, numbers and strings,
 * falling back to per-key defaults registered in memory. Each put reads the current value first
 * and writes with a synchronous commit. Only when the value differs does it call the update
 * listeners with the key. Numbers are persisted as the string form of a double, not as a native
 * preference type.
 */
package b00li.settings;

import android.content.Context;
import android.content.SharedPreferences;

import b00li.listener.IListener1;
import b00li.listener.ListenerHelper1;

import java.util.HashMap;
import java.util.Map;

public class AppSettings {
    private SharedPreferences _settings;
    private ListenerHelper1<String> _updateListeners = new ListenerHelper1();
    /**
     * Defaults by key; registering the same key again replaces the earlier value, whatever its
     * type.
     */
    private Map<String, Object> _defaultValues = new HashMap();

    public AppSettings(Context context, String name) {
        this._settings = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void registerDefaultValue(String key, int value) {
        this._defaultValues.put(key, Integer.valueOf(value));
    }

    public void registerDefaultValue(String key, double value) {
        this._defaultValues.put(key, Double.valueOf(value));
    }

    public void registerDefaultValue(String key, String value) {
        this._defaultValues.put(key, value);
    }

    public void registerDefaultValue(String key, boolean value) {
        this._defaultValues.put(key, Boolean.valueOf(value));
    }

    public boolean getDefaultValueBoolean(String key) {
        Object value = this._defaultValues.get(key);
        return value == null?false:(value instanceof Boolean?((Boolean)value).booleanValue():false);
    }

    public double getDefaultValueNumber(String key) {
        Object value = this._defaultValues.get(key);
        // Integer and Double defaults both come back as doubles, so registering 5 yields 5.0; any
        // other type or an unknown key yields 0.
        return value == null?0.0D:(value instanceof Integer?(double)((Integer)value).intValue():(value instanceof Double?((Double)value).doubleValue():0.0D));
    }

    public String getDefaultValueString(String key) {
        Object value = this._defaultValues.get(key);
        // A non-string default is converted with toString, so a registered Boolean true reads as
        // the string true.
        return value == null?"":(value instanceof String?(String)value:value.toString());
    }

    public void putBoolean(String key, boolean value) {
        boolean changed = this.getBoolean(key) != value;
        this._settings.edit().putBoolean(formatQulifiedName(key), value).commit();
        if(changed) {
            this._updateListeners.call(key);
        }

    }

    public void putNumber(String key, double value) {
        // Compares against the value as it reads before this write, defaults included, so storing
        // a number equal to the registered default raises no update.
        boolean changed = this.getNumber(key) != value;
        this._settings.edit().putString(formatQulifiedName(key), Double.toString(value)).commit();
        if(changed) {
            this._updateListeners.call(key);
        }

    }

    public void putString(String key, String value) {
        if(value == null) {
            value = "";
        }

        boolean unchanged = this.getString(key).equals(value);
        this._settings.edit().putString(formatQulifiedName(key), value).commit();
        if(!unchanged) {
            this._updateListeners.call(key);
        }

    }

    public boolean getBoolean(String key) {
        boolean defaultValue = this.getDefaultValueBoolean(key);
        String qualifiedName = formatQulifiedName(key);
        return !this._settings.contains(qualifiedName)?defaultValue:this._settings.getBoolean(qualifiedName, defaultValue);
    }

    public double getNumber(String key) {
        double value = this.getDefaultValueNumber(key);
        String qualifiedName = formatQulifiedName(key);
        if(this._settings.contains(qualifiedName)) {
            String stored = this._settings.getString(qualifiedName, "0");

            try {
                // A stored value that fails to parse, such as abc, or that parses to NaN, reads as
                // the registered default.
                value = Double.parseDouble(stored);
                if(Double.isNaN(value)) {
                    value = this.getDefaultValueNumber(key);
                }
            } catch (Throwable e) {
                // unparsable value: keep the default
            }
        }

        return value;
    }

    public String getString(String key) {
        String value = this.getDefaultValueString(key);
        value = this._settings.getString(formatQulifiedName(key), value);
        return value == null?"":value;
    }

    public int addUpdateListener(IListener1<String> listener) {
        return this._updateListeners.addHandler(listener);
    }

    public boolean removeUpdateListener(int handlerId) {
        return this._updateListeners.removeHandler(handlerId);
    }

    public void destroy() {
        // Passes -1, which ListenerHelperBase's removeHandler treats as clearing every handler.
        this._updateListeners.removeHandler(-1);
    }

    /**
     * Returns the key unchanged, so stored preference names equal the keys callers pass.
     */
    private static String formatQulifiedName(String name) {
        return name;
    }
}
