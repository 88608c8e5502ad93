/*
 * Looks up the current process name by matching this process's pid in the activity manager's
 * running-process list, then reports whether that name marks a secondary process.
 */
package com.ixravio.ion.reporting;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class ProcessUtil {

    private static final String TAG = ProcessUtil.class.getSimpleName();

    public static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

        // Fallback when the list is null or holds no entry for this pid.
        String myProcessName = context.getPackageName();
        if (procInfos != null) {
            for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
                if (pid == procInfo.pid) {
                    myProcessName = procInfo.processName;
                    break;
                }
            }
        }

        Log.i(TAG, "getProcessName found " + myProcessName);
        return myProcessName;
    }

    public static boolean isRemote(Context context) {
        String processName = getProcessName(context);
        // True for names such as "com.example:sync"; the package-name fallback has no colon, so it
        // yields false.
        return processName != null && processName.contains(":");
    }
}
