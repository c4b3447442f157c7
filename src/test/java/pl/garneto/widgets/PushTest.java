/*
 * Tests push settings, PushJob and PushPolicy in Robolectric against the local server. PushState
 * keeps one binding per company plus a queue of bindings to revoke, and PushSettingsActivity
 * writes the switches into it. Each PushJob run registers current bindings on the server, works
 * off the queue and posts notifications for events not seen before. PushState.set takes the
 * tickets switch before the messages switch, the same order PushPolicy.allowed uses.
 */
package pl.garneto.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.view.View;
import android.widget.Switch;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import pl.garneto.widgets.stubs.OdooServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends Host {
    private static final int MANUAL = 52;

    /** Whether the server holds the binding as active. */
    private static boolean active(Models.Profile profile, String binding) throws Exception {
        // Reads the active field of PushManager.MODEL rows whose binding equals the given one; the
        // one-term domain is wrapped again as the single positional argument.
        JSONArray rows = (JSONArray) new OdooClient().callModel(profile, PushManager.MODEL, "search_read",
                new JSONArray().put(new JSONArray().put(DashboardClient.term("binding", "=", binding))),
                new JSONObject().put("fields", new JSONArray().put("active")));
        // No row, or more than one, counts as not active.
        return rows.length() == 1 && rows.getJSONObject(0).getBoolean("active");
    }

    private static String binding(Company company) {
        return new PushState(app()).prefs(company).optString("binding");
    }

    /**
     * Switches on the kind whose label starts with kind, then presses the save button for that
     * company label.
     */
    private static void save(View root, String kind, String company) {
        ((Switch) find(root, kind)).setChecked(true);
        find(root, "Zapisz powiadomienia " + company).performClick();
    }

    @Test public void settingsRegisterOnTheServerAndRevokeWhatIsReplacedOrDisconnected() throws Exception {
        Models.Profile profile = connect(Company.ALS, "jan", "jan123");
        ActivityController<PushSettingsActivity> settings = Robolectric.buildActivity(PushSettingsActivity.class).setup();
        ((Switch) find(settings.get().getWindow().getDecorView(), "Nowe zgłoszenia")).setChecked(true);
        // Switching a kind on asks for the notification permission, whose dialog pauses and resumes the screen.
        settings.pause().resume();
        // ALFA is the label of ALS; the binding saved here must be active on the server after
        // PushJob runs.
        find(settings.get().getWindow().getDecorView(), "Zapisz powiadomienia ALFA").performClick();
        String first = binding(Company.ALS);
        runJob(PushJob.class, MANUAL);
        assertTrue(active(profile, first));
        settings.pause().resume();
        View root = settings.get().getWindow().getDecorView();
        assertTrue(find(root, "Zarejestrowano na serwerze firmy") != null);

        // Turning messages on too and saving replaces the binding; the next run must deactivate
        // the first and activate the second.
        save(root, "Wiadomości i komentarze", "ALFA");
        String second = binding(Company.ALS);
        runJob(PushJob.class, MANUAL);
        assertFalse(active(profile, first));
        assertTrue(active(profile, second));

        find(settings.get().getWindow().getDecorView(), "Zapisz powiadomienia BETA").performClick();
        // BETA has no connected account, so saving shows a toast asking to connect it first.
        assertEquals("Najpierw połącz konto firmy.", ShadowToast.getTextOfLatestToast());

        new SecureStore(app()).disconnect(Company.ALS);
        // Disconnecting must revoke the binding without a manual run; await idles the main looper
        // for up to 20 seconds until the server agrees.
        await(() -> { try { return !active(profile, second); } catch (Exception e) { throw new AssertionError(e); } });
    }

    @Test public void revocationsQueuePerCompanyAndLeaveWithTheirAccount() throws Exception {
        SecureStore store = new SecureStore(app());
        PushState state = new PushState(app());
        // Every company gets a session the server rejects, so any revocation the job sends for
        // them fails on authentication.
        for (Company company : Company.values()) {
            store.connect(new Models.Profile(new JSONObject().put("company", company.name())
                    .put("cookie", "unknown_session_0123456789abcdefghijklmn").put("agent", "test").put("name", "Jan")
                    .put("generation", "g" + company.name()).put("uid", 6).put("companyId", 1)), new JSONObject());
        }
        state.set(app(), Company.ALS, false, false);
        // The all-off binding made by the call above is replaced here without being queued.
        state.set(app(), Company.ALS, true, false);
        assertEquals("a binding with nothing on is not revoked", 0, state.revocations().length());
        String first = binding(Company.ALS);
        // 25 replacements leave 20 queued rows and first, the oldest of them, is gone, so the
        // queue drops its oldest rows beyond 20.
        for (int index = 0; index < 25; index++) state.set(app(), Company.ALS, true, true);
        JSONArray queued = state.revocations();
        assertEquals(20, queued.length());
        assertFalse(queued.toString().contains(first));
        state.set(app(), Company.JETKLIM, false, true);
        // The second JETKLIM call queues the binding the first one made.
        state.set(app(), Company.JETKLIM, false, true);

        // Disconnecting ALS removes its 20 queued rows; JETKLIM's row, which carries its profile
        // JSON, stays.
        store.disconnect(Company.ALS);
        queued = state.revocations();
        assertEquals(1, queued.length());
        assertEquals("JETKLIM", queued.getJSONObject(0).getJSONObject("profile").getString("company"));
        // The server no longer knows that session, so the job drops the row instead of retrying it.
        runJob(PushJob.class, MANUAL);
        assertEquals(0, state.revocations().length());
    }

    @Test public void newEventsShowOnceForAKindThatIsOn() throws Exception {
        connect(Company.ALS, "jan", "jan123");
        PushState state = new PushState(app());
        state.set(app(), Company.ALS, true, false);
        // Tickets on, messages off: events already on the server must not notify on the first run.
        runJob(PushJob.class, MANUAL);
        ShadowNotificationManager shown = shadowOf(app().getSystemService(NotificationManager.class));
        assertEquals(0, shown.size());

        String original = Files.readString(OdooServer.DATA);
        JSONObject data = new JSONObject(original);
        JSONObject records = data.getJSONObject("databases").getJSONObject("als").getJSONObject("records");
        // Adds a copy of the first ALS ticket as id 150 with a new subject, and a comment awaiting
        // action by partner 7, then rewrites the server's data file.
        records.getJSONArray("hvac.ticket").put(new JSONObject(records.getJSONArray("hvac.ticket").getJSONObject(0).toString())
                .put("id", 150).put("subject", "Awaria agregatu w serwerowni"));
        records.getJSONArray("mail.message").put(new JSONObject().put("id", 150).put("model", false).put("res_id", 0)
                .put("date", "@now:0").put("author_id", 8).put("subject", "Pilne").put("body", "<p>Oddzwoń</p>")
                .put("attachment_ids", new JSONArray()).put("message_type", "comment").put("partner_ids", new JSONArray().put(7))
                .put("needaction_partner_ids", new JSONArray().put(7)));
        Thread.sleep(10);
        Files.writeString(OdooServer.DATA, data.toString(), StandardCharsets.UTF_8);
        try {
            runJob(PushJob.class, MANUAL);
            // Messages are off, so only the new ticket notifies, titled with its subject.
            assertEquals(1, shown.size());
            assertEquals("Awaria agregatu w serwerowni", shown.getAllNotifications().get(0).extras.getString("android.title"));

            PushManager.cancel(app(), Company.ALS);
            assertEquals(0, shown.size());
            // After cancel clears the ALS notifications, the next run must not post the same
            // ticket again.
            runJob(PushJob.class, MANUAL);
            assertEquals("an event is shown once", 0, shown.size());
        } finally {
            // Restores the data file so other tests see the original records.
            Files.writeString(OdooServer.DATA, original, StandardCharsets.UTF_8);
        }
    }

    @Test public void policyTakesOnlyWellFormedEventsOfTheSameCompanyBindingAndAKindSwitchedOn() throws Exception {
        JSONObject ticket = new JSONObject().put("id", "hvac.ticket:7").put("kind", "tickets").put("title", "Awaria");
        PushPolicy.Target target = PushPolicy.Target.from(Company.ALS, "b1", ticket);
        // allowed takes the target, the receiving company and binding, then the tickets and
        // messages switches. It passes only when company and binding match and the event's kind is
        // on.
        assertTrue(PushPolicy.allowed(target, Company.ALS, "b1", true, false));
        assertFalse(PushPolicy.allowed(target, Company.ALS, "b1", false, true));
        assertFalse(PushPolicy.allowed(target, Company.JETKLIM, "b1", true, true));
        assertFalse(PushPolicy.allowed(target, Company.ALS, "b2", true, true));
        PushPolicy.Target message = PushPolicy.Target.from(Company.ALS, "b1", new JSONObject(ticket.toString()).put("kind", "messages"));
        assertTrue(PushPolicy.allowed(message, Company.ALS, "b1", false, true));
        assertFalse(PushPolicy.allowed(message, Company.ALS, "b1", true, false));
        // Target.from gives null for the unknown kind calls, for an empty id or for a null event,
        // and PushState.allows refuses null.
        assertNull(PushPolicy.Target.from(Company.ALS, "b1", new JSONObject(ticket.toString()).put("kind", "calls")));
        assertNull(PushPolicy.Target.from(Company.ALS, "b1", new JSONObject(ticket.toString()).put("id", "")));
        assertNull(PushPolicy.Target.from(Company.ALS, "b1", null));
        assertFalse(new PushState(app()).allows(null));
    }
}
