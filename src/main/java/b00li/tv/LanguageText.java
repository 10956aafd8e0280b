/*
 * Holds one piece of text in several languages, keyed by language, with "default" as the fallback
 * key. The language used by text() is one static setting shared by every instance, so
 * setCurrentLanguage changes what all instances return. Lookups fall back from the requested
 * language to the default text and then to "".
 */
package b00li.tv;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageText {
    static String _currentLanguage = "";

    HashMap<String, String> _texts;

    public static String getCurrentLanguage() {
        return _currentLanguage;
    }

    public static void setCurrentLanguage(String lang) {
        _currentLanguage = lang;
    }

    public LanguageText() {
        _texts = new HashMap<>();
    }

    /**
     * A JSONObject supplies one entry per language key, and non-string values are skipped. Any
     * other non-null object is stored as the default text through toString(). A null leaves the
     * instance empty.
     */
    public LanguageText(Object texts) {
        _texts = new HashMap<>();
        if (texts instanceof JSONObject) {
            JSONObject jo = (JSONObject) texts;
            Iterator lang_it = jo.keys();
            while (lang_it.hasNext()) {
                String lang = (String) lang_it.next();
                Object value;
                try {
                    value = jo.get(lang);
                } catch (JSONException e) {
                    continue;
                }
                if (value instanceof String) {
                    _texts.put(lang, (String) value);
                }
            }
        } else  if (texts != null) {
            _texts.put("default", texts.toString());
        }
    }

    public String text() {
        return text(_currentLanguage, false);
    }

    /**
     * With onlyFound set, a missing language gives "" instead of the default text.
     */
    public String text(String lang, boolean onlyFound) {
        String ret = _texts.get(lang);
        if (ret == null) {
            if (onlyFound) {
                ret = "";
            } else {
                ret = defaultText();
            }
        }
        return ret;
    }

    public String defaultText() {
        String ret = _texts.get("default");
        if (ret == null) {
            ret = "";
        }
        return ret;
    }

    @Override
    public String toString() {
        return defaultText();
    }
}
