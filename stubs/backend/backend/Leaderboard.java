/*
 * Part of the server stand-in (see Backend): the leaderboard and achievements.
 */
package backend;

import org.json.JSONException;

class Leaderboard {
    private final Backend b;

    Leaderboard(Backend backend) {
        b = backend;
    }

    void register() throws JSONException {
    }
}
