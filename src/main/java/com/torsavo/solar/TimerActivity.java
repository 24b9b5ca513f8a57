/*
 * Edits the three timers of a device passed in through the static setDevice, which must run before
 * the screen resumes. onResume loads each device timer into its view. Save sends only the changed
 * timers and counts them in update_count, then shows a spinner until that many timer-update
 * broadcasts arrive, and finally closes the screen. If nothing changed, it closes at once.
 */
package com.torsavo.solar;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.torsavo.solar.module.Device;
import com.torsavo.solar.receiver.DataChangeReceiver;
import com.torsavo.solar.view.TimerSettingView;

public class TimerActivity extends AppCompatActivity implements View.OnClickListener {
    private View mProgressView;
    private TimerSettingView[] mTimers;
    /**
     * Static so a caller can set it before starting the activity; onResume dereferences it without
     * a null check.
     */
    private static Device mSelectedDevice;
    /**
     * setTimer requests still waiting for a timer-update broadcast. For example, saving two
     * changed timers raises it to 2, and the second broadcast brings it to 0 and finishes the
     * screen.
     */
    private int update_count;

    private DataChangeReceiver mBroadcast = new DataChangeReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.digimax.converter.timerupdate".equals(intent.getAction())){
                if(mSelectedDevice != null){
                    // Each broadcast received while a device is set counts as one completed write.
                    update_count--;
                    if(update_count==0){
                        mProgressView.setVisibility(View.GONE);
                        TimerActivity.this.finish();
                    }
                }
            }
        }
    };

    public static void setDevice(Device device){
        mSelectedDevice = device;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Timers");
        setContentView(R.layout.timer_activity);
        // Holds three views; onResume reads getTimers() at the same indices 0 to 2, so the device
        // must supply at least three timers.
        mTimers = new TimerSettingView[3];
        mTimers[0] = (TimerSettingView) findViewById(R.id.timer1);
        mTimers[1] = (TimerSettingView) findViewById(R.id.timer2);
        mTimers[2] = (TimerSettingView) findViewById(R.id.timer3);
        mProgressView = findViewById(R.id.progress);
    }

    @Override
    public void onResume(){
        super.onResume();
        for(int i=0;i<mTimers.length;i++){
            mTimers[i].setTimer(mSelectedDevice.getTimers()[i]);
        }
        // Registered only while resumed; onPause unregisters it, so broadcasts sent while paused
        // are not counted.
        registerReceiver(mBroadcast, new IntentFilter("com.digimax.converter.timerupdate"));
    }

    @Override
    public void onPause(){
        unregisterReceiver(mBroadcast);
        super.onPause();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.save:
                for(int i=0;i<mTimers.length;i++) {
                    // Unchanged timers are not sent and add nothing to the count.
                    if(mTimers[i].isChanged()){
                        mSelectedDevice.setTimer(i, mTimers[i].getTimer());
                        update_count++;
                    }
                }
                // With nothing sent, no broadcast will come, so the screen closes immediately
                // instead of waiting.
                if(update_count==0){
                    this.finish();
                }else {
                    mProgressView.setVisibility(View.VISIBLE);
                }
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

}
