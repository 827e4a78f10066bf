/*
 * Part of the server stand-in (see Backend): the parent's reports.
 */
package backend;

import org.json.JSONException;

class Reports {
    private final Backend b;

    Reports(Backend backend) {
        b = backend;
    }

    void register() throws JSONException {
    }
}
