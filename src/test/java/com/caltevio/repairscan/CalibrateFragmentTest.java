/*
 * Robolectric tests that drive MainActivity and its CalibrateFragment while device rows are kept
 * on a Parse server. open() builds a new activity and caches the fragment and its calibrate
 * button. scan() taps the button and idles until the result dialog is up. fix() confirms that
 * dialog and waits until the fragment is no longer busy. Helpers read the SettingsApp row for
 * App.deviceId to check the recorded flag, and tearDown clears Parse and App.calibrated so each
 * test starts from a fresh App.
 */
package com.caltevio.repairscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseReset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import dialogs.ScanResultDialog;

// Runs against the Parse Server that .ci/run starts on localhost.
@RunWith(RobolectricTestRunner.class)
public class CalibrateFragmentTest {
    /**
     * Replaced on each open() call, so later steps in a test act on the newest activity.
     */
    private ActivityController<MainActivity> controller;
    private CalibrateFragment fragment;
    private Button button;

    @After
    public void tearDown() {
        // Clears Parse so the next App.onCreate can initialize it again.
        ParseReset.reset();
        App.calibrated = false;
    }

    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity adds the fragment at android.R.id.content, so it is found by that container
        // id.
        fragment = (CalibrateFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        button = fragment.getView().findViewById(R.id.buttonCalibrate);
    }

