// Stand-in for HockeyApp's crash reporting (a crash-report service, not available here): reports
// nothing.
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {
    public static void register(Context context, String appIdentifier) {
    }
}
