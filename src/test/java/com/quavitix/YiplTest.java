/*
 * Starts the yipl activity in Robolectric and acts on it through its views, its world dialog, its
 * back key and its lifecycle controller. Results are checked in four places: the engine report
 * from Device.engine, the info_text status line, the "YIPL_FIREBASE" preferences and counts of
 * YIPL log lines. Most tests start through Device.start, so the audio output and microphone are
 * already set up. The main looper is idled to run the once-a-second status timer and the world
 * flash. Log counts assume each test begins with an empty log.
 */
package com.quavitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.quavitix.Device.logged;
import static com.quavitix.Device.status;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.security.Permission;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class YiplTest {

    /**
     * Moves the main looper clock forward and runs every task that falls due; idle(0) runs only
     * work already posted.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The expected prefix combines several sources. 48000/192 comes from DeviceAudioSystem and the
     * ID from Device. "UNBEKANNT" appears because no token is stored, and world 0 and PTT on are
     * the defaults.
     */
    @Test
    public void startHandsDeviceAndStoredStateToEngine() throws Exception {
        yipl activity = Device.start().get();

        assertTrue(Device.engine(activity), Device.engine(activity).startsWith(
                "Engine an 48000/192 ID " + Device.ANDROID_ID + " Token UNBEKANNT Welt 0 PTT an"));
        assertEquals(1, logged("android_id " + Device.ANDROID_ID + " [0x" + Device.ANDROID_ID + "]"));
        assertEquals("Welt 0", ((Button) activity.findViewById(R.id.world_button)).getText().toString());
        assertTrue(((ToggleButton) activity.findViewById(R.id.togglebutton)).isChecked());
    }

    /**
     * Device.prepare grants the microphone first, then the grant is revoked. The activity must
     * request it, log once, finish before any world is set, and still log onDestroy when
     * destroyed.
     */
    @Test
    public void deniedMicrophoneIsRequestedAndFinishes() {
        Device.prepare();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<yipl> controller = Robolectric.buildActivity(yipl.class).setup();
        yipl activity = controller.get();

        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, logged("Kein Microfonzugriff. finishing."));
        assertTrue(activity.isFinishing());
        assertEquals(0, logged("World set to"));
        controller.destroy();
        assertEquals(1, logged("] onDestroy\n"));
    }

    /**
     * newInstance sets no type or subtype name, so both are written into the private fields by
     * reflection.
     */
    private static NetworkInfo network(int type, String typeName, String subtypeName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
        return info;
    }

    /**
     * The status line is engine report + " " + network label + " W:" + world. The label is the
     * subtype name, or the type name when the subtype is empty. It is empty with no active
     * network, which leaves two spaces. Each second also logs one " W:0" line, so two more seconds
     * add exactly two.
     */
    @Test
    public void statusLineShowsEngineNetworkAndWorldEachSecond() throws Exception {
        yipl activity = Device.start().get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "MOBILE", "LTE"));
        idle(1000);
        assertEquals(Device.engine(activity) + " LTE W:0", status(activity));
        long lines = logged(" W:0");

        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI", ""));
        idle(1000);
        assertEquals(Device.engine(activity) + " WIFI W:0", status(activity));

        shadowOf(cm).setActiveNetworkInfo(null);
        idle(1000);
        assertEquals(Device.engine(activity) + "  W:0", status(activity));
        assertEquals(lines + 2, logged(" W:0"));
    }

    /**
     * Keys are clicked in pad order, and the engine report must list them in that same order.
     */
    @Test
    public void keypadHandsKeysToEngineInOrder() throws Exception {
        yipl activity = Device.start().get();
        int[] keys = {R.id.taste1, R.id.taste2, R.id.taste3, R.id.taste4, R.id.taste5, R.id.taste6,
                R.id.taste7, R.id.taste8, R.id.taste9, R.id.tasteStern, R.id.taste0, R.id.tasteRaute};
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
        assertTrue(Device.engine(activity), Device.engine(activity).contains("Tasten 123456789*0#"));
    }

    /**
     * Three clicks go on→off→on→off, so PUSHTOTALK ends false. The getBoolean default of true
     * means false can only come from a saved value. The second start restores it to the button and
     * the engine.
     */
    @Test
    public void pushToTalkToggleIsSavedAndRestored() throws Exception {
        ActivityController<yipl> first = Device.start();
        ToggleButton toggle = first.get().findViewById(R.id.togglebutton);
        toggle.performClick();
        assertTrue(Device.engine(first.get()), Device.engine(first.get()).contains("PTT aus"));
        toggle.performClick();
        assertTrue(Device.engine(first.get()).contains("PTT an"));
        toggle.performClick();
        assertFalse(first.get().getSharedPreferences("YIPL_FIREBASE", Context.MODE_PRIVATE).getBoolean("PUSHTOTALK", true));
        first.pause().stop().destroy();

        yipl second = Device.start().get();
        assertFalse(((ToggleButton) second.findViewById(R.id.togglebutton)).isChecked());
        assertTrue(Device.engine(second).contains("PTT aus"));
    }

    /**
     * The dialog's custom view is the input field. The dialog is returned so a caller can check
     * whether it closed.
     */
    private static AlertDialog chooseWorld(yipl activity, String input, int button) {
        activity.findViewById(R.id.world_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        field.setText(input);
        dialog.getButton(button).performClick();
        idle(0);
        return dialog;
    }

    /**
     * After 42 is accepted, the status line flashes the world in black on green for under 300 ms.
     * It then returns to white on 0xFF1A237E. A fresh start restores 42 to the button and the
     * engine, and prefills the dialog with it.
     */
    @Test
    public void worldDialogSetsFlashesSavesAndRestoresWorld() throws Exception {
        ActivityController<yipl> first = Device.start();
        yipl activity = first.get();
        TextView tv = activity.findViewById(R.id.info_text);
        chooseWorld(activity, "42", DialogInterface.BUTTON_POSITIVE);

        assertEquals("Welt auswählen (0-99)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Welt 42", ((Button) activity.findViewById(R.id.world_button)).getText().toString());
        assertTrue(Device.engine(activity).contains("Welt 42"));
        assertEquals(">>> WELT 42 <<<", tv.getText().toString());
        assertEquals(0xFF00FF00, ((ColorDrawable) tv.getBackground()).getColor());
        assertEquals(0xFF000000, tv.getCurrentTextColor());
        idle(300);
        assertEquals(0xFF1A237E, ((ColorDrawable) tv.getBackground()).getColor());
        assertEquals(0xFFFFFFFF, tv.getCurrentTextColor());
        first.pause().stop().destroy();

        yipl second = Device.start().get();
        assertEquals("Welt 42", ((Button) second.findViewById(R.id.world_button)).getText().toString());
        assertTrue(Device.engine(second).contains("Welt 42"));
        second.findViewById(R.id.world_button).performClick();
        assertEquals("42", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
    }

    /**
     * 100 is out of range, empty input is refused and 7 is cancelled, so world 0 remains
     * everywhere. The WORLDID default of 0 means the check also passes if nothing was ever saved.
     */
    @Test
    public void worldDialogRefusesOutOfRangeAndEmptyInputAndCancels() throws Exception {
        yipl activity = Device.start().get();
        chooseWorld(activity, "100", DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, logged("Welt muss zwischen 0 und 99 liegen!"));
        chooseWorld(activity, "", DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, logged("Ungültige Eingabe!"));
        AlertDialog cancelled = chooseWorld(activity, "7", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(cancelled.isShowing());

        assertEquals("Welt 0", ((Button) activity.findViewById(R.id.world_button)).getText().toString());
        assertTrue(Device.engine(activity).contains("Welt 0"));
        assertEquals(0, activity.getSharedPreferences("YIPL_FIREBASE", Context.MODE_PRIVATE).getInt("WORLDID", 0));
    }

    /** Turns System.exit into an exception that carries the status. */
    private static final class ExitTrap extends SecurityManager {
        /**
         * Left empty so that installing this manager, and any other permission check, goes
         * through; only exit is blocked.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }
    }

    /**
     * onBackPressed reaches System.exit(0), which the trap turns into an exception. The finally
     * removes the trap whatever happens. No new " W:0" lines over three seconds shows the status
     * timer was stopped.
     */
    @Test
    public void backStopsEngineAndTimerAndExits() throws Exception {
        yipl activity = Device.start().get();
        String exit = null;
        System.setSecurityManager(new ExitTrap());
        try {
            activity.onBackPressed();
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals("exit 0", exit);
        assertTrue(activity.isFinishing());
        assertTrue(Device.engine(activity).startsWith("Engine aus"));
        long lines = logged(" W:0");
        idle(3000);
        assertEquals(lines, logged(" W:0"));
    }

    /**
     * onResume is logged twice, once from setup and once after restart; every other step is logged
     * once. Destroy switches the engine off.
     */
    @Test
    public void lifecycleIsLoggedAndDestroyStopsEngine() throws Exception {
        ActivityController<yipl> controller = Device.start();
        controller.pause().stop().restart().start().resume();
        for (String step : new String[] {"onPause", "onStop", "onRestart"}) {
            assertEquals(step, 1, logged("] " + step + "\n"));
        }
        assertEquals(2, logged("] onResume\n"));
        yipl activity = controller.pause().stop().destroy().get();
        assertTrue(Device.engine(activity).startsWith("Engine aus"));
        assertEquals(1, logged("] onDestroy\n"));
    }
}
