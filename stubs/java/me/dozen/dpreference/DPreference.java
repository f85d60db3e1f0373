// Stand-in for the DPreference library: a small working replacement that keeps the values in the
// app's SharedPreferences file of the given name.
package me.dozen.dpreference;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class DPreference {
    private final SharedPreferences preferences;

    public DPreference(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getPrefString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void setPrefString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public Set<String> getPrefStringSet(String key, Set<String> defaultValue) {
        return preferences.getStringSet(key, defaultValue);
    }

    public void setPrefStringSet(String key, Set<String> value) {
        preferences.edit().putStringSet(key, value).apply();
    }
}
