/*
 * Wraps a private SharedPreferences file named SPSecure. Editor encrypts every value as a string
 * with the key from R.string.key, and the getters decrypt it and parse it back. Ints and booleans
 * are stored in their text form, so one round trip serves all three types.
 */
package mn.gmobile.gdealer.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLDecoder;

import mn.gmobile.gdealer.R;

/**
 * Shared preferences whose values are stored encrypted with the app's key; a value that cannot be
 * read back gives the default.
 */
public class SPSecure {

    private final SharedPreferences preferences;
    private final Encryption encryption = new Encryption();
    private final String key;

    public SPSecure(Context context) {
        preferences = context.getSharedPreferences("SPSecure", Context.MODE_PRIVATE);
        key = context.getString(R.string.key);
    }

    /**
     * Any exception while decrypting the stored value, such as for a value Editor did not write,
     * becomes null, which each getter turns into its default.
     */
    private String get(String name) {
        try {
            return encryption.Decrypt(key, preferences.getString(name, null));
        } catch (Exception e) {
            return null;
        }
    }

    public String getString(String name, String defValue) {
        String value = get(name);
        return value == null ? defValue : value;
    }

    public int getInt(String name, int defValue) {
        String value = get(name);
        // putInt stores String.valueOf, so 42 comes back as "42" and parses; a value written with
        // putString under the same name has to be numeric or parseInt throws.
        return value == null ? defValue : Integer.parseInt(value);
    }

    public boolean getBoolean(String name, boolean defValue) {
        String value = get(name);
        // parseBoolean gives false for any text other than "true", in any case.
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    public Editor edit() {
        return new Editor();
    }

    public class Editor {

        /**
         * Each Editor opens its own underlying editor, and nothing is written until commit.
         */
        private final SharedPreferences.Editor editor = preferences.edit();

        public Editor putString(String name, String value) {
            try {
                // URLDecoder removes the URL layer that Encrypt adds, leaving plain Base64 that
                // Decrypt accepts; if encryption fails the name is removed, so a later read gives
                // the default rather than an older value.
                editor.putString(name, URLDecoder.decode(encryption.Encrypt(key, value), "UTF-8"));
            } catch (Exception e) {
                editor.remove(name);
            }
            return this;
        }

        public Editor putInt(String name, int value) {
            return putString(name, String.valueOf(value));
        }

        public Editor putBoolean(String name, boolean value) {
            return putString(name, String.valueOf(value));
        }

        public boolean commit() {
            return editor.commit();
        }
    }
}
