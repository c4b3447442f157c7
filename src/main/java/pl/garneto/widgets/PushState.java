/*
 * Keeps each company's push notification settings as encrypted JSON under "push_<COMPANY>",
 * alongside an installation id, a revocation queue ("push_revoke") and a list of seen events
 * ("push_seen"). Each settings entry carries the profile generation and a random binding, and
 * settings only count while that generation equals the stored profile's. set() first queues the
 * old binding through detach, then writes a fresh binding. logout() hands queued rows plus the
 * live binding to PushManager.revokeOnce, and revokeDone() later drops rows by binding. Most
 * read-modify-write steps hold the SecureStore.class lock that SecureStore.read and write also
 * take.
 */
package pl.garneto.widgets;

import android.content.Context;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class PushState {
    private final SecureStore store;
    PushState(Context context) { store = new SecureStore(context); }
    /**
     * On the first call a random UUID is created and saved, and later calls return it. If the
     * stored entry cannot be decrypted, SecureStore.read deletes it and returns null, so a new id
     * is generated.
     */
    String installation() throws Exception { synchronized (SecureStore.class) {
        JSONObject current = store.read("push_installation");
        if (current == null) {
            current = new JSONObject().put("id", UUID.randomUUID().toString());
            store.write("push_installation", current);
        }
        return current.getString("id");
    }}
    JSONObject prefs(Company company) { synchronized (SecureStore.class) {
        Models.Profile profile = store.profile(company);
        JSONObject value = store.read("push_" + company.name());
        // Returns null when no profile is connected, no settings are stored, or the generations
        // differ. For example, profile generation "b" against stored "a" gives null, so settings
        // left from an earlier connection act as all disabled.
        return profile == null || value == null
                || !profile.generation.equals(value.optString("generation")) ? null : value;
    }}
    boolean enabled(Company company, String kind) {
        // A missing kind key reads as false through optBoolean.
        JSONObject value = prefs(company); return value != null && value.optBoolean(kind);
    }
    boolean any() {
        for (Company company : Company.values()) {
            if (enabled(company, "tickets") || enabled(company, "messages")) return true;
        }
        return false;
    }
    /**
     * Throws when the company has no connected profile.
     */
    void set(Context context, Company company, boolean tickets, boolean messages) throws Exception {
        synchronized (SecureStore.class) {
            Models.Profile profile = store.profile(company);
            if (profile == null) throw new Exception("Najpierw połącz konto firmy.");
            // Runs before the write below so that detach still sees the old entry and can queue
            // its binding.
            detach(context, company, profile.json());
            // Every save gets a new random binding, so targets built for an earlier binding stop
            // matching in current() and allows().
            JSONObject value = new JSONObject().put("generation", profile.generation)
                    .put("binding", UUID.randomUUID().toString()).put("tickets", tickets)
                    .put("messages", messages).put("status", "Zapisywanie ustawień…");
            store.write("push_" + company.name(), value);
            PushManager.cancel(context, company);
        }
    }
    // Queues the previous binding of this profile for revocation, keeping at most 20 entries.
    static void detach(Context context, Company company, JSONObject profile) {
        synchronized (SecureStore.class) {
            SecureStore store = new SecureStore(context);
            JSONObject old = store.read("push_" + company.name());
            // Nothing is queued when there are no old settings, when the generation differs, or
            // when neither kind was enabled, because no binding is active then.
            if (profile == null || old == null
                    || !profile.optString("generation").equals(old.optString("generation"))
                    || (!old.optBoolean("tickets") && !old.optBoolean("messages"))) return;
            try {
                JSONObject current = store.read("push_revoke");
                JSONArray oldRows = current == null ? new JSONArray() : current.optJSONArray("rows");
                if (oldRows == null) oldRows = new JSONArray();
                JSONArray rows = new JSONArray();
                // Copies only the newest 19 rows before adding one. For example, with 25 old rows
                // the loop starts at index 6, copies 19, and the new row makes 20.
                for (int index = Math.max(0, oldRows.length() - 19); index < oldRows.length(); index++) {
                    rows.put(oldRows.get(index));
                }
                rows.put(new JSONObject().put("profile", profile)
                        .put("binding", old.getString("binding"))
                        .put("created", System.currentTimeMillis()));
                store.write("push_revoke", new JSONObject().put("rows", rows));
            } catch (Exception ignored) {}
        }
    }
    static void logout(Context context, Company company, JSONObject profile) {
        synchronized (SecureStore.class) {
            SecureStore store = new SecureStore(context);
            JSONArray revoke = new JSONArray();
            JSONArray keep = new JSONArray();
            JSONObject current = store.read("push_revoke");
            JSONArray rows = current == null ? new JSONArray() : Models.array(current, "rows");
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.optJSONObject(index);
                if (row == null) continue;
                JSONObject old = row.optJSONObject("profile");
                // Rows whose stored profile has a "company" field equal to this company go to
                // revoke, and the rest are kept. Non-object rows are skipped and so are dropped
                // from both.
                if (old != null && company.name().equals(old.optString("company"))) revoke.put(row);
                else keep.put(row);
            }
            JSONObject push = store.read("push_" + company.name());
            try {
                // The live binding is added only when its generation matches the profile being
                // logged out. This row has no "created" time.
                if (profile != null && push != null
                        && profile.optString("generation").equals(push.optString("generation"))) {
                    revoke.put(new JSONObject().put("profile", profile)
                            .put("binding", push.optString("binding")));
                }
                // Only the other companies' rows are written back. If that write fails, the whole
                // queue is removed instead.
                store.write("push_revoke", new JSONObject().put("rows", keep));
            } catch (Exception ignored) {
                store.remove("push_revoke");
            }
            // Revocation is requested even when the queue write failed, and still inside the lock.
            if (revoke.length() > 0) PushManager.revokeOnce(context, revoke);
        }
    }
    JSONArray revocations() {
        JSONObject value = store.read("push_revoke");
        return value == null ? new JSONArray() : Models.array(value, "rows");
    }
    /**
     * Reads the queue through revocations() while holding the lock, so the filter and the rewrite
     * are not interleaved with other writers.
     */
    void revokeDone(String binding) throws Exception { synchronized (SecureStore.class) {
        JSONArray old = revocations();
        JSONArray rows = new JSONArray();
        for (int index = 0; index < old.length(); index++) {
            JSONObject row = old.getJSONObject(index);
            // Every row with this binding is dropped, so duplicates go together.
            if (!binding.equals(row.optString("binding"))) rows.put(row);
        }
        store.write("push_revoke", new JSONObject().put("rows", rows));
    }}
    /**
     * prefs() already checks the generation against the stored profile. This method also requires
     * the target's binding to equal the current one.
     */
    boolean current(Models.Profile profile, JSONObject target) {
        JSONObject value = prefs(profile.company);
        return value != null && profile.generation.equals(value.optString("generation"))
                && target.optString("binding").equals(value.optString("binding"));
    }
    void status(Models.Profile profile, JSONObject target, String status) {
        synchronized (SecureStore.class) {
            try {
                // A status report for a binding that has since been replaced or logged out is
                // ignored, so it cannot overwrite the new entry's status.
                if (!current(profile, target)) return;
                JSONObject value = prefs(profile.company);
                value.put("status", status); store.write("push_" + profile.company.name(), value);
            } catch (Exception ignored) {}
        }
    }
    /**
     * A null target is refused. Otherwise the decision is left to PushPolicy.allowed, using the
     * current binding and both flags.
     */
    boolean allows(PushPolicy.Target target) {
        if (target == null) return false;
        JSONObject value = prefs(target.company);
        return value != null && PushPolicy.allowed(target, target.company,
                value.optString("binding"), value.optBoolean("tickets"), value.optBoolean("messages"));
    }
    boolean seen(PushPolicy.Target target) {
        JSONObject value = store.read("push_seen");
        JSONArray rows = value == null ? new JSONArray() : Models.array(value, "rows");
        // An event is identified as "COMPANY:binding:event", the same format remember() stores.
        String id = target.company.name() + ":" + target.binding + ":" + target.event;
        for (int index = 0; index < rows.length(); index++) if (id.equals(rows.optString(index))) return true;
        return false;
    }
    void remember(PushPolicy.Target target) throws Exception {
        JSONObject value = store.read("push_seen");
        JSONArray old = value == null ? new JSONArray() : Models.array(value, "rows");
        JSONArray rows = new JSONArray();
        // Keeps the newest 255 ids, so the list holds at most 256 with the new one. For example,
        // 300 old ids start the copy at index 45.
        for (int index = Math.max(0, old.length() - 255); index < old.length(); index++) rows.put(old.get(index));
        rows.put(target.company.name() + ":" + target.binding + ":" + target.event);
        store.write("push_seen", new JSONObject().put("rows", rows));
    }
}
