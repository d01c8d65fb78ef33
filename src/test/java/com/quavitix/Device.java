package com.quavitix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;
import android.widget.TextView;
import java.lang.reflect.Method;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** What a phone supplies and Robolectric does not: an android_id and the granted microphone. */
final class Device {
    static final String ANDROID_ID = "3f2a9c41d07be856";

    static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    static ActivityController<yipl> start() {
        prepare();
        return Robolectric.buildActivity(yipl.class).setup();
    }

    /** The stand-in engine's report, as the status timer reads it. */
    static String engine(yipl activity) throws Exception {
        Method anzeige = yipl.class.getDeclaredMethod("Anzeige");
        anzeige.setAccessible(true);
        return (String) anzeige.invoke(activity);
    }

    static String status(yipl activity) {
        return ((TextView) activity.findViewById(R.id.info_text)).getText().toString();
    }

    /** How many of the app's YIPL log lines contain the text. */
    static long logged(String text) {
        return ShadowLog.getLogsForTag("YIPL").stream().filter(item -> item.msg.contains(text)).count();
    }
}
