// Stand-in for the Facebook Android SDK (12.1.0), whose initialisation calls graph.facebook.com and whose login
// needs the Facebook app or its web dialog, neither of which can be had here. Only the members the app calls;
// nobody is ever signed in: a login attempt reports an error to the registered callback.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {
    /** Hands an activity result of a Facebook request to its callback; true when it was one. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