    // runs the animations through: Robolectric moves the clock on for each frame
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 300 times, 50 ms apart, for about 15 seconds. Each round idles the main
        // looper so queued callbacks can run, and the final assertion fails the test if the
        // condition never held.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static ParseObject deviceRow() throws Exception {
        // A blocking find on the test thread; it gives null when no row carries this device's id.
        List<ParseObject> rows = ParseQuery.getQuery("SettingsApp").whereEqualTo("deviceID", App.deviceId).find();
        return rows.isEmpty() ? null : rows.get(0);
    }

    // App saves this device's row at start
    private static ParseObject waitForRow() throws Exception {
        waitFor(() -> {
            try {
                return deviceRow() != null;
            } catch (Exception e) {
                return false;
            }
        });
        return deviceRow();
    }

    private static int shown(ImageView indicator) {
        // An indicator's image is compared by the drawable resource id it was created from, as
        // recorded by Robolectric's shadow.
        return shadowOf(indicator.getDrawable()).getCreatedFromResId();
    }

    private int count(int drawable) {
        int n = 0;
        for (ImageView indicator : fragment.indicators) {
            n += shown(indicator) == drawable ? 1 : 0;
        }
        return n;
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    private ScanResultDialog scan() {
        button.performClick();
        idle();
        // The scan's result dialog is registered under the tag "dialogue"; the cast fails if
        // another dialog type holds that tag.
        return (ScanResultDialog) dialog("dialogue");
    }

    private void scanAndConfirmTheFix() {
        ((AlertDialog) scan().getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void fix() throws Exception {
        // Waits for App's row first, so that recording the calibration can find it.
        waitForRow();
        scanAndConfirmTheFix();
        // Runs one queued main-looper task, so the in-between "fixing" text can be checked before
        // idle() runs the rest.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fixing_problems), button.getText());
        idle();
        // busy clears only after background Parse work, so it is polled in real time rather than
        // just idled.
        waitFor(() -> !fragment.busy);
    }

    @Test
    public void opensWithIntroFirstAndIndicatorsOnceStarted() throws Exception {
        open();
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.firstlayout).getVisibility());
        assertEquals(View.INVISIBLE, fragment.getView().findViewById(R.id.counterlayout).getVisibility());
        // On first launch, App has saved this device's row with isCalibrate false.
        assertFalse(waitForRow().getBoolean("isCalibrate"));

        // After one tap, a newly opened activity starts on the indicator layout instead of the
        // intro.
        button.performClick();
        open();
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.counterlayout).getVisibility());
    }

    @Test
    public void calibrateChecksTheIndicatorsOneByOneAndIgnoresTapsMeanwhile() {
        open();
        button.performClick();
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.counterlayout).getVisibility());
        assertEquals(R.drawable.checking_icon, shown(fragment.indicators.get(0)));
        // Stepping one task at a time stops at indicator 30 of 120, and 30/120 shows as "[25%]".
        while (fragment.currentIndex < 30) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("[25%]", button.getText());
        // A tap during the scan is ignored: the index stays at 30, and idling then runs the
        // remaining 90 steps to 120.
        button.performClick();
        assertEquals(30, fragment.currentIndex);
        idle();
        assertEquals(120, fragment.currentIndex);
        assertEquals("[100%]", button.getText());
    }

    @Test
    public void aRecreatedViewIsTheOneScanned() {
        open();
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        // Detaching and attaching rebuild the fragment's view, so the button is looked up again;
        // the scan must paint the new view, checked on its last indicator, i120.
        fragments.beginTransaction().detach(fragment).commitNow();
        fragments.beginTransaction().attach(fragment).commitNow();
        button = fragment.getView().findViewById(R.id.buttonCalibrate);
        scan();
        assertEquals("[100%]", button.getText());
        assertNotEquals(R.drawable.neutral, shown(fragment.getView().findViewById(R.id.i120)));
    }

    @Test
    public void leavingTheScreenPausesTheScanAndClosingItEndsScanAndFix() throws Exception {
        open();
        button.performClick();
        // A scan interrupted by save, stop and restart must still end in the result dialog.
        controller.pause().saveInstanceState(new Bundle()).stop();
        idle();
        controller.restart().start().resume();
        idle();
        assertNotNull(dialog("dialogue"));

        open();
        button.performClick();
        // Destroying the activity mid-scan, then one task into the repair, then after its
        // animations must not throw; the last wait checks that busy still clears after destroy.
        controller.pause().stop().destroy();
        idle();

        open();
        waitForRow();
        scanAndConfirmTheFix();
        shadowOf(Looper.getMainLooper()).runOneTask();
        controller.pause().stop().destroy();
        idle();

        open();
        scanAndConfirmTheFix();
        idle();
        controller.pause().stop().destroy();
        waitFor(() -> !fragment.busy);
    }

    @Test
    public void scanFlagsInactiveAndLowSlotsThenAsksToFix() {
        open();
        ScanResultDialog dialog = scan();
        int inactive = count(R.drawable.inactive);
        int low = count(R.drawable.low_icon);
        // A scan flags 1 to 5 inactive and 1 to 8 low slots, and every other slot is healthy; for
        // example, 3 inactive and 5 low leave 112 healthy.
        assertTrue(inactive >= 1 && inactive <= 5 && low >= 1 && low <= 8);
        assertEquals(120 - inactive - low, count(R.drawable.healthy_icon));
        assertTrue(dialog.getDialog().isShowing());
        // The dialog cannot be cancelled, so only its two buttons close it.
        assertFalse(dialog.isCancelable());
    }

    @Test
    public void declineResetsTheIndicatorsAndTheButtonWorksAgain() {
        open();
        ((AlertDialog) scan().getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Declining returns all 120 indicators to neutral and the button to its calibrate text.
        assertEquals(120, count(R.drawable.neutral));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.calibrate), button.getText());
        button.performClick();
        assertEquals(R.drawable.checking_icon, shown(fragment.indicators.get(0)));
    }

    @Test
    public void fixHealsTheFlaggedSlotsAndRecordsTheCalibration() throws Exception {
        open();
        fix();
        assertEquals(120, count(R.drawable.healthy_icon));
        assertTrue(deviceRow().getBoolean("isCalibrate"));
        // The newest alert dialog after the repair keeps its negative button disabled until 20
        // seconds of looper time have passed.
        Button cancel = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(cancel.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(cancel.isEnabled());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.calibrate), button.getText());
    }

    @Test
    public void aFixThatCannotBeRecordedCanBeRunAgain() throws Exception {
        open();
        // With the row deleted, recording fails. The fragment must still end not busy, with its
        // button reset, and a new row without isCalibrate must let a second run succeed.
        waitForRow().delete();
        scanAndConfirmTheFix();
        idle();
        waitFor(() -> !fragment.busy);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.calibrate), button.getText());

        ParseObject row = new ParseObject("SettingsApp");
        row.put("deviceID", App.deviceId);
        row.save();
        fix();
        assertEquals(120, count(R.drawable.healthy_icon));
        assertTrue(deviceRow().getBoolean("isCalibrate"));
    }

    @Test
    public void lastStepShowsTheAdThenTheFinalDialog() throws Exception {
        open();
        fix();
        // Confirming the last dialog must show the ad. A pause and resume then brings up the
        // dialog tagged "dialogue finale" and leaves all indicators neutral.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(fragment.adShown);
        controller.pause().resume();
        idle();
        assertNotNull(dialog("dialogue finale"));
        assertEquals(120, count(R.drawable.neutral));
    }

    @Test
    public void aCalibratedDeviceScansAllHealthy() throws Exception {
        // Marks this device calibrated, then resets Parse and reruns App.onCreate so
        // App.calibrated is reloaded from the server.
        ParseObject row = waitForRow();
        row.put("isCalibrate", true);
        row.save();
        ParseReset.reset();
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        waitFor(() -> App.calibrated);

        open();
        button.performClick();
        // Stopping before the last step shows all 119 checked slots healthy; idling then brings up
        // "dialogue finale2" and resets the indicators and the button.
        while (fragment.currentIndex < 119) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(119, count(R.drawable.healthy_icon));
        idle();
        assertNotNull(dialog("dialogue finale2"));
        assertEquals(120, count(R.drawable.neutral));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.calibrate), button.getText());
    }
}
