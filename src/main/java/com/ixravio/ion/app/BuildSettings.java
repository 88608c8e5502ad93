package com.ixravio.ion.app;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Class for obtaining data from the buildsettings.json asset file
 */
public class BuildSettings {

    private static final String TAG = BuildSettings.class.getSimpleName();

    private Map<String, String> config;

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("DM_DEFAULT_ENCODING")
    public BuildSettings(Context context) {

        Gson gson = new Gson();
        // The stream, and with it the reader, is closed on success and when parsing fails.
        try (InputStream stream = context.getAssets().open("buildsettings.json")) {
            if (stream != null) {
                // The file maps package names to flat key/value objects. Only the block for this
                // package is kept, and entries for other packages are ignored.
                Map<String, Map<String, String>> map = gson.fromJson(new InputStreamReader(stream), HashMap.class);
                config = map.get(context.getPackageName());
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "buildsettings.json was not found", e);
        } catch (IOException e) {
            Log.e(TAG, "buildsettings.json was not found", e);
        }

        // If we are not in the config file force set to empty
        if(config == null) {
            // Immutable and empty, so getBaseUrl and getValue return null for every key instead of
            // throwing.
            config = Collections.emptyMap();
        }
    }

    public String getBaseUrl() {
        return config.get("baseUrl");
    }

    public String getValue(final String key) {
        return config.get(key);
    }

}
