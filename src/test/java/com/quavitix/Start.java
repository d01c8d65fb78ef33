package com.quavitix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The start: `mvn test -Dtest=Start` launches yipl in Robolectric and prints its log and status line. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        yipl activity = Device.start().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YIPL")) {
            System.out.print(item.msg);
        }
        System.out.println("Status: " + Device.status(activity));
    }
}
