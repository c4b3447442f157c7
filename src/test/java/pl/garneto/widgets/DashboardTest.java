/*
 * Drives DashboardActivity and the server client under it in Robolectric, against the local server
 * that Host starts. The first two tests connect an account, open the dashboard for ALS in some
 * mode and wait for the first load. They then check SecureStore's cached JSON and the visible
 * texts, and the refresh test also runs RefreshJob for a configured widget. The rest check that a
 * clicked tab survives recreation, how OdooClient sets Problem's authentication and access flags,
 * and how PlainText.preview flattens HTML.
 */
package pl.garneto.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends Host {
    /**
     * Opens the dashboard for ALS with the given mode, which may be null, and returns once a view
     * whose text starts with ↻ is visible; the tests treat that as the end of the first load.
     */
    private Activity dashboard(String mode) {
        Activity activity = Robolectric.buildActivity(DashboardActivity.class,
                new Intent().putExtra("company", "ALS").putExtra("mode", mode)).setup().get();
        await(() -> find(activity.getWindow().getDecorView(), "↻") != null);
        return activity;
    }

    @Test public void refreshFillsEverySectionFromTheServer() throws Exception {
        connect(Company.ALS, "jan", "jan123");
        SecureStore store = new SecureStore(app());
        store.saveIfCurrent(store.profile(Company.ALS), null, "", true, false);
        Activity activity = dashboard(null);
        JSONObject data = store.cache(Company.ALS);
        assertTrue(data.getBoolean("tickets_ok") && data.getBoolean("field_ok") && data.getBoolean("messages_ok"));
        // With jan's rights on the ALS data, the counters new, urgent, unassigned and in_progress
        // must read 3, 6, 2 and 4.
        assertEquals(List.of(3, 6, 2, 4), List.of(data.getInt("new"), data.getInt("urgent"), data.getInt("unassigned"), data.getInt("in_progress")));
        assertEquals(104, data.getJSONArray("rows").getJSONObject(0).getInt("id"));
        // Ticket 104 has the highest priority, "3", and leads the urgent list too.
        assertEquals(104, data.getJSONArray("urgent_rows").getJSONObject(0).getInt("id"));
        JSONObject field = data.getJSONObject("field");
        assertEquals(List.of(3, 4, 3, 2), List.of(field.getInt("today"), field.getInt("overdue"), field.getInt("pending"), field.getInt("done_today")));
        JSONObject messages = data.getJSONObject("messages");
        assertEquals(List.of(7, 5, 4), List.of(messages.getJSONArray("inbox").length(), messages.getJSONArray("activity").length(), messages.getInt("unread")));
        // The summary line joins the urgent count, 6, and field.done_today, 2, with two spaces
        // around a middle dot.
        assertTrue(texts(activity.getWindow().getDecorView()).contains("6 pilnych  ·  2 zakończonych dziś"));

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        int id = widgets.createWidget(TicketWidget.class, R.layout.widget);
        store.configure(id, Company.ALS, false);
        long before = data.getLong("updated");
        runJob(RefreshJob.class, 42);
        // RefreshJob, run with job id 42, must store a newer timestamp and redraw the configured
        // widget, whose Nowe: 3 matches the new count of 3.
        assertTrue(store.cache(Company.ALS).getLong("updated") > before);
        assertTrue(texts(widgets.getViewFor(id)).contains("Nowe: 3"));
    }

    @Test public void unknownSessionDisconnectsAndADeniedSectionSaysSo() throws Exception {
        SecureStore store = new SecureStore(app());
        // A profile whose cookie the server does not know: opening the dashboard must drop it and
        // show the session-expired text.
        store.connect(new Models.Profile(new JSONObject().put("company", "ALS").put("cookie", "unknown_session_0123456789abcdefghijklmn")
                .put("agent", "test").put("name", "Jan").put("generation", "g").put("uid", 6).put("companyId", 1)), new JSONObject());
        Activity activity = dashboard(null);
        assertNull(store.profile(Company.ALS));
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Sesja wygasła. Połącz konto ponownie."));

        connect(Company.ALS, "ola", "ola123");
        activity = dashboard("field");
        // The ola account may not read the field section, so the field tab says so while
        // tickets_ok still comes back true; one denied section does not fail the rest.
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Brak uprawnień do sekcji „Teren”."));
        assertTrue(store.cache(Company.ALS).getBoolean("tickets_ok"));
    }

    @Test public void recreationKeepsTheTabChosenOverTheIntentsMode() {
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class,
                new Intent().putExtra("company", "ALS").putExtra("mode", "tickets")).setup();
        // Clicks the tab labelled ◈; after recreate its Centrum serwisu text must still show,
        // although the intent asks for tickets.
        find(controller.get().getWindow().getDecorView(), "◈").performClick();
        controller.recreate();
        assertTrue(texts(controller.get().getWindow().getDecorView()).contains("Centrum serwisu"));
    }

    @Test public void odooRefusalsBecomeProblems() throws Exception {
        try {
            new OdooClient().session(Company.ALS, "unknown_session_0123456789abcdefghijklmn", "test");
            throw new AssertionError("an unknown session was taken");
        } catch (OdooClient.Problem problem) {
            assertTrue(problem.authentication && !problem.access);
        }
        Models.Profile ola = profile(Company.ALS, "ola", "ola123");
        // With a valid session, a model ola may not read gives an access Problem and a model the
        // server lacks gives one with neither flag. hvac.ticket under an unknown cookie gives an
        // authentication Problem.
        OdooClient.Problem denied = problem(ola, "maintenance.request");
        assertTrue(denied.access && !denied.authentication);
        OdooClient.Problem unknown = problem(ola, "no.such.model");
        assertFalse(unknown.access || unknown.authentication);
        ola.cookie = "unknown_session_0123456789abcdefghijklmn";
        assertTrue(problem(ola, "hvac.ticket").authentication);
    }

    /**
     * Runs search_count with an empty domain and returns the Problem thrown; a call that succeeds
     * fails the test.
     */
    private static OdooClient.Problem problem(Models.Profile profile, String model) throws Exception {
        try {
            new OdooClient().callModel(profile, model, "search_count", new JSONArray().put(new JSONArray()), new JSONObject());
        } catch (OdooClient.Problem problem) {
            return problem;
        }
        throw new AssertionError("no problem for " + model);
    }

    @Test public void previewIsThePlainTextOfOdooHtml() {
        // Tags and the img go, &nbsp; and &amp; are decoded, and the newline with its indent
        // becomes one space.
        assertEquals("Filtr F7 & pasek, zdjęcie", PlainText.preview("<p>Filtr&nbsp;F7 &amp; <b>pasek</b>,\n  zdjęcie<img src=\"x.png\"></p>"));
        assertEquals("", PlainText.preview(null));
        assertEquals("", PlainText.preview("  "));
        String preview = PlainText.preview("<p>" + "a".repeat(300) + "</p>");
        assertEquals(PlainText.LENGTH, preview.length());
        assertTrue(preview.endsWith("…"));
    }
}
