/*
 * Part of the server stand-in (see Backend): the parent's log of quizzes played and the review of one quiz.
 */
package backend;

import org.json.JSONException;

class Logs {
    private final Backend b;

    Logs(Backend backend) {
        b = backend;
    }

    void register() throws JSONException {
    }
}
