/*
 * Declares a GCM broadcast receiver that adds nothing to Google's GcmReceiver and inherits all of
 * its behaviour.
 */
package com.ixravio.iris.notifications;

import com.google.android.gms.gcm.GcmReceiver;

public class IrisGCMReceiver extends GcmReceiver {

}
