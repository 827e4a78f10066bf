/*
 * Part of the server stand-in (see Backend): linking a child to a school, the school feed, timetable and calendar.
 */
package backend;

import org.json.JSONException;

class Schools {
    private final Backend b;

    Schools(Backend backend) {
        b = backend;
    }

    void register() throws JSONException {
    }
}
