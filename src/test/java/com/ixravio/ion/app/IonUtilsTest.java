/*
 * Checks small app helpers under Robolectric against the application context: per-package build
 * settings, the lenient Boolean reader for Gson, the manifest's label and version numbers,
 * dip-to-pixel conversion and process-name detection. Each test builds its subject from the shared
 * context. Only the last test changes shared state, by giving the shadowed ActivityManager a
 * process list.
 */
package com.ixravio.ion.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Process;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixravio.ion.gson.MultiFormatBooleanDeserializer;
import com.ixravio.ion.reporting.ProcessUtil;
import com.ixravio.ion.util.DisplayUtils;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class IonUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void buildSettingsReadThisPackagesBlockOrNothing() {
        // The base URL is read from the settings block of the running package, and this context's
        // package has one.
        assertEquals("https://portal.example/", new BuildSettings(context).getBaseUrl());

        // The wrapper reports a different package name and delegates everything else.
        // BuildSettings then finds no block for that package and returns null for any key, rather
        // than falling back to this package's values.
        Context other = new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return "com.example.other";
            }
        };
        assertNull(new BuildSettings(other).getValue("baseUrl"));
    }

    @Test
    public void booleansAreReadFromNumbersStringsAndLiterals() {
        // The adapter is registered for the boxed Boolean type, so every fromJson call with
        // Boolean.class below goes through it. The number 1, the string "1" and the literal true
        // read as true; 0, "0" and false read as false.
        Gson gson = new GsonBuilder().registerTypeAdapter(Boolean.class, new MultiFormatBooleanDeserializer()).create();
        assertTrue(gson.fromJson("1", Boolean.class));
        assertFalse(gson.fromJson("0", Boolean.class));
        assertTrue(gson.fromJson("\"1\"", Boolean.class));
        assertFalse(gson.fromJson("\"0\"", Boolean.class));
        assertTrue(gson.fromJson("true", Boolean.class));
        assertFalse(gson.fromJson("false", Boolean.class));
    }

    @Test
    public void appUtilsGiveTheManifestsLabelAndVersion() {
        assertEquals("My Care", AppUtils.getAppName(context));
        assertEquals("2.0.1", AppUtils.getAppVersionString(context));
        assertEquals(190002001, AppUtils.getVersionCode(context));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void pixelsFromDipRoundUp() {
        // The hdpi qualifier gives a density of 1.5, so 3 dip is 4.5 pixels, and the expected
        // result is 5.
        assertEquals(5, DisplayUtils.pixelsFromDip(3, context));
    }

    @Test
    public void processNameTellsARemoteProcess() {
        // The ActivityManager shadow lists a single process that carries this process's pid and a
        // name ending in ":remote". ProcessUtil matches it by pid, returns that name and reports
        // the process as remote.
        ActivityManager.RunningAppProcessInfo remote = new ActivityManager.RunningAppProcessInfo("com.ixravio.iris:remote", Process.myPid(), null);
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setProcesses(Collections.singletonList(remote));
        assertEquals("com.ixravio.iris:remote", ProcessUtil.getProcessName(context));
        assertTrue(ProcessUtil.isRemote(context));

        // With no process listed, the current pid has no match, and isRemote must answer false
        // rather than throw.
        shadowOf(activityManager).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        assertFalse(ProcessUtil.isRemote(context));
    }
}
