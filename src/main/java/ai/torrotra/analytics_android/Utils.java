package ai.torrotra.analytics_android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.UUID;

import static ai.torrotra.analytics_android.Constants.UUID_PREF_NAME;

/**
 * Helpers for the app's meta-data and the visitor UUID kept in the preferences.
 */
final class Utils {
    private Utils() {
    }

    /**
     * @return the application meta-data string for the key, or null if it is not set
     */
    static String getMetadataString(Context context, String key) {
        // A package name that cannot be found gives null, the same as a missing key.
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // An app that declares no meta-data at all has a null bundle, so this gives null too.
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * @param fromPrefs true to return the stored UUID, false to make a new one
     * @return the stored UUID or, when none is stored or fromPrefs is false, a new stored one
     */
    static String getUUID(SharedPreferences prefs, boolean fromPrefs) {
        // With fromPrefs false, any stored UUID is ignored and then overwritten by the new one.
        String uuid = fromPrefs ? prefs.getString(UUID_PREF_NAME, null) : null;
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            updateUUID(prefs, uuid);
        }
        return uuid;
    }

    static void updateUUID(SharedPreferences prefs, String uuid) {
        // apply writes to disk in the background, but later reads from these prefs see the value
        // at once.
        prefs.edit().putString(UUID_PREF_NAME, uuid).apply();
    }
}
