/*
 * Lets the user pick hold and rest durations in seconds, starts or stops TimerService with them,
 * and shows the countdown that the service broadcasts. Picker values and the keep-screen-on toggle
 * are restored from shared preferences in onCreate and saved in onStop. The broadcast receiver is
 * registered in onStart and removed in onStop, so the timer display updates only while the
 * activity is visible. Whether the controls are enabled follows whether the service is running,
 * which is checked through ActivityManager in onResume and on each button press.
 */
package cc.jalnelia.stretchtimer;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

public class MainActivity extends AppCompatActivity {

    private final static String TAG = "MainActivity";

    /**
     * Name of the preferences file that holds the keys hold, rest and screenOn.
     */
    private static final String PREFS_NAME = "StretchConfig";

    /**
     * Durations copied from the pickers when the timer starts and sent to TimerService as extras.
     */
    private int mHoldSec = 0;
    private int mRestSec = 0;
    private NumberPicker mNpHold = null;
    private NumberPicker mNpRest = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Log.i(TAG, "onCreate()");

        // Numberpickers
        mNpHold = findViewById(R.id.npHold);
        mNpRest = findViewById(R.id.npRest);

        // Minimum and maximum values
        mNpHold.setMinValue(1);
        // Hold must be at least one second while rest may be zero, and a zero rest makes
        // TimerService skip the rest phase.
        mNpHold.setMaxValue(120);
        mNpRest.setMinValue(0);
        mNpRest.setMaxValue(120);

        // Restore settings
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Defaults of 30 seconds hold and 10 seconds rest apply on first launch; TimerService uses
        // the same defaults for missing extras.
        mNpHold.setValue(settings.getInt("hold", 30));
        mNpRest.setValue(settings.getInt("rest", 10));

        // ToggleButton
        ToggleButton toggleScreenOn = findViewById(R.id.toggleScreenOn);
        toggleScreenOn.setChecked(settings.getBoolean("screenOn", false));
        // The change listener is attached only after setChecked, so the restored state has to
        // apply the flag here itself.
        if (toggleScreenOn.isChecked()) { // Restore screen on or off
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        toggleScreenOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Set or reset FLAG_KEEP_SCREEN_ON
                if (isChecked) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });

        // Start/Stop button
        Button button = findViewById(R.id.btnStartStop);
        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timerStartStop();
            }
        } );

        // Adjust the textbox size to the Activity
        final View myView = findViewById(R.id.txtTimer);
        final View.OnLayoutChangeListener onLayoutChange = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop,
                                       final int oldRight, final int oldBottom) {
                // An all-zero rectangle means the view has not been laid out yet, so the font size
                // is left unchanged.
                if(left == 0 && top == 0 && right == 0 && bottom == 0) {
                    Log.w(TAG, "size is zero");
                } else {
                    // Font size is 0.6 of the view's height in pixels, so a view 200 px tall gets
                    // a 120 px font and the digits scale with the layout.
                    final int height = bottom-top;
                    TextView tv = findViewById(R.id.txtTimer);
                    // Font size in pixels, relative to the view height
                    float fontSize = 0.6F * height;
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                }
            }
        };
        myView.addOnLayoutChangeListener(onLayoutChange);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Register broadcast receiver
        registerReceiver(mBr, new IntentFilter(TimerService.STRETCH_TIMER_BROADCAST) );
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Enable the UI if no TimerService is running
        enableUI(! isMyServiceRunning(TimerService.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregistering throws if the receiver is not registered; that exception is ignored so the
        // settings below are still saved.
        try {
            // Deregister broadcast receiver
            unregisterReceiver(mBr);
        } catch (Exception e) {
            ;
        }

        // Save settings
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("hold", mNpHold.getValue());
        editor.putInt("rest", mNpRest.getValue());
        editor.putBoolean("screenOn", ((ToggleButton) findViewById(R.id.toggleScreenOn)).isChecked());
        // commit writes synchronously, so the values are stored before this method returns.
        editor.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    ////////////////////
    // private functions
    ////////////////////

    private void timerStartStop() {
        // The service's running state, not a field of this activity, decides whether this press
        // stops or starts the timer, so it stays correct after the activity is recreated.
        if (isMyServiceRunning(TimerService.class)) {
            // Enable txtEdit Controls
            findViewById(R.id.txtHoldEdit).setEnabled(true);
            findViewById(R.id.txtRestEdit).setEnabled(true);
            enableUI(true);

            // Stop TimerService
            stopService(new Intent(this, TimerService.class));
        } else {
            // Disable txtEdit Controls
            findViewById(R.id.txtHoldEdit).setEnabled(false);
            findViewById(R.id.txtRestEdit).setEnabled(false);

            // Picker values are read only here, at start; enableUI(false) then disables the
            // pickers so they cannot change while the timer runs.
            mHoldSec = mNpHold.getValue();
            mRestSec = mNpRest.getValue();
            enableUI(false);

            // Start TimerService
            Intent intent = new Intent(this, TimerService.class);
            // These extra keys must match those read in TimerService.onStartCommand.
            intent.putExtra("holdSec", mHoldSec);
            intent.putExtra("restSec", mRestSec);
            startService(intent);
        }
    }

    private void updateTimerUI(Intent intent) {
        if (intent.getExtras() != null) {
            // The service sends mode rest or hold with the seconds left, so the label reads, for
            // example, rest time while the timer shows 4.
            String mode = intent.getStringExtra("mode");
            int counter = intent.getIntExtra("counter", 0);

            TextView tvLabel = findViewById(R.id.txtHoldRest);
            TextView tvTimer = findViewById(R.id.txtTimer);
            tvLabel.setText(mode + " time");
            tvTimer.setText(Integer.toString(counter));
        } else {
            Log.w(TAG, "No intent data from broadcast");
        }
    }

    private boolean isMyServiceRunning(final Class<?> serviceClass) {
        final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Scans the running services and matches by fully qualified class name; Integer.MAX_VALUE
        // asks for the whole list.
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void enableUI(boolean isEnable) {
        Button button = findViewById(R.id.btnStartStop);
        // Enabled controls mean no timer is running, so the button offers Start; disabled pickers
        // pair with Stop.
        button.setText(isEnable ? "Start" : "Stop");
        mNpHold.setEnabled(isEnable);
        mNpRest.setEnabled(isEnable);
    }

    /**
     * Receives TimerService's per-second broadcasts, but only between onStart and onStop, while it
     * is registered.
     */
    private BroadcastReceiver mBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTimerUI(intent);
        }

    };

}
