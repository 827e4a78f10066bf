// Stand-in for the Facebook Android SDK (12.1.0), whose initialisation calls graph.facebook.com and whose login
// needs the Facebook app or its web dialog, neither of which can be had here. Only the members the app calls;
// nobody is ever signed in: a login attempt reports an error to the registered callback.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }

    /** As the SDK's: the message alone (the app compares it with known messages). */
    @Override
    public String toString() {
        return getMessage();
    }
}
