// Stand-in for the Facebook Android SDK (12.1.0), whose initialisation calls graph.facebook.com and whose login
// needs the Facebook app or its web dialog, neither of which can be had here. Only the members the app calls;
// nobody is ever signed in: a login attempt reports an error to the registered callback.
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

public final class CallbackManagerImpl implements CallbackManager {
    /** The request codes of the SDK's activities (from 0xface on, as the SDK's). */
    public enum RequestCodeOffset {
        Login;

        public int toRequestCode() {
            return 0xface + ordinal();
        }
    }

    /** The stand-in starts no activity of its own, so no result is one of its requests. */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
