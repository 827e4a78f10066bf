/*
 * Part of the server stand-in (see Backend): notifications and offers.
 *
 * Each item of Backend.notifications belongs to a child (ChildId) and its parent (ParentId), or to a parent
 * alone (no ChildId). ActionType "Push" is a notification, "Offers" an offer with a CouponCode. Rules:
 * - getNotification lists the child's items (request_name "Parent": the parent's, child_id being the
 *   parent's id), newest first, without the offers moved to the log; QId is the item's NId.
 * - getNotificationStatus (qId): the app opened that item: it is read. The unread items are what
 *   getNotificationCount (Home) counts.
 * - updateNotificationStatus (child_id, parent_id): the app showed the child's list: its items are marked
 *   opened (not read: an item is read only when the app reports it by its qId).
 * - getMoveOfferToLog (qId): the offer was used: it leaves the list and the count.
 * Seeded ("notifications" in seed.json): a one-child family (families) and items by the family's mobile
 * number and the child's first name (messages). Accounts.addChild adds a welcome notification for every new
 * child; Quizzes adds one for a cleared level.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class Notifications {
    private final Backend b;

    Notifications(Backend backend) {
        b = backend;
    }

    void register() throws JSONException {
        JSONObject seed = b.seed.getJSONObject("notifications");
        Accounts accounts = new Accounts(b);
        JSONArray families = seed.getJSONArray("families");
        for (int i = 0; i < families.length(); i++) {
            JSONObject family = families.getJSONObject(i);
            JSONObject parent = accounts.newParent(family.getString("parent_name"), family.getString("mobile_number"),
                    family.getString("email"), family.getString("pin"), 1);
            JSONArray children = family.getJSONArray("children");
            for (int c = 0; c < children.length(); c++) {
                accounts.addChild(parent, children.getJSONObject(c));
            }
        }
        JSONArray messages = seed.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            JSONObject parent = b.parentByMobile(m.getString("mobile"));
            String childId = null;
            JSONArray children = b.childrenOf(parent);
            for (int c = 0; c < children.length(); c++) {
                if (children.getJSONObject(c).getString("first_name").equals(m.optString("child"))) {
                    childId = children.getJSONObject(c).getString("child_id");
                }
            }
            b.notify(childId, parent.getString("parent_id"), m.getString("ActionType"), m.getString("Title"),
                    m.getString("Message"), m.optString("CouponCode", null)).put("ProcessAt", m.getString("ProcessAt"));
        }
        b.route("POST /ws/getNotification", this::list);
        b.route("POST /ws/getNotificationStatus", r -> {
            JSONObject n = item(r.json().optInt("qId"));
            if (n == null) {
                return Backend.json(Backend.fail(404, "No such notification"));
            }
            n.put("read", true);
            return Backend.json(Backend.ok(new JSONObject().put("NId", n.getInt("NId")).put("read", true)));
        });
        b.route("POST /ws/updateNotificationStatus", r -> {
            JSONObject request = r.json();
            int opened = 0;
            for (JSONObject n : owned(request.optString("child_id"), false)) {
                n.put("opened", true);
                opened++;
            }
            return Backend.json(Backend.ok(new JSONObject().put("opened", opened)));
        });
        b.route("POST /ws/getMoveOfferToLog", r -> {
            JSONObject n = item(r.json().optInt("qId"));
            if (n == null || n.optString("CouponCode").isEmpty()) {
                return Backend.json(Backend.fail(404, "No such offer"));
            }
            n.put("logged", true).put("read", true);
            return Backend.json(Backend.ok(new JSONObject().put("NId", n.getInt("NId")).put("logged", true)));
        });
    }

    private Backend.Reply list(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        boolean parent = "Parent".equalsIgnoreCase(request.optString("request_name"));
        String id = request.optString("child_id");
        if (parent ? b.parentById(id) == null : !b.children.containsKey(id)) {
            return Backend.json(Backend.fail(404, parent ? "No such parent" : "No such child"));
        }
        List<JSONObject> items = owned(id, parent);
        items.sort((x, y) -> {
            int byTime = y.optString("ProcessAt").compareTo(x.optString("ProcessAt"));
            return byTime != 0 ? byTime : Integer.compare(y.optInt("NId"), x.optInt("NId"));
        });
        int offers = 0;
        for (JSONObject n : items) {
            if (!n.optString("CouponCode").isEmpty() && !n.optBoolean("read")) {
                offers++;
            }
        }
        JSONArray data = new JSONArray();
        for (JSONObject n : items) {
            data.put(new JSONObject().put("NId", n.getInt("NId")).put("QId", n.getInt("NId"))
                    .put("ChildId", n.optString("ChildId")).put("ParentId", n.optString("ParentId"))
                    .put("ActionType", n.getString("ActionType")).put("Title", n.getString("Title"))
                    .put("Message", n.getString("Message")).put("CouponCode", n.optString("CouponCode"))
                    .put("ProcessAt", n.getString("ProcessAt")).put("offerCount", offers));
        }
        return Backend.json(Backend.ok(data));
    }

    /** The child's items (or the parent's, with parent), without the offers moved to the log. */
    private List<JSONObject> owned(String id, boolean parent) {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject n : b.notifications) {
            if (!n.optBoolean("logged") && id.equals(n.optString(parent ? "ParentId" : "ChildId"))) {
                items.add(n);
            }
        }
        return items;
    }

    private JSONObject item(int nId) {
        for (JSONObject n : b.notifications) {
            if (n.optInt("NId") == nId && !n.optBoolean("logged")) {
                return n;
            }
        }
        return null;
    }
}
