/*
 * Part of the server stand-in (see Backend): adding and editing children, the parent's profile and PIN, cities and schools.
 */
package backend;

import org.json.JSONException;

class Family {
    private final Backend b;

    Family(Backend backend) {
        b = backend;
    }

    void register() throws JSONException {
    }
}
