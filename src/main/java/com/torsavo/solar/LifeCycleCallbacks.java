/*
 * Tracks whether any activity of the app is in the foreground and keeps one registered device
 * connected while one is. When an activity resumes and the device has dropped, the device is
 * reconnected, and the attempt repeats every 30 seconds until it is connected. When an activity
 * pauses, a check runs 500 ms later. If no activity has resumed by then and pause() is not in
 * effect, that check cancels the retries and disconnects the device. The delay lets a switch
 * between two activities pass without dropping the link.
 */
package com.torsavo.solar;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.torsavo.solar.module.Device;

/**
 * Callback that keeps track of whether a foreground activity exists.
 */
public class LifeCycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Set once by init; get and getInstance return null before that.
     */
    private static LifeCycleCallbacks instance;
    private Handler handler = new Handler();
    /**
     * Device to keep connected; when it is null, both the reconnect and the delayed disconnect do
     * nothing.
     */
    private Device mCurrentConnectedDevice;
    public static final long CHECK_DELAY = 500;

    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if(mCurrentConnectedDevice!=null && !mCurrentConnectedDevice.isConnected()){
                mCurrentConnectedDevice.connect();
                handler.postDelayed(reconnectRunnable, 30000);
            }
        }
    };

    public static LifeCycleCallbacks getInstance(){
        return instance;
    }

    public void setConnectedDevice(Device device){
        mCurrentConnectedDevice = device;
    }

    public static void init(Application app){
        // The guard makes repeated init calls register the callbacks only once.
        if(instance == null){
            instance = new LifeCycleCallbacks();
            app.registerActivityLifecycleCallbacks(instance);
        }
    }

    public static LifeCycleCallbacks get(){
        return instance;
    }

    private boolean isForeground = false;

    private LifeCycleCallbacks() {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        isForeground = true;
        if(mCurrentConnectedDevice != null && !mCurrentConnectedDevice.isConnected()){
            handler.post(reconnectRunnable);
        }
    }

    /**
     * Set by pause() and cleared by resume(). While it is set, the delayed check in
     * onActivityPaused leaves the device connected even with no activity in front.
     */
    private boolean isPause = false;

    public void pause(){
        isPause = true;
    }

    public void resume(){
        isPause = false;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        isForeground = false;
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                if(!isForeground && !isPause){
                    handler.removeCallbacks(reconnectRunnable);
                    if(mCurrentConnectedDevice!=null)
                        mCurrentConnectedDevice.disconnect();
                }
            }
        }, CHECK_DELAY);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
