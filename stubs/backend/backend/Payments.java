/*
 * Part of the server stand-in (see Backend): membership packs, bite-size packs, coupons, orders and the payment checksum.
 */
package backend;

import org.json.JSONException;

class Payments {
    private final Backend b;

    Payments(Backend backend) {
        b = backend;
    }

    void register() throws JSONException {
    }
}
