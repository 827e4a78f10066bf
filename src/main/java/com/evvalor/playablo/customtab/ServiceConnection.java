/*
 * Relays Custom Tabs service connection and disconnection to a ServiceConnectionCallback, holding
 * the callback only weakly.
 */
package com.evvalor.playablo.customtab;

import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;

public class ServiceConnection extends CustomTabsServiceConnection {

    /**
     * Weak so this connection does not keep the callback reachable; get() returns null once it has
     * been collected.
     */
    private WeakReference<ServiceConnectionCallback> mConnectionCallback;

    public ServiceConnection(ServiceConnectionCallback connectionCallback){
        mConnectionCallback = new WeakReference<>(connectionCallback);
    }
    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        ServiceConnectionCallback connectionCallback = mConnectionCallback.get();
        // If the callback was already collected, the client is dropped and nothing is notified.
        if (connectionCallback != null) {
            connectionCallback.onServiceConnected(client);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        ServiceConnectionCallback connectionCallback = mConnectionCallback.get();
        // Same null check as on connect, so a collected callback simply misses the disconnect.
        if (connectionCallback != null) {
            connectionCallback.onServiceDisconnected();
        }
    }
}
