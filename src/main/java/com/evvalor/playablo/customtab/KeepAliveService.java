package com.evvalor.playablo.customtab;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * A service with nothing to do: a browser showing one of our Custom Tabs binds to it, which keeps the
 * app's process alive meanwhile.
 */
public class KeepAliveService extends Service {

    private final IBinder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
