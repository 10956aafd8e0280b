package b00li.tv;

/**
 * The result of an operation in this package: Error() means no error, Error(code, msg) an error,
 * whatever the code. NHttpAPI reports an empty code when a reply carries none, and that is still an
 * error.
 */
public class Error {
    private final boolean _ok;
    private final String _code;
    private final String _msg;

    public Error() {
        _ok = true;
        _code = "";
        _msg = "";
    }

    public Error(String code, String msg) {
        _ok = false;
        _code = code == null ? "" : code;
        _msg = msg == null ? "" : msg;
    }

    public boolean ok() {
        return _ok;
    }

    public boolean has() {
        return !_ok;
    }

    public String getCode() {
        return _code;
    }

    public String getMessage() {
        return _msg;
    }

    @Override
    public String toString() {
        return _ok ? "OK" : _code + ": " + _msg;
    }
}
