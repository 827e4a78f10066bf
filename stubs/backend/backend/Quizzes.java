/*
 * Part of the server stand-in (see Backend): quiz questions per skill and level, and submitting a quiz.
 */
package backend;

import org.json.JSONException;

class Quizzes {
    private final Backend b;

    Quizzes(Backend backend) {
        b = backend;
    }

    void register() throws JSONException {
    }
}
