/*
 * Part of the server stand-in (see Backend): the child's home page: subjects of the child's grade, last played, player details, settings, referral code, logout and the parent sign-in that refreshes the family.
 */
package backend;

import org.json.JSONException;

class Home {
    private final Backend b;

    Home(Backend backend) {
        b = backend;
    }

    void register() throws JSONException {
    }
}
