/*
 * An Android activity that checks microphone permission, reads saved settings and drives a native
 * audio engine from the "yipl" library. onCreate passes the stored token, push-to-talk flag and
 * world number to native code, starts the engine with the device's output sample rate and buffer
 * size, and posts a timer. Each timer tick fetches a status string from native Anzeige, adds the
 * network type and world, then shows and logs it. Keypad buttons, the toggle and the world dialog
 * forward input to native calls and save settings. onDestroy and onBackPressed stop the engine and
 * timer through the shared running flag.
 */
package com.quavitix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.math.BigInteger;
import java.text.SimpleDateFormat;


public class yipl extends Activity {

    //
    TextView tv;
    private ToggleButton togglebutton;
    private Button worldButton;

    /**
     * World number, loaded from "WORLDID" with default 0; the dialog writes it back only after
     * checking the range 0 to 99.
     */
    private int currentWorld = 0;

    //
    AudioManager am;
    Spinner staticSpinner;

    String anzeigetext;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so timerRunnable may update tv directly.
     */
    Handler timerHandler = new Handler();
    String typname, subtypname;

    /**
     * 1 while the timer should repost itself and the engine still needs shutting down; set to 0 on
     * the missing-permission path, in onDestroy and in onBackPressed.
     */
    int running = 1;


    //netdiag
    ConnectivityManager cm;
    NetworkInfo netInfo;
    String NetworkTypeString = "NIX";
    TelephonyManager mTelephonyMgr;


