/*
 * Builds the JSON snapshot a dashboard shows for one Odoo profile by making JSON-RPC model calls
 * through an OdooClient. fetch first confirms that the session still belongs to the profile's user
 * and that the user is not a share account. It then fills three sections: tickets, field
 * maintenance for the current Warsaw day, and messages. Each section is fetched inside its own try
 * block, so a failing section becomes a Polish error string and an ok flag. Authentication
 * problems escape through problem() and abort the whole call. Every query goes through rows or
 * count, which reject malformed replies before the data is used.
 */
package pl.garneto.widgets;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DashboardClient {
    private final OdooClient client;

    public DashboardClient() {
        this(new OdooClient());
    }

    public DashboardClient(OdooClient client) {
        this.client = client;
    }

    /**
     * Builds one Odoo domain triple such as ["priority", "in", ["1","2","3"]]. Callers append
     * these to a JSONArray, where consecutive triples are implicitly ANDed.
     */
    public static JSONArray term(String field, String operator, Object value) {
        return new JSONArray().put(field).put(operator).put(value);
    }

    /**
     * Returns a fresh array on each call, so callers can append terms to it without affecting
     * other domains. Every ticket and maintenance query starts here to stay within the profile's
     * company.
     */
    private JSONArray base(Models.Profile profile) {
        return new JSONArray().put(term("company_id", "=", profile.companyId));
    }

    /**
     * Narrows the company domain to tickets that are neither closed nor cancelled.
     */
    JSONArray open(Models.Profile profile) {
        return base(profile)
                .put(term("is_closed", "=", false))
                .put(term("is_cancelled", "=", false));
    }

    /**
     * Splits on commas without trimming, so field lists must not contain spaces around the commas.
     */
    private JSONArray fields(String fields) {
        JSONArray result = new JSONArray();
        for (String field : fields.split(",")) result.put(field);
        return result;
    }

    /**
     * Runs search_read with the domain as the single positional argument and fields, limit and
     * order as keywords. A reply that is not an array, that has more rows than requested, or that
     * contains any row without a positive id is rejected as a whole. A partially valid list is
     * therefore never returned.
     */
    public JSONArray rows(
            Models.Profile profile,
            String model,
            JSONArray domain,
            String fields,
            int limit,
            String order
    ) throws Exception {
        Object result = client.callModel(
                profile,
                model,
                "search_read",
                new JSONArray().put(domain),
                new JSONObject().put("fields", fields(fields)).put("limit", limit).put("order", order)
        );
        // Getting more rows than the limit asked for means the server ignored the request, so the
        // reply is treated as malformed.
        if (!(result instanceof JSONArray array) || array.length() > limit) {
            throw new Exception("Nieprawidłowa odpowiedź");
        }
        for (int index = 0; index < array.length(); index++) {
            if (array.getJSONObject(index).optInt("id") <= 0) {
                throw new Exception("Nieprawidłowy wpis");
            }
        }
        return array;
    }

    /**
     * Returns the server-side total for the domain, independent of any row limit, so a count can
     * exceed the 12 rows listed beside it.
     */
    int count(Models.Profile profile, String model, JSONArray domain) throws Exception {
        Object result = client.callModel(profile, model, "search_count", new JSONArray().put(domain), new JSONObject());
        if (!(result instanceof Number number) || number.longValue() < 0) {
            throw new Exception("Nieprawidłowy licznik");
        }
        // Clamps to the int range. A count of 3,000,000,000 becomes 2,147,483,647 instead of
        // wrapping to a negative number.
        return (int) Math.min(number.longValue(), Integer.MAX_VALUE);
    }

    /**
     * Converts a section failure into a user-facing message. Authentication failures are rethrown,
     * so they end the whole fetch. Permission denials get a "no access" text, and every other
     * failure gets a retry text naming the section.
     */
    private static String problem(Exception error, String section) throws OdooClient.Problem {
        if (error instanceof OdooClient.Problem failure && failure.authentication) throw failure;
        return error instanceof OdooClient.Problem failure && failure.access
                ? "Brak uprawnień do sekcji „" + section + "”."
                : "Nie udało się odświeżyć sekcji „" + section + "”. Spróbuj ponownie.";
    }

    /**
     * Only the uid and share checks, and a failure in both the ticket and field sections, abort
     * the call. The message section may fail on its own while the result is still returned.
     */
    public JSONObject fetch(Models.Profile profile) throws Exception {
        JSONObject session = client.session(profile.company, profile.cookie, profile.agent);
        // If the server session now belongs to a different user than the one stored in the
        // profile, continuing would mix another account's data into this profile.
        if (session.optInt("uid") != profile.uid) {
            throw new OdooClient.Problem("Zmieniono konto. Połącz je ponownie.", true, false);
        }
        JSONArray user = rows(
                profile,
                "res.users",
                new JSONArray().put(term("id", "=", profile.uid)),
                "id,partner_id,share",
                1,
                "id"
        );
        // optBoolean defaults to true, so a reply without the share field is treated as a portal
        // account and refused.
        if (user.length() != 1 || user.getJSONObject(0).optBoolean("share", true)) {
            throw new OdooClient.Problem("Aplikacja wymaga konta pracownika serwisu.", false, true);
        }
        // The partner id identifies the user in mail queries: needaction, recipients, authorship
        // and channel membership.
        int partnerId = Models.relationId(user.getJSONObject(0), "partner_id");
        if (partnerId <= 0) throw new OdooClient.Problem("Nie udało się potwierdzić konta.", true, false);

        // Records the profile generation, which lets a consumer recognise results produced for an
        // older state of the profile.
        JSONObject result = new JSONObject().put("generation", profile.generation).put("schema", 2);
        boolean ticketAccessProblem = false;
        boolean fieldAccessProblem = false;
        try {
            // Copies four keys from the older summary call. JSONObject.get throws when a key is
            // missing, which marks the whole ticket section as failed.
            JSONObject legacy = client.fetch(profile);
            for (String key : new String[] {"rows", "new", "urgent", "unassigned"}) {
                result.put(key, legacy.get(key));
            }
            // Counts open tickets whose stage type is in_progress by filtering on a related field
            // path through stage_id.
            result.put("in_progress", count(
                    profile,
                    "hvac.ticket",
                    open(profile).put(term("stage_id.stage_type", "=", "in_progress"))
            ));
            // The latest 12 tickets of the company regardless of state, newest request first, with
            // id breaking ties.
            result.put("ticket_rows", rows(
                    profile,
                    "hvac.ticket",
                    base(profile),
                    "id,name,subject,location_id,equipment_id,stage_id,priority,date_request,is_closed,is_cancelled,user_id,write_date",
                    12,
                    "date_request desc, id desc"
            ));
            // Priorities "1" to "3" are sent as strings; open ones are sorted with the highest
            // priority first.
            result.put("urgent_rows", rows(
                    profile,
                    "hvac.ticket",
                    open(profile).put(term("priority", "in", new JSONArray().put("1").put("2").put("3"))),
                    "id,name,subject,location_id,equipment_id,stage_id,priority,date_request,is_closed,is_cancelled,user_id,write_date",
                    12,
                    "priority desc, date_request desc, id desc"
            ));
            // Open tickets with no user_id set.
            result.put("unassigned_rows", rows(
                    profile,
                    "hvac.ticket",
                    open(profile).put(term("user_id", "=", false)),
                    "id,name,subject,location_id,equipment_id,stage_id,priority,date_request,is_closed,is_cancelled,user_id,write_date",
                    12,
                    "date_request desc, id desc"
            ));
            result.put("tickets_ok", true);
        } catch (Exception error) {
            // Remembers whether the failure was a permission denial, for the combined error raised
            // below.
            ticketAccessProblem = error instanceof OdooClient.Problem failure && failure.access;
            result.put("ticket_error", problem(error, "Zgłoszenia")).put("tickets_ok", false);
        }
        try {
            // The day is taken in the Warsaw zone, so the "today" window follows local midnight
            // rather than the device or server zone.
            result.put("field", field(profile, LocalDate.now(ZoneId.of("Europe/Warsaw")))).put("field_ok", true);
        } catch (Exception error) {
            fieldAccessProblem = error instanceof OdooClient.Problem failure && failure.access;
            result.put("field_error", problem(error, "Teren")).put("field_ok", false);
        }
        // Only a denial in both sections is reported as an access problem.
        if (!result.optBoolean("tickets_ok") && !result.optBoolean("field_ok")) {
            throw new OdooClient.Problem(
                    "Brak dostępu lub połączenia z danymi serwisu. Spróbuj ponownie.",
                    false,
                    ticketAccessProblem && fieldAccessProblem
            );
        }
        // Messages are fetched only when at least one data section succeeded, because the check
        // above throws otherwise.
        try {
            result.put("messages", messages(profile, partnerId)).put("messages_ok", true);
        } catch (Exception error) {
            result.put("message_error", problem(error, "Wiadomości")).put("messages_ok", false);
        }
        return result.put("updated", System.currentTimeMillis());
    }

    /**
     * Converts local midnight in Warsaw to the UTC "yyyy-MM-dd HH:mm:ss" text used in domain
     * comparisons. With a +01:00 offset, midnight becomes 23:00:00 on the previous UTC day; with
     * +02:00 it becomes 22:00:00.
     */
    public static String dayBoundary(LocalDate day) {
        return day.atStartOfDay(ZoneId.of("Europe/Warsaw"))
                .withZoneSameInstant(ZoneOffset.UTC)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * The start is inclusive and the next local midnight is exclusive, so a request scheduled
     * exactly at the next local midnight belongs to tomorrow. All four counts and row lists are
     * company-scoped maintenance.request queries. Each row list is capped at 12, and the counts
     * carry the full totals.
     */
    public JSONObject field(Models.Profile profile, LocalDate today) throws Exception {
        String start = dayBoundary(today);
        String end = dayBoundary(today.plusDays(1));
        JSONArray dated = base(profile)
                .put(term("done", "=", false))
                .put(term("schedule_date", ">=", start))
                .put(term("schedule_date", "<", end));
        // Overdue requests are unfinished, actually scheduled, and scheduled before today's start.
        // The "!=" false term excludes requests with no date.
        JSONArray overdue = base(profile)
                .put(term("done", "=", false))
                .put(term("schedule_date", "!=", false))
                .put(term("schedule_date", "<", start));
        // Requests already signed on the service side whose linked portal document is still
        // pending.
        JSONArray pending = base(profile)
                .put(term("als_portal_document_id.state", "=", "pending"))
                .put(term("hvac_signed_date", "!=", false));

        return new JSONObject()
                .put("day", today.toString())
                .put("today", count(profile, "maintenance.request", dated))
                .put("overdue", count(profile, "maintenance.request", overdue))
                .put("pending", count(profile, "maintenance.request", pending))
                .put("done_today", count(
                        profile,
                        "maintenance.request",
                        base(profile).put(term("done", "=", true)).put(term("close_date", "=", today.toString()))
                ))
                .put("today_rows", rows(
                        profile,
                        "maintenance.request",
                        dated,
                        "id,name,hvac_site_id,equipment_id,user_id,stage_id,priority,schedule_date,close_date,done,hvac_operation_decision,hvac_signed_date,als_client_signed_at,write_date",
                        12,
                        "schedule_date asc, id asc"
                ))
                .put("overdue_rows", rows(
                        profile,
                        "maintenance.request",
                        overdue,
                        "id,name,hvac_site_id,equipment_id,user_id,stage_id,priority,schedule_date,close_date,done,hvac_operation_decision,hvac_signed_date,als_client_signed_at,write_date",
                        12,
                        "schedule_date asc, id asc"
                ))
                .put("signature_rows", rows(
                        profile,
                        "maintenance.request",
                        pending,
                        "id,name,hvac_site_id,equipment_id,user_id,stage_id,priority,schedule_date,close_date,done,hvac_operation_decision,hvac_signed_date,als_client_signed_at,write_date",
                        12,
                        "hvac_signed_date asc, id asc"
                ))
                .put("recent_rows", rows(
                        profile,
                        "maintenance.request",
                        base(profile),
                        "id,name,hvac_site_id,equipment_id,user_id,stage_id,priority,schedule_date,close_date,done,hvac_operation_decision,hvac_signed_date,als_client_signed_at,write_date",
                        12,
                        "write_date desc, id desc"
                ));
    }

    /**
     * Collects messages in two streams. One is the inbox: comments or emails that concern the user
     * or the user's private channels. The other is recent activity on tickets and maintenance
     * requests. Every message must point at a record the user can read, or at a channel the user
     * belongs to, or at no record at all. Only then are bodies loaded, for at most 20 messages per
     * stream. The limited flag reports that any source query reached its cap, so older items may
     * be missing.
     */
    public JSONObject messages(Models.Profile profile, int partnerId) throws Exception {
        JSONArray channels = rows(
                profile,
                "discuss.channel",
                new JSONArray().put(term("is_member", "=", true)),
                "id,name,channel_type",
                200,
                "id desc"
        );
        // Channels of any type other than "channel" count as private conversations; messages in
        // them reach the inbox even without a mention.
        JSONArray channelIds = new JSONArray();
        JSONArray privateChannelIds = new JSONArray();
        Map<Integer, String> channelNames = new HashMap<>();
        for (int index = 0; index < channels.length(); index++) {
            JSONObject channel = channels.getJSONObject(index);
            channelIds.put(channel.getInt("id"));
            channelNames.put(channel.getInt("id"), PlainText.preview(channel.optString("name")));
            if (!channel.optString("channel_type").equals("channel")) privateChannelIds.put(channel.getInt("id"));
        }

        // Maps a channel id to the user's new_message_separator. Messages with ids at or above it
        // count as unread.
        Map<Integer, Integer> separators = new HashMap<>();
        if (channelIds.length() > 0) {
            JSONArray members = rows(
                    profile,
                    "discuss.channel.member",
                    new JSONArray()
                            .put(term("partner_id", "=", partnerId))
                            .put(term("channel_id", "in", channelIds)),
                    "id,channel_id,new_message_separator",
                    200,
                    "id"
            );
            for (int index = 0; index < members.length(); index++) {
                JSONObject member = members.getJSONObject(index);
                // Keyed by the channel id taken from the channel_id relation, which is the key
                // normalize later uses to look up the separator.
                separators.put(Models.relationId(member, "channel_id"), member.optInt("new_message_separator"));
            }
        }

        // The inbox accepts messages on tickets, maintenance requests, channels, or none.
        JSONArray models = new JSONArray().put("hvac.ticket").put("maintenance.request").put("discuss.channel");
        // Domain in Odoo prefix notation: "|" and "&" combine the two terms that follow.
        JSONArray received = rows(
                profile,
                "mail.message",
                new JSONArray()
                        .put(term("message_type", "in", new JSONArray().put("comment").put("email")))
                        .put("|")
                        .put(term("model", "in", models))
                        .put(term("model", "=", false))
                        .put("|")
                        .put("|")
                        .put(term("needaction", "=", true))
                        .put(term("partner_ids", "in", new JSONArray().put(partnerId)))
                        .put("&")
                        .put(term("model", "=", "discuss.channel"))
                        .put(term("res_id", "in", privateChannelIds)),
                "id,model,res_id,date,author_id,needaction,subject",
                60,
                "date desc, id desc"
        );
        // Recent discussion on tickets and maintenance requests regardless of recipients. It can
        // overlap with the inbox stream.
        JSONArray operations = rows(
                profile,
                "mail.message",
                new JSONArray()
                        .put(term("model", "in", new JSONArray().put("hvac.ticket").put("maintenance.request")))
                        .put(term("message_type", "in", new JSONArray().put("comment").put("email"))),
                "id,model,res_id,date,author_id,needaction,subject",
                80,
                "date desc, id desc"
        );

        // Merges both streams by message id. A message present in both appears once and keeps its
        // first position.
        LinkedHashMap<Integer, JSONObject> referencesById = new LinkedHashMap<>();
        for (JSONArray stream : new JSONArray[] {received, operations}) {
            for (int index = 0; index < stream.length(); index++) {
                JSONObject message = stream.getJSONObject(index);
                referencesById.put(message.getInt("id"), message);
            }
        }
        Map<String, Map<Integer, JSONObject>> records = new HashMap<>();
        // Gathers the distinct positive res_ids per model. At most 60 + 80 = 140 messages exist,
        // so the 140 row limit cannot be exceeded by this id list.
        for (String model : new String[] {"hvac.ticket", "maintenance.request"}) {
            JSONArray ids = new JSONArray();
            Set<Integer> added = new HashSet<>();
            for (JSONObject message : referencesById.values()) {
                if (model.equals(message.optString("model"))
                        && message.optInt("res_id") > 0
                        && added.add(message.optInt("res_id"))) ids.put(message.getInt("res_id"));
            }
            Map<Integer, JSONObject> byId = new HashMap<>();
            if (ids.length() > 0) {
                try {
                    // Reads the records through the company domain. Records of another company are
                    // not returned, and messages on them stay hidden.
                    JSONArray found = rows(
                            profile,
                            model,
                            base(profile).put(term("id", "in", ids)),
                            model.equals("hvac.ticket") ? "id,name,subject,location_id" : "id,name,hvac_site_id",
                            140,
                            "id"
                    );
                    for (int index = 0; index < found.length(); index++) {
                        JSONObject record = found.getJSONObject(index);
                        byId.put(record.getInt("id"), record);
                    }
                } catch (OdooClient.Problem error) {
                    // A permission denial leaves the model's map empty, which hides its messages.
                    // Any other failure propagates.
                    if (!error.access) throw error;
                }
            }
            records.put(model, byId);
        }

        Set<Integer> visible = new HashSet<>();
        for (JSONObject reference : referencesById.values()) {
            String model = reference.optString("model");
            int resId = reference.optInt("res_id");
            // A message is shown when its record was found, or when its channel is one the user
            // belongs to. It is also shown when it has no record id and no model, which org.json
            // reports as an empty string or "false".
            boolean allowed = (records.containsKey(model) && records.get(model).containsKey(resId))
                    || (model.equals("discuss.channel") && channelNames.containsKey(resId))
                    || (!pointsAtRecord(resId) && (model.isEmpty() || model.equals("false")));
            if (allowed) visible.add(reference.getInt("id"));
        }

        // Keeps the first 20 visible messages of each stream in server order, newest first.
        JSONArray visibleReceived = take(received, visible, 20);
        JSONArray visibleOperations = take(operations, visible, 20);
        // Deduplicates ids across both streams, so at most 20 + 20 = 40 bodies are requested,
        // which matches the limit below.
        JSONArray selectedIds = new JSONArray();
        Set<Integer> selected = new HashSet<>();
        for (JSONArray stream : new JSONArray[] {visibleReceived, visibleOperations}) {
            for (int index = 0; index < stream.length(); index++) {
                int id = stream.getJSONObject(index).getInt("id");
                if (selected.add(id)) selectedIds.put(id);
            }
        }
        Map<Integer, JSONObject> bodies = new HashMap<>();
        if (selectedIds.length() > 0) {
            // Bodies and attachments are loaded only for the selected messages, keeping the heavy
            // body field out of the larger reference queries.
            JSONArray bodyRows = rows(
                    profile,
                    "mail.message",
                    new JSONArray().put(term("id", "in", selectedIds)),
                    "id,body,attachment_ids",
                    40,
                    "date desc, id desc"
            );
            for (int index = 0; index < bodyRows.length(); index++) {
                JSONObject row = bodyRows.getJSONObject(index);
                bodies.put(row.getInt("id"), row);
            }
        }

        JSONArray inbox = normalize(visibleReceived, bodies, records, channelNames, separators, partnerId);
        JSONArray activity = normalize(visibleOperations, bodies, records, channelNames, separators, partnerId);
        // The unread count covers only the inbox, not the activity stream.
        int unread = 0;
        for (int index = 0; index < inbox.length(); index++) {
            if (inbox.getJSONObject(index).optBoolean("unread")) unread++;
        }
        // Reaching a cap exactly (60, 80 or 200) is taken to mean more items may exist beyond it.
        return new JSONObject()
                .put("inbox", inbox)
                .put("activity", activity)
                .put("unread", unread)
                .put("limited", received.length() == 60 || operations.length() == 80 || channels.length() == 200);
    }

    /**
     * Preserves source order and stops once the limit is reached. Messages not in the visible set
     * are skipped.
     */
    private static JSONArray take(JSONArray source, Set<Integer> visible, int limit) throws Exception {
        JSONArray result = new JSONArray();
        for (int index = 0; index < source.length() && result.length() < limit; index++) {
            JSONObject message = source.getJSONObject(index);
            if (visible.contains(message.getInt("id"))) result.put(message);
        }
        return result;
    }

    /**
     * Turns message references into display objects. A message whose body row was not returned is
     * dropped. The title comes from the related record's subject or name, or from the channel
     * name. The fallback title is "Do mnie".
     */
    private static JSONArray normalize(
            JSONArray references,
            Map<Integer, JSONObject> bodies,
            Map<String, Map<Integer, JSONObject>> records,
            Map<Integer, String> channelNames,
            Map<Integer, Integer> separators,
            int partnerId
    ) throws Exception {
        JSONArray result = new JSONArray();
        for (int index = 0; index < references.length(); index++) {
            JSONObject reference = references.getJSONObject(index);
            JSONObject body = bodies.get(reference.getInt("id"));
            // Skips messages whose body read did not return them.
            if (body == null) continue;
            String model = reference.optString("model");
            int resId = reference.optInt("res_id");
            // Only ticket and maintenance records are looked up here, and channel messages get
            // their title from channelNames below.
            JSONObject record = records.containsKey(model) ? records.get(model).get(resId) : null;
            String title = record == null
                    ? "Do mnie"
                    : PlainText.preview(record.optString(model.equals("hvac.ticket") ? "subject" : "name"));
            String site = record == null
                    ? ""
                    : Models.relation(record, model.equals("hvac.ticket") ? "location_id" : "hvac_site_id");
            // Channel messages always use the member channel name, replacing any record-based
            // title.
            title = model.equals("discuss.channel") ? channelNames.get(resId) : title;
            String text = body.optString("body");
            String preview = PlainText.preview(text);
            JSONArray attachments = body.optJSONArray("attachment_ids");
            int attachmentCount = attachments == null ? 0 : attachments.length();
            boolean authoredByUser = Models.relationId(reference, "author_id") == partnerId;
            // The user's own messages are never unread. Otherwise a message is unread when it
            // needs action, or when it is in a channel and its id is at least that channel's
            // separator. With a separator of 105, message 105 is unread and message 104 is not.
            boolean unread = !authoredByUser
                    && (reference.optBoolean("needaction")
                    || (model.equals("discuss.channel")
                    && separators.containsKey(resId)
                    && reference.getInt("id") >= separators.get(resId)));
            // When the plain-text preview is empty, the text becomes a placeholder. The
            // placeholder names an attachment when there is one. has_image checks the raw HTML
            // body for an img tag.
            result.put(new JSONObject()
                    .put("id", reference.getInt("id"))
                    .put("model", model)
                    .put("res_id", resId)
                    .put("date", reference.optString("date"))
                    .put("author", authoredByUser ? "Ty" : Models.relation(reference, "author_id"))
                    .put("title", title)
                    .put("site", site)
                    .put("text", preview.isEmpty()
                            ? attachmentCount > 0 ? "Dodano załącznik do rozmowy." : "Otwórz rozmowę, aby zobaczyć treść."
                            : preview)
                    .put("attachments", attachmentCount)
                    .put("has_image", text.toLowerCase(Locale.ROOT).contains("<img"))
                    .put("unread", unread));
        }
        return result;
    }

    // True when the message points at a real record id.
    private static boolean pointsAtRecord(int resId) {
        return resId > 0;
    }
}
