// Stand-in for the Facebook Android SDK (12.1.0), whose initialisation calls graph.facebook.com and whose login
// needs the Facebook app or its web dialog, neither of which can be had here. Only the members the app calls;
// nobody is ever signed in: a login attempt reports an error to the registered callback.
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK
}
