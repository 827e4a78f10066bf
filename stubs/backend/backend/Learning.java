/*
 * Part of the server stand-in (see Backend): topics and skills, the learning vault, videos, the level mountain, pre/post status and deep links.
 */
package backend;

import org.json.JSONException;

class Learning {
    private final Backend b;

    Learning(Backend backend) {
        b = backend;
    }

    void register() throws JSONException {
    }
}
