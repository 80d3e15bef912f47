/*
 * Robolectric tests that open MainActivity through its launcher intent and click its views. They
 * then build TimerService from the intent the activity recorded as started, and idle the main
 * looper so posted display updates land. The service field is shared so the @After method can
 * destroy whichever service a test built. Countdown tests poll the shown text against a wall-clock
 * deadline with real sleeps, because the timer advances in real time. Helpers turn view states
 * into single strings, so each assertion compares one value.
 */
package cc.jalnelia.stretchtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** What the app does, through MainActivity and TimerService as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class StretchTimerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<TimerService> service;

    @After
    public void stopService() {
        // Tests that never start the service leave this null.
        if (service != null) service.destroy();
    }

    /** Opens MainActivity from the manifest's launcher intent, as the launcher does. */
    private ActivityController<MainActivity> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher entry no longer resolves to MainActivity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Builds TimerService from the intent MainActivity started, as Android would. */
    private TimerService startRecordedService() {
        // Takes the next recorded start intent, so this must follow a Start click; each call
        // consumes one recorded intent.
        service = Robolectric.buildService(TimerService.class, shadowOf(app).getNextStartedService());
        // Flags 0 and start id 1, as for a first, plain start.
        return service.create().startCommand(0, 1).get();
    }

    /** Tells the host's ActivityManager whether TimerService runs. */
    private void setServiceRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, TimerService.class);
        // An empty list makes TimerService read as not running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? List.of(info) : List.of());
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String shown(MainActivity activity) {
        // Joins label and counter, e.g. "rest time" and "2" give "rest time 2"; an empty label
        // gives " 0", which awaitShown skips.
        return text(activity, R.id.txtHoldRest) + " " + text(activity, R.id.txtTimer);
    }

    /** Idles the main looper until the display reads wanted; returns each display from the current one on. */
    private static List<String> awaitShown(MainActivity activity, String wanted) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        String last = "";
        // Polls every 20 ms for up to 6000 ms: the sleep lets the timer advance, and idle runs
        // what it posted to the main looper. Since last starts empty, the first non-blank display
        // is recorded too. So after reaching "hold time 1", the next call for "rest time 2"
        // returns "hold time 1" first.
        for (long end = System.currentTimeMillis() + 6000; !last.equals(wanted); Thread.sleep(20)) {
            // On timeout the message lists every display seen, which shows where the cycle went
            // off course.
            assertTrue("not shown: " + wanted + " after " + seen, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            String now = shown(activity);
            // Only non-blank changes are recorded, so repeats of one display count once and last
            // moves only with them.
            if (!now.startsWith(" ") && !now.equals(last)) seen.add(last = now); // " 0": nothing shown yet
        }
        return seen;
    }

    private static MainActivity pickAndStart(ActivityController<MainActivity> controller, int hold, int rest) {
        MainActivity activity = controller.get();
        ((NumberPicker) activity.findViewById(R.id.npHold)).setValue(hold);
        ((NumberPicker) activity.findViewById(R.id.npRest)).setValue(rest);
        // The click comes after both values are set, so the started intent carries the picked
        // seconds.
        activity.findViewById(R.id.btnStartStop).performClick();
        return activity;
    }

    /** The button's word, then whether the hold and rest pickers and their labels take input. */
    private static String ui(MainActivity activity) {
        // Gives e.g. "Start true true true true": the button text, then the enabled state of the
        // hold picker, rest picker and both labels.
        StringBuilder ui = new StringBuilder(text(activity, R.id.btnStartStop));
        for (int id : new int[] {R.id.npHold, R.id.npRest, R.id.txtHoldEdit, R.id.txtRestEdit}) {
            ui.append(' ').append(activity.findViewById(id).isEnabled());
        }
        return ui.toString();
    }

    private static boolean keepsScreenOn(MainActivity activity) {
        // Tests the single keep-screen-on bit in the window's flag mask.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void opensFromLauncherWithAllViews() {
        MainActivity activity = launch().get();
        NumberPicker hold = activity.findViewById(R.id.npHold);
        NumberPicker rest = activity.findViewById(R.id.npRest);
        // Hold runs 1 to 120 and rest 0 to 120; rest's minimum of 0 is what skipsRestWhenZero
        // relies on.
        assertEquals(List.of(1, 120, 0, 120),
                List.of(hold.getMinValue(), hold.getMaxValue(), rest.getMinValue(), rest.getMaxValue()));
        assertEquals("Start true true true true", ui(activity));
        for (int id : new int[] {R.id.toggleScreenOn, R.id.txtHoldRest, R.id.txtTimer}) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }

    @Test
    public void restoresAndSavesSettings() {
        ActivityController<MainActivity> first = launch();
        // A fresh run shows the defaults: hold 30, rest 10, screen-on off.
        assertEquals("30 10 false", settingsShown(first.get()));
        ((NumberPicker) first.get().findViewById(R.id.npHold)).setValue(45);
        ((NumberPicker) first.get().findViewById(R.id.npRest)).setValue(0);
        first.get().findViewById(R.id.toggleScreenOn).performClick();
        // Pausing and stopping is enough for the settings to persist; the second launch builds a
        // new activity that must read them back.
        first.pause().stop();
        assertEquals("45 0 true", settingsShown(launch().get()));
    }

    private static String settingsShown(MainActivity activity) {
        return ((NumberPicker) activity.findViewById(R.id.npHold)).getValue() + " "
                + ((NumberPicker) activity.findViewById(R.id.npRest)).getValue() + " "
                + ((ToggleButton) activity.findViewById(R.id.toggleScreenOn)).isChecked();
    }

    @Test
    public void toggleKeepsScreenOnAndRestoresIt() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        assertFalse(keepsScreenOn(activity));
        activity.findViewById(R.id.toggleScreenOn).performClick();
        assertTrue(keepsScreenOn(activity));
        activity.findViewById(R.id.toggleScreenOn).performClick();
        assertFalse(keepsScreenOn(activity));
        // A third click leaves the toggle on before the activity is destroyed, so the new launch
        // must restore the flag from the saved setting.
        activity.findViewById(R.id.toggleScreenOn).performClick();
        controller.pause().stop().destroy();
        assertTrue(keepsScreenOn(launch().get()));
    }

    @Test
    public void startLocksUiAndStartsService() {
        MainActivity activity = pickAndStart(launch(), 7, 3);
        // After Start, both pickers and both labels take no input.
        assertEquals("Stop false false false false", ui(activity));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TimerService.class.getName(), started.getComponent().getClassName());
        // A -1 would mean the extra was missing from the intent.
        assertEquals(List.of(7, 3), List.of(started.getIntExtra("holdSec", -1), started.getIntExtra("restSec", -1)));
    }

    @Test
    public void countsRestThenHoldAndRepeats() throws Exception {
        MainActivity activity = pickAndStart(launch(), 1, 2);
        startRecordedService();
        // With hold 1 and rest 2, a cycle counts rest 2, 1, then hold 1, then starts again at rest
        // 2.
        assertEquals(List.of("rest time 2", "rest time 1", "hold time 1"), awaitShown(activity, "hold time 1"));
        assertEquals(List.of("hold time 1", "rest time 2"), awaitShown(activity, "rest time 2"));
    }

    @Test
    public void skipsRestWhenZero() throws Exception {
        MainActivity activity = pickAndStart(launch(), 2, 0);
        startRecordedService();
        // With rest 0, the display goes hold 2, hold 1, then straight back to hold 2, with no rest
        // phase.
        assertEquals(List.of("hold time 2", "hold time 1"), awaitShown(activity, "hold time 1"));
        assertEquals(List.of("hold time 1", "hold time 2"), awaitShown(activity, "hold time 2"));
    }

    @Test
    public void playsCountdownStartAndFinishCues() throws Exception {
        MainActivity activity = pickAndStart(launch(), 1, 4);
        // Reads the service's private sound pool by reflection so that plays can be counted per
        // raw resource.
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(startRecordedService(), "mSoundPool"));
        String[] seconds = {"rest time 4", "rest time 1", "hold time 1"};
        // Running totals of countdown, start and finish plays at each listed display: one
        // countdown by rest 4, a start added by rest 1, a finish added by hold 1.
        List<List<Integer>> played = List.of(List.of(1, 0, 0), List.of(1, 1, 0), List.of(1, 1, 1));
        for (int i = 0; i < seconds.length; i++) {
            awaitShown(activity, seconds[i]);
            Thread.sleep(300); // a second's cue plays just after it is shown
            assertEquals(seconds[i], played.get(i), List.of(sounds.getResourcePlaybacks(R.raw.countdown_3_2_1).size(),
                    sounds.getResourcePlaybacks(R.raw.start).size(), sounds.getResourcePlaybacks(R.raw.finish).size()));
        }
    }

    @Test
    public void runsInForegroundWithNotificationThatOpensApp() {
        pickAndStart(launch(), 20, 5);
        // The notification the service passed when it moved to the foreground.
        Notification notification = shadowOf(startRecordedService()).getLastForegroundNotification();
        assertEquals("Stretch Timer - Running", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hold: 20, Rest: 5", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification must open an activity, and that activity must be MainActivity.
        assertTrue(shadowOf(notification.contentIntent).isActivity());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void restartsAfterKillWithSameSettings() {
        pickAndStart(launch(), 20, 5);
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(TimerService.class, started).create();
        // Calls onStartCommand directly so its returned start mode can be read.
        int mode = service.get().onStartCommand(started, 0, 1);
        service.destroy(); // killed; Android starts it again as its start mode asks
        // On redelivery Android hands the first intent back with START_FLAG_REDELIVERY; otherwise
        // the new instance gets a null intent and must recall hold 20 and rest 5 by itself.
        boolean redeliver = mode == Service.START_REDELIVER_INTENT;
        service = Robolectric.buildService(TimerService.class).create();
        service.get().onStartCommand(redeliver ? started : null, redeliver ? Service.START_FLAG_REDELIVERY : 0, 2);
        assertEquals("Hold: 20, Rest: 5",
                shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void stopUnlocksUiEndsThreadAndResetsDisplay() throws Exception {
        MainActivity activity = pickAndStart(launch(), 5, 0);
        TimerService timer = startRecordedService();
        // Marks the service as running, as it would be on a device, before Stop is clicked.
        setServiceRunning(true);
        awaitShown(activity, "hold time 4");
        activity.findViewById(R.id.btnStartStop).performClick();
        assertEquals("Start true true true true", ui(activity));
        // The Stop click must have asked to stop TimerService.
        assertEquals(TimerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy(); // as Android does on stopService
        service = null;
        // After destroy the service's timer thread must have ended; it is read by reflection.
        assertFalse(((Thread) ReflectionHelpers.getField(timer, "mTimerThread")).isAlive());
        // Runs any updates still posted, so the final display is checked: the label stays and the
        // counter reads 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hold time 0", shown(activity));
    }

    @Test
    public void resumeLocksUiOnlyWhileServiceRuns() {
        ActivityController<MainActivity> controller = launch();
        setServiceRunning(true);
        controller.pause().resume();
        // When resumed with the service running, the pickers are locked but the labels still take
        // input, unlike after a Start click.
        assertEquals("Stop false false true true", ui(controller.get()));
        setServiceRunning(false);
        controller.pause().resume();
        assertEquals("Start true true true true", ui(controller.get()));
    }

    @Test
    public void counterSizeFollowsHeightAndSkipsZeroBounds() {
        TextView counter = launch().get().findViewById(R.id.txtTimer);
        // Gives the counter a height of 200 (300 minus 100), which must yield a text size of 120.
        counter.layout(0, 100, 300, 300);
        assertEquals(120f, counter.getTextSize(), 0.01f);
        // Zero bounds must leave the size unchanged at 120.
        counter.layout(0, 0, 0, 0);
        assertEquals(120f, counter.getTextSize(), 0.01f);
    }
}
