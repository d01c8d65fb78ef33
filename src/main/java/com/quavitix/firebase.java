/*
 * Handles Firebase Cloud Messaging pushes and token refreshes. Any message with a data payload or
 * a notification triggers a 500 ms vibration. A notification body of the form "opussetbitrate
 * <int>" also passes that int to yipl.SetBitrate. Each refreshed registration token is stored in
 * private shared preferences.
 */
package com.quavitix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class firebase extends FirebaseMessagingService {
    private static final String TAG = "YIPL";

    public firebase() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "FCM From: " + remoteMessage.getFrom() + " Original Prio: " + remoteMessage.getOriginalPriority()
                +  " Actual Prio: " + remoteMessage.getPriority());

        // A message that carries both a data payload and a notification runs handleNow in each
        // branch, so it vibrates twice.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            handleNow();
        }

        if (remoteMessage.getNotification() != null) {
            String msg= remoteMessage.getNotification().getBody();
            // Body may carry a command such as "opussetbitrate <bitrate>"; a notification may have none.
            String[] parts = msg == null ? new String[]{""} : msg.split(" ");
            // The body is split on single spaces, so words after the argument are dropped, as with
            // "opussetbitrate 24000 now", which gives argument "24000". A leading space makes the
            // command empty.
            String command=parts[0];
            String argument=parts.length > 1 ? parts[1] : "";
            // Only the exact form "opussetbitrate 24000" applies a bitrate (24000 here); a value
            // that is no decimal int is ignored.
            if( command.equals("opussetbitrate") && parts.length > 1 )
            {
                try {
                    yipl.SetBitrate(Integer.valueOf(argument));
                    Log.d(TAG, command +" "+argument);
                } catch (NumberFormatException e) {
                }
            }
            Log.d(TAG, "Notification: " + remoteMessage.getNotification().getBody());
            handleNow();
        }
    }


    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");

        // Readers must use the same "YIPL_FIREBASE" file and "TOKEN" key.
        SharedPreferences sp = getSharedPreferences("YIPL_FIREBASE", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Each token refresh also writes the fixed value 23 under "TESTINT".
        editor.putInt("TESTINT", 23);
        editor.putString("TOKEN", token);
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // without reporting failure.
        editor.apply();
    }

    private void handleNow() {
        Log.d(TAG, "startTime " + System.currentTimeMillis());
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // VibrationEffect exists only from API 26, so older devices fall back to the duration-only
        // call, which also lasts 500 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        }
        else {
            vibrator.vibrate(500);
        }
    }
}