    private static final String TAG = "YIPL";

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.main);

        tv = findViewById(R.id.info_text);
        togglebutton = findViewById(R.id.togglebutton);
        worldButton = findViewById(R.id.world_button);


        //startingpoint, display deviceconstants
        yl(" ");
        yl(" ");
        yl(Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE + " sdk " + Build.VERSION.SDK);
        yl(Build.FINGERPRINT);

        String androidId =  Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // ANDROID_ID is read as hex, and longValue keeps only the low 64 bits. So
        // "ffffffffffffffff" becomes -1, and a null or non-hex id throws here.
        // This value is passed as the third StartEngine argument.
        deviceId = new BigInteger(androidId, 16).longValue();
        yl(String.format("android_id %s [0x%x]", androidId, deviceId));

        // Get stored token and push-to-talk state from SharedPreferences
        SharedPreferences prefs = getSharedPreferences("YIPL_FIREBASE", MODE_PRIVATE);

        // With no token stored, the literal "UNBEKANNT" is what SetToken receives.
        String token = prefs.getString("TOKEN", "UNBEKANNT");
        // On a first run push-to-talk defaults to on.
        boolean pushToTalk = prefs.getBoolean("PUSHTOTALK", true);
        currentWorld = prefs.getInt("WORLDID", 0);
        yl(String.format("sharedpreferences stored firebase token %s", token));

        // Display current world in button
        worldButton.setText("Welt " + currentWorld);



        //Mikrofon erlauben
        int permissionCheck = this.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
        yl(String.format("checkSelfPermission RECORD_AUDIO %s", permissionCheck));
        boolean permissionrequest = this.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
        yl(String.format("shouldShowRequestPermissionRationale RECORD_AUDIO %s", permissionrequest));
        // The permission request is sent, but the activity finishes without waiting for the
        // answer, so a grant only takes effect on a later launch.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            if (this.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                // Here you can explain why you need this permission
            }

            // And finally ask for the permission
            this.requestPermissions(
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    1);


            yl("Kein Microfonzugriff. finishing.");

            finish();
            // Neither the engine nor the timer starts, so onDestroy has nothing to shut down.
            running = 0;
            return;

        }


        // The library must be loaded before the first native call here; the timer also calls
        // Anzeige, so this must precede posting it.
        System.loadLibrary("yipl");

        // Send token to JNI
        SetToken(token);


        // Initialize push-to-talk with stored state
        Taste(pushToTalk ? 12 : 13);

        // Initialize toggle button state
        togglebutton.setChecked(pushToTalk);

        //set world
        SetWorld(currentWorld);
        yl(String.format("World set to %d", currentWorld));

        String samplerate, numberofframes;


        // AudioManager
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Both properties come back as strings. For example, "48000" and "192" are parsed to ints
        // and widened to long for StartEngine. A missing property gives null, and parseInt throws.
        samplerate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        numberofframes = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        yl(String.format("%s %s", samplerate, numberofframes));

        StartEngine(Integer.parseInt(samplerate), Integer.parseInt(numberofframes), deviceId);

        // A zero delay still queues the first tick for a later pass of the main loop rather than
        // running it inside onCreate.
        timerHandler.postDelayed(timerRunnable, 0);



    }




    /**
     * The per-second status loop. It repeats only while running is 1.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run()
        {




            anzeigetext=Anzeige();
            anzeigetext+=" ";

            // The manager and network info are fetched again on every tick and kept in fields, so
            // each tick reflects the current connection.
            cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            netInfo = cm.getActiveNetworkInfo();
            if ((netInfo != null) && (netInfo.isConnected()))
            {
                typname = netInfo.getTypeName();
                subtypname = netInfo.getSubtypeName();
                
                // Mobile links add only the subtype name. Other links add the type name and then
                // the subtype with no separator. For example, Anzeige "X" on an LTE link with
                // world 3 gives "X LTE W:3".
                if (netInfo.getType()!=ConnectivityManager.TYPE_MOBILE)
                {
                    anzeigetext += typname;
                }
                anzeigetext += subtypname;
            }
            
            // Add world to display
            anzeigetext += " W:" + currentWorld;

            tv.setText(anzeigetext);
            yipl.yl(anzeigetext);


            // A tick that is already queued when running drops to 0 still runs once but does not
            // repost. removeCallbacks clears a tick that is still waiting.
            if (running==1) timerHandler.postDelayed(this, 1000);
        }
    };
    @Override
    protected void onDestroy() {
        // The engine is shut down before the timer flag is cleared and the pending tick removed.
        if (running==1) ShutdownEngine();
        yl("onDestroy");
        running = 0;
        timerHandler.removeCallbacks(timerRunnable);
        super.onDestroy();
    }
    
    /**
     * Passes the key code to native Taste unchanged.
     */
    public void eingabe(int k) {
        Taste(k);
    }

    /**
     * Digits map to their own value; star sends 10 and hash sends 11.
     */
    public void klick1(View v) { eingabe(1); }
    public void klick2(View v) { eingabe(2); }
    public void klick3(View v) { eingabe(3); }

    public void klick4(View v) { eingabe(4); }
    public void klick5(View v) { eingabe(5); }
    public void klick6(View v) { eingabe(6); }

    public void klick7(View v) { eingabe(7); }
    public void klick8(View v) { eingabe(8); }
    public void klick9(View v) { eingabe(9); }

    public void klick0(View v) { eingabe(0); }
    public void klickStern(View v) { eingabe(10); }
    public void klickRaute(View v) { eingabe(11); }

    /**
     * commit writes the flag synchronously before the native call, so the next onCreate restores
     * it.
     */
    public void toggleclick(View v) {
        // Save push-to-talk state to SharedPreferences
        SharedPreferences prefs = getSharedPreferences("YIPL_FIREBASE", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PUSHTOTALK", togglebutton.isChecked());
        editor.commit();
        
        Taste(togglebutton.isChecked() ? 12 : 13);
    }

    public void worldclick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this); 

        builder.setTitle("Welt auswählen (0-99)");

        // Set up the input
        final EditText input = new EditText(this);
        // The number class without the signed flag keeps a minus sign out. Empty text or too many
        // digits still reaches the NumberFormatException branch.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(String.valueOf(currentWorld));

        // Place cursor at end of text
        input.setSelection(input.getText().length());

        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    int newWorld = Integer.parseInt(input.getText().toString());
                    
                    // Validate range 0-99
                    if (newWorld < 0 || newWorld > 99) {
                        yipl.yl("Welt muss zwischen 0 und 99 liegen!");
                        return;
                    }

                    // Log world change
                    yipl.yl(String.format(">>> WELT WECHSEL ZU %d <<<", newWorld));

                    // The field changes before SetWorld and the save, so the button, native code,
                    // the next status tick and the stored value all see the new number.
                    currentWorld = newWorld;

                    // Update button text
                    worldButton.setText("Welt " + currentWorld);

                    // Call native SetWorld
                    SetWorld(currentWorld);
                    
                    // Visual feedback: update display with world change
                    tv.setBackgroundColor(Color.GREEN);
                    tv.setTextColor(Color.BLACK);
                    tv.setText(">>> WELT " + currentWorld + " <<<");
                    
                    // Revert visual feedback after 300ms
                    tv.postDelayed(new Runnable() { 
                        @Override
                        public void run() {
                            tv.setBackgroundColor(0xFF1A237E); // Revert background
                            tv.setTextColor(Color.WHITE); // Revert text
                        }
                    }, 300);
                    
                    // Save world to SharedPreferences
                    SharedPreferences prefs = getSharedPreferences("YIPL_FIREBASE", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("WORLDID", currentWorld);
                    editor.commit();
                    
                } catch (NumberFormatException e) {
                    yipl.yl("Ungültige Eingabe!");
                }
            }
        });
        builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() { // Cancel Button
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }




    //dbg und lowlevelstuff

    public enum MicroTimestamp {
        /**
         * A single instance pairs one wall-clock reading with one nanoTime reading, both taken
         * when the enum is first used.
         */
        INSTANCE();

        private long startDate;
        private long startNanoseconds;
        private SimpleDateFormat dateFormat;

        MicroTimestamp() {
            startDate = System.currentTimeMillis();
            startNanoseconds = System.nanoTime();
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        }

        public String get() {
            // Elapsed nanoseconds become microseconds and then whole milliseconds added to the
            // start time. For example, a start of 1000 ms plus 2,500,000 ns gives 2500 µs, 2 ms
            // and so 1002 ms. Later wall-clock changes don't affect the result.
            long microTimeDiff = (System.nanoTime()-startNanoseconds)/1000L;
            long currentMilis = startDate+microTimeDiff/1000L;
            return dateFormat.format(currentMilis);
        }
    }

    /**
     * Logs at info level under TAG with the timestamp as a prefix. It is static, so the dialog
     * listeners call it as yipl.yl.
     */
    public static void yl(String message) {
        Log.i(TAG, "["+ MicroTimestamp.INSTANCE.get() + "] " + message + "\n");
    }


    @Override
    public void onPause() {
        super.onPause();
        yl("onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        yl("onResume");
    }

    @Override
    public void onStop() {
        super.onStop();
        yl("onStop");
    }

    @Override
    public void onRestart () {
        super.onRestart();
        yl("onRestart");
    }

    /**
     * The engine is shut down and running is cleared first, so an onDestroy that still runs skips
     * a second ShutdownEngine. System.exit then ends the whole process right after finish.
     */
    @Override
    public void onBackPressed() {
        yl("onBackPressed - stopping engine and finishing");

        // Stop and shutdown audio engine
        ShutdownEngine();
        running = 0;

        // Remove pending callbacks
        timerHandler.removeCallbacks(timerRunnable);

        // Finish activity and exit app
        finish();
        System.exit(0);
    }


    //Bridge Java to nativeJNI
    private native String Anzeige();
    private native void Taste(int k);
    private native void Toggle();
    /**
     * onCreate passes int values here, which are widened to long.
     */
    private native void StartEngine(long sampleRate, long framesPerBurst, long deviceId);
    private native void ShutdownEngine();
    private native void SetToken(String token);
    private native void SetWorld(int worldId);
    public static native void SetBitrate(int bitrate);
    
    //dsp-values
    int mcc, mnc, lac, cid, kw3g, NetworkType, kualitas, kuatlevel;
    String type, cellinfo;
    
    String networkOperator, operator;
    /**
     * Filled in onCreate from ANDROID_ID and passed to StartEngine.
     */
    long deviceId;
      
}
