package b00li.tv;

import b00li.settings.AppSettings;

/**
 * The child-lock password, kept in the app settings, and whether this session has been unlocked.
 * With no password set the lock is never required. A correct password unlocks until
 * clearValidateSession, or until a new password is saved.
 */
public class ChildLock {
    static final String PASSWORD_KEY = "childlock.password";

    private AppSettings _settings;
    private boolean _validated;

    public ChildLock(AppSettings settings) {
        _settings = settings;
    }

    public boolean requireChildLock() {
        return !_settings.getString(PASSWORD_KEY).isEmpty() && !_validated;
    }

    public boolean validateChildLock(String password) {
        if (password == null) {
            password = "";
        }

        if (_settings.getString(PASSWORD_KEY).equals(password)) {
            _validated = true;
            return true;
        }
        return false;
    }

    /**
     * An empty password clears the lock.
     */
    public void saveChildLockPassword(String password) {
        _settings.putString(PASSWORD_KEY, password);
        _validated = false;
    }

    public void clearValidateSession() {
        _validated = false;
    }

    public void destroy() {
        _validated = false;
    }
}
