/*
 * Drives the firebase service with intents shaped like Play services deliveries, then checks the
 * yipl activity through the Device helpers: its status line, its engine report, the shadow
 * vibrator and its YIPL log. message builds receive intents and vibrations counts log lines. The
 * first test needs an activity to exist before pushes arrive. The second stores a token before any
 * activity exists, so the next start can pick it up.
 */
package com.quavitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Pushes reach the service as Play services hands them to the package's own service. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {
    /**
     * Never reset, so each message built here gets a distinct "0:n" id.
     */
    private static int messageId;

    /**
     * Extras come as alternating key and value, so ("kanal", "7") adds kanal=7; an odd count
     * throws at extras[i + 1].
     */
    private static Intent message(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "123456789")
                .putExtra("google.message_id", "0:" + ++messageId)
                .putExtra("google.original_priority", "high")
                .putExtra("google.delivered_priority", "high");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    /**
     * Each YIPL line starting "startTime " is counted as one vibration.
     */
    private static long vibrations() {
        return ShadowLog.getLogsForTag("YIPL").stream().filter(item -> item.msg.startsWith("startTime ")).count();
    }

    @Test
    public void bitrateNotificationReachesEngineAndDataAloneVibrates() throws Exception {
        yipl activity = Device.start().get();
        firebase service = Robolectric.buildService(firebase.class).create().get();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        // A notification push whose body carries a command. The second of idle lets the status
        // timer copy the engine report into the status line.
        service.handleIntent(message("kanal", "7", "gcm.n.e", "1", "gcm.notification.body", "opussetbitrate 24000"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Device.status(activity).contains("Bitrate 24000"));
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        assertEquals(2, vibrations());

        // A data-only push still adds one vibration, and the earlier bitrate stays in the engine
        // report.
        service.handleIntent(message("kanal", "8"));
        assertEquals(3, vibrations());
        assertTrue(Device.engine(activity).contains("Bitrate 24000"));

        service.handleIntent(message("gcm.n.e", "1", "gcm.notification.title", "Ruf"));
        assertEquals(4, vibrations());
    }

    @Test
    public void newTokenIsStoredAndHandedToEngineAtNextStart() throws Exception {
        firebase service = Robolectric.buildService(firebase.class).create().get();
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-42"));
        assertEquals("tok-42", service.getSharedPreferences("YIPL_FIREBASE", Context.MODE_PRIVATE).getString("TOKEN", null));

        yipl activity = Device.start().get();
        assertTrue(Device.engine(activity).contains("Token tok-42 "));
        // Exactly one log line records the stored token, with a trailing newline.
        assertEquals(1, Device.logged("sharedpreferences stored firebase token tok-42\n"));
    }
}
