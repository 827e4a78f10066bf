/*
 * Part of the server stand-in (see Backend): the spoken English quiz: its sentences, the score call and its review.
 */
package backend;

import org.json.JSONException;

class SpokenQuizzes {
    private final Backend b;

    SpokenQuizzes(Backend backend) {
        b = backend;
    }

    void register() throws JSONException {
    }
}
