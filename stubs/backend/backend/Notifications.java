/*
 * Part of the server stand-in (see Backend): notifications and offers.
 */
package backend;

import org.json.JSONException;

class Notifications {
    private final Backend b;

    Notifications(Backend backend) {
        b = backend;
    }

    void register() throws JSONException {
    }
}
