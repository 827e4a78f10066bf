/*
 * Part of the server stand-in (see Backend): the e-mail sign-in and the older sign-up path, and the SMS OTP service.
 */
package backend;

import org.json.JSONException;

class EmailSignIn {
    private final Backend b;

    EmailSignIn(Backend backend) {
        b = backend;
    }

    void register() throws JSONException {
    }
}
