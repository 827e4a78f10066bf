/*
 * Part of the server stand-in (see Backend): membership packs, bite-size packs, coupons, orders and the payment checksum.
 * Seed "payments": membershipPacks (pre-tax price), biteSizeMonths (a subject/topic/skill pack's price for 1, 3, 6
 * and 12 months, as multiples of the catalogue's monthly price), coupons (percent or amount off the pre-tax price,
 * for "membership", "bitesize" or "all", until valid_until) and the merchant key that signs checksums.
 * Buying makes an order (Backend.orders, status "created"); only an order status update that reports the payment
 * makes it "paid" and grants the membership (the child's remaining_days) or the pack (Backend.packs); any other
 * update makes it "failed".
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class Payments {
    private final Backend b;

    Payments(Backend backend) {
        b = backend;
    }

    void register() throws JSONException {
        b.route("POST /ws/getMembershipDetails", r -> Backend.json(Backend.ok(new JSONObject().put("packs", packs()))));
        b.route("POST /ws/getValidateCouponCode", this::validateMembershipCoupon);
        b.route("POST /ws/getBuyMembershipPack", this::buyMembership);
        b.route("POST /ws/getUpdateOrderStatus", this::updateMembershipOrders);
        b.route("POST /ws/getBiteSizeMembershipDetails", this::biteSizeDetails);
        b.route("POST /ws/getBiteSizeValidateCouponCode", this::validateBiteSizeCoupon);
        b.route("POST /ws/getBuyBiteSizeMembershipPack", this::buyBiteSize);
        b.route("POST /ws/getBiteSizeUpdateOrderStatus", this::updateBiteSizeOrder);
        b.route("POST /ws/getUserExistByPayment", r -> {
            String childId = r.json().optString("child_id");
            boolean paid = false;
            for (JSONObject order : b.orders.values()) {
                paid |= order.getString("child_id").equals(childId) && "paid".equals(order.getString("status"));
            }
            return Backend.json(Backend.ok(paid));
        });
        b.route("POST /generateChecksum.php", this::checksum);
    }

    private JSONObject seed() throws JSONException {
        return b.seed.getJSONObject("payments");
    }

    // ---- membership ----

    private JSONArray packs() throws JSONException {
        JSONArray packs = new JSONArray();
        JSONArray seeded = seed().getJSONArray("membershipPacks");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject pack = seeded.getJSONObject(i);
            int price = pack.getInt("price");
            double withTax = b.catalog.withTax(price);
            packs.put(new JSONObject().put("pack_id", pack.getInt("pack_id")).put("title", pack.getString("title"))
                    .put("description", pack.getString("description")).put("amount", price)
                    .put("duration_in_days", pack.getInt("duration_in_days")).put("sku", pack.getString("sku"))
                    .put("child_count", pack.getInt("child_count")).put("AmountWithTax", withTax)
                    .put("tax_price", round2(withTax - price)));
        }
        return packs;
    }

    private JSONObject pack(int packId) throws JSONException {
        JSONArray seeded = seed().getJSONArray("membershipPacks");
        for (int i = 0; i < seeded.length(); i++) {
            if (seeded.getJSONObject(i).getInt("pack_id") == packId) {
                return seeded.getJSONObject(i);
            }
        }
        return null;
    }

    private Backend.Reply validateMembershipCoupon(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        JSONObject pack = pack(request.optInt("pack_id"));
        if (pack == null) {
            return Backend.json(Backend.fail(404, "No such pack"));
        }
        return Backend.json(Backend.ok(couponAnswer(request, pack.getInt("price"), "membership")));
    }

    private Backend.Reply buyMembership(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        JSONObject parent = b.parentById(request.optString("user_id"));
        JSONObject pack = pack(request.optInt("pack_id"));
        JSONArray childIds = request.optJSONArray("child_ids");
        if (parent == null || pack == null || childIds == null || childIds.length() != pack.getInt("child_count")) {
            return Backend.json(Backend.fail(400, "Invalid order"));
        }
        for (int i = 0; i < childIds.length(); i++) {
            if (!isChildOf(parent, childIds.getString(i))) {
                return Backend.json(Backend.fail(400, "Invalid order"));
            }
        }
        String coupon = request.optString("coupon_code");
        JSONObject amounts = amounts(coupon, pack.getInt("price"), "membership");
        JSONObject answer = new JSONObject().put("coupon_code", coupon).put("pack_id", pack.getInt("pack_id"))
                .put("total_amount", pack.getInt("price")).put("discount_amount", amounts.getInt("discount"))
                .put("transaction_amount", amounts.getDouble("withTax")).put("child_count", childIds.length())
                .put("child_ids", childIds);
        JSONArray orderIds = new JSONArray();
        if (!coupon.isEmpty() && !amounts.getBoolean("valid")) {
            answer.put("status", "failed").put("message", "The coupon is not valid");
        } else if (Math.abs(request.optDouble("transaction_amount", 0) - amounts.getDouble("withTax")) > 1) {
            answer.put("status", "failed").put("message", "The amount does not match the pack's price");
        } else {
            for (int i = 0; i < childIds.length(); i++) {
                JSONObject order = newOrder(parent, childIds.getString(i), "membership", amounts.getDouble("withTax"))
                        .put("pack_id", pack.getInt("pack_id")).put("days", pack.getInt("duration_in_days")).put("coupon_code", coupon);
                orderIds.put(order.getInt("order_id"));
            }
            answer.put("status", "created").put("message", "Order created");
        }
        return Backend.json(Backend.ok(answer.put("order_ids", orderIds)));
    }

    /** The app reports the gateway's answer: a transaction id when it was paid, none when it was not. */
    private Backend.Reply updateMembershipOrders(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        JSONArray orderIds = request.optJSONArray("order_ids");
        boolean paid = !request.optString("transaction_id").isEmpty();
        StringBuilder names = new StringBuilder();
        for (int i = 0; orderIds != null && i < orderIds.length(); i++) {
            JSONObject order = b.orders.get(orderIds.getString(i));
            if (order == null || !order.getString("parent_id").equals(request.optString("user_id"))
                    || !"created".equals(order.getString("status"))) {
                return Backend.json(Backend.ok(new JSONObject().put("StatusCode", 404).put("message", "No such order")));
            }
            order.put("status", paid ? "paid" : "failed").put("transaction_id", request.optString("transaction_id"));
            if (paid) {
                JSONObject child = b.children.get(order.getString("child_id"));
                int days = order.getInt("days") + (child.optBoolean("in_trial_mode") ? 0 : Math.max(0, child.optInt("remaining_days")));
                child.put("remaining_days", days).put("in_trial_mode", false);
                names.append(names.length() == 0 ? "" : ", ").append(child.optString("first_name"));
            }
        }
        return Backend.json(Backend.ok(paid
                ? new JSONObject().put("StatusCode", 200).put("message", "Payment successful! " + names + " can now play every subject.")
                : new JSONObject().put("StatusCode", 500).put("message", "The payment did not go through. Please try again.")));
    }

    // ---- bite-size packs of a subject, topic or skill ----

    /** {kind, id, monthly price} of what the request names (SUBJECT/TOPIC/SKILL, or subjectId/topicId/skillId), or null. */
    private Object[] item(String type, int id) throws JSONException {
        String kind = type.toLowerCase();
        JSONObject item = kind.equals("subject") ? b.catalog.subject(id) : kind.equals("topic") ? b.catalog.topic(id)
                : kind.equals("skill") ? b.catalog.skill(id) : null;
        return item == null ? null : new Object[]{kind, id, item.getInt("price")};
    }

    private Object[] item(JSONObject request) throws JSONException {
        return request.optInt("skillId", -1) > 0 ? item("skill", request.getInt("skillId"))
                : request.optInt("topicId", -1) > 0 ? item("topic", request.getInt("topicId"))
                : item("subject", request.optInt("subjectId", -1));
    }

    private int price(int monthly, int months) throws JSONException {
        return (int) Math.round(monthly * seed().getJSONObject("biteSizeMonths").getDouble(String.valueOf(months)));
    }

    /** The number of months whose price is that amount, or 0. */
    private int monthsOf(Object[] item, double amount) throws JSONException {
        for (int months : new int[]{1, 3, 6, 12}) {
            if (Math.abs(price((int) item[2], months) - amount) < 0.01) {
                return months;
            }
        }
        return 0;
    }

    private Backend.Reply biteSizeDetails(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        Object[] item = item(request.optString("type"), request.optInt("Id"));
        if (item == null) {
            return Backend.json(Backend.fail(404, "No such pack"));
        }
        JSONObject prices = new JSONObject().put("id", item[1]).put("paymentName", item[0]);
        for (int months : new int[]{1, 3, 6, 12}) {
            int price = price((int) item[2], months);
            double withTax = b.catalog.withTax(price);
            prices.put("M" + months + "Price", price).put("M" + months + "PriceWithTax", withTax)
                    .put("M" + months + "TaxPrice", round2(withTax - price));
        }
        return Backend.json(Backend.ok(new JSONObject().put("GetBiteSizePaymentData", new JSONArray().put(prices))));
    }

    private Backend.Reply validateBiteSizeCoupon(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        Object[] item = item(request);
        double total = request.optDouble("total_amount", 0);
        if (item == null || monthsOf(item, total) == 0) {
            return Backend.json(Backend.fail(400, "Unknown price"));
        }
        return Backend.json(Backend.ok(couponAnswer(request, (int) Math.round(total), "bitesize")));
    }

    private Backend.Reply buyBiteSize(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        JSONObject parent = b.parentById(request.optString("user_id"));
        String childId = request.optString("child_id");
        Object[] item = item(request);
        int months = item == null ? 0 : monthsOf(item, request.optDouble("total_amount", 0));
        if (parent == null || !isChildOf(parent, childId) || months == 0) {
            return Backend.json(Backend.fail(400, "Invalid order"));
        }
        int price = price((int) item[2], months);
        String coupon = request.optString("coupon_code");
        JSONObject amounts = amounts(coupon, price, "bitesize");
        JSONObject answer = new JSONObject().put("coupon_code", coupon).put("pack_id", item[1]).put("total_amount", price)
                .put("discount_amount", amounts.getInt("discount")).put("transaction_amount", amounts.getDouble("withTax"))
                .put("child_count", 1).put("child_ids", new JSONArray().put(Integer.parseInt(childId)));
        if (!coupon.isEmpty() && !amounts.getBoolean("valid")) {
            return Backend.json(Backend.ok(answer.put("status", "failed").put("order_id", "")));
        }
        if (Math.abs(request.optDouble("transaction_amount", 0) - amounts.getDouble("withTax")) > 1) {
            return Backend.json(Backend.ok(answer.put("status", "failed").put("order_id", "")));
        }
        JSONObject order = newOrder(parent, childId, (String) item[0], amounts.getDouble("withTax"))
                .put("item_id", item[1]).put("days", months * 30).put("coupon_code", coupon);
        return Backend.json(Backend.ok(answer.put("status", "created").put("order_id", order.getString("order_id"))));
    }

    /** status "success" (the gateway's answer, as the app reports it) pays the order; anything else fails it. */
    private Backend.Reply updateBiteSizeOrder(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        JSONObject order = b.orders.get(request.optString("order_id"));
        if (order == null || !order.getString("child_id").equals(request.optString("child_id"))
                || !"created".equals(order.getString("status"))) {
            return Backend.json(Backend.fail(404, "No such order"));
        }
        boolean paid = "success".equalsIgnoreCase(request.optString("status"));
        order.put("status", paid ? "paid" : "failed").put("transaction_id", request.optString("transaction_id"));
        if (paid) {
            grant(order.getString("child_id"), order.getString("kind"), order.getInt("item_id"), order.getInt("days"));
        }
        return Backend.json(Backend.ok(new JSONObject().put("order_id", order.getString("order_id")).put("status", order.getString("status"))));
    }

    /** Adds the days to the pack and to every topic and skill it holds (Backend.packs, read by Catalog.remainingDays). */
    private void grant(String childId, String kind, int id, int days) throws JSONException {
        Set<String> keys = new LinkedHashSet<>();
        for (JSONObject[] path : b.catalog.paths()) {
            int level = kind.equals("subject") ? 0 : kind.equals("topic") ? 1 : 2;
            if (path[level].getInt(kind + "_id") == id) {
                for (int l = level; l < 3; l++) {
                    String part = l == 0 ? "subject" : l == 1 ? "topic" : "skill";
                    keys.add(childId + "/" + part + "/" + path[l].getInt(part + "_id"));
                }
            }
        }
        for (String key : keys) {
            b.packs.merge(key, days, Integer::sum);
        }
    }

    // ---- coupons, orders, checksum ----

    /** What a coupon makes of a pre-tax price: valid, discount (whole rupees), toPay, withTax, tax. */
    private JSONObject amounts(String code, int price, String kind) throws JSONException {
        JSONObject coupon = coupon(code, kind);
        int discount = 0;
        if (coupon != null) {
            discount = coupon.has("percent") ? (int) Math.round(price * coupon.getDouble("percent") / 100)
                    : Math.min(price, coupon.getInt("amount"));
        }
        int toPay = price - discount;
        double withTax = b.catalog.withTax(toPay);
        return new JSONObject().put("valid", coupon != null).put("discount", discount).put("toPay", toPay)
                .put("withTax", withTax).put("tax", round2(withTax - toPay));
    }

    /** The seeded coupon of that code that may be used now for a "membership" or a "bitesize" pack, or null. */
    private JSONObject coupon(String code, String kind) throws JSONException {
        JSONArray coupons = seed().getJSONArray("coupons");
        String today = Backend.now().substring(0, 10);
        for (int i = 0; i < coupons.length(); i++) {
            JSONObject coupon = coupons.getJSONObject(i);
            if (coupon.getString("code").equalsIgnoreCase(code.trim())
                    && (coupon.getString("applies_to").equals("all") || coupon.getString("applies_to").equals(kind))
                    && today.compareTo(coupon.getString("valid_until")) <= 0) {
                return coupon;
            }
        }
        return null;
    }

    /** What the coupon takes off the first membership pack's price if a pack of that kind takes it now, else -1 (Home's best coupon). */
    int discount(String code, String kind) throws JSONException {
        JSONObject amounts = amounts(code, seed().getJSONArray("membershipPacks").getJSONObject(0).getInt("price"), kind);
        return amounts.getBoolean("valid") ? amounts.getInt("discount") : -1;
    }

    private JSONObject couponAnswer(JSONObject request, int price, String kind) throws JSONException {
        String code = request.optString("coupon_code");
        JSONObject amounts = amounts(code, price, kind);
        return new JSONObject().put("is_valid", amounts.getBoolean("valid") ? "yes" : "no").put("coupon_code", code)
                .put("pack_id", request.optInt("pack_id")).put("total_amount", price)
                .put("child_count", request.optInt("child_count", 1)).put("discount_amount", amounts.getInt("discount"))
                .put("amount_tobe_paid", amounts.getInt("toPay")).put("sku_discount_pack", request.optString("product_code"))
                .put("discount_pack_id", 0).put("amount_tobe_paidWithTax", amounts.getDouble("withTax"))
                .put("tax_price", amounts.getDouble("tax"));
    }

    private JSONObject newOrder(JSONObject parent, String childId, String kind, double amount) throws JSONException {
        String id = b.newId();
        JSONObject order = new JSONObject().put("order_id", id).put("parent_id", parent.getString("parent_id"))
                .put("child_id", childId).put("kind", kind).put("amount", amount).put("status", "created")
                .put("created_time", Backend.now());
        b.orders.put(id, order);
        return order;
    }

    private boolean isChildOf(JSONObject parent, String childId) throws JSONException {
        JSONArray children = parent.getJSONArray("children");
        for (int i = 0; i < children.length(); i++) {
            if (children.getString(i).equals(childId)) {
                return true;
            }
        }
        return false;
    }

    /** Signs the Paytm order parameters of a created order: SHA-256 of the sorted fields and the merchant key. */
    private Backend.Reply checksum(Backend.Request r) throws Exception {
        Map<String, String> fields = new TreeMap<>(r.form());
        JSONObject order = b.orders.get(fields.getOrDefault("ORDER_ID", ""));
        if (fields.getOrDefault("MID", "").isEmpty() || order == null || !"created".equals(order.getString("status"))) {
            return new Backend.Reply(400, new JSONObject().put("ORDER_ID", fields.get("ORDER_ID")).put("payt_STATUS", "2"));
        }
        // Paytm's own checksum adds a random salt and then encrypts the salted SHA-256 hash with
        // the merchant key; this stub only hashes the '|'-joined values, sorted by field name and
        // followed by the key, so the same fields always give the same hex string.
        StringBuilder text = new StringBuilder();
        for (String value : fields.values()) {
            text.append(value).append('|');
        }
        text.append(seed().getString("merchantKey"));
        StringBuilder hex = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", x));
        }
        return Backend.json(new JSONObject().put("CHECKSUMHASH", hex.toString()).put("ORDER_ID", fields.get("ORDER_ID")).put("payt_STATUS", "1"));
    }

    private static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }
}
