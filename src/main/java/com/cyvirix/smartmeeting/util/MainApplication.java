/*
 * Initialises the iFlytek speech SDK with an app id from resources and exposes this Application as
 * a static singleton. It binds to MQTTService at startup and keeps the binder for other code.
 * Binding completes asynchronously, so getMqttBinder returns null until the connection callback
 * runs.
 */
package com.cyvirix.smartmeeting.util;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.iflytek.cloud.SpeechUtility;
import com.cyvirix.smartmeeting.R;
import com.cyvirix.smartmeeting.service.MQTTBinder;
import com.cyvirix.smartmeeting.service.MQTTService;

public class MainApplication extends Application {
    MQTTBinder binder;
    protected static MainApplication INSTANCE = null;

    @Override
    public void onCreate() {
        SpeechUtility.createUtility(this, "appid=" + this.getString(R.string.app_id));
        super.onCreate();
        INSTANCE = this;
        bindService(new Intent(this,MQTTService.class),new MQTTConnection(), Context.BIND_AUTO_CREATE);
    }

    private class MQTTConnection implements ServiceConnection{
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast throws ClassCastException unless the service's binder is an MQTTBinder.
            binder =(MQTTBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }
    public MQTTBinder getMqttBinder(){
        return binder;
    }

    /**
     * Returns null until onCreate has run.
     */
    public static MainApplication getInstance(){
        return INSTANCE;
    }

}
