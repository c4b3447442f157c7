/*
 * Robolectric tests of the home-screen widget. Widgets are pinned from MainActivity in demo and
 * live form. Another widget is placed through the shadow manager, configured in ConfigureActivity,
 * switched to the field tab, resized, refreshed and deleted, with its choices read back from
 * SecureStore.
 */
package pl.garneto.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class TicketWidgetTest extends Host {
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app());
    private final ShadowAppWidgetManager widgets = shadowOf(manager);

    /**
     * Presses the button whose label starts with button and waits until TicketWidget.ids is
     * non-empty; the last id is taken as the newly pinned widget.
     */
    private int pinned(Activity main, String button) {
        find(main.getWindow().getDecorView(), button).performClick();
        await(() -> TicketWidget.ids(app()).length > 0);
        int[] ids = TicketWidget.ids(app());
        return ids[ids.length - 1];
    }

    @Test public void pinnedFromTheAccountsScreenDemoAndLive() throws Exception {
        // Without this the shadow manager reports pinning as unsupported and no widget is placed.
        widgets.setRequestPinAppWidgetSupported(true);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int demo = pinned(main, "Wypróbuj widżet ALFA");
        List<String> shown = texts(widgets.getViewFor(demo));
        // With no account, the ALFA widget shows sample data, including 3 new and a sample ticket
        // subject.
        assertTrue(shown.toString(), shown.containsAll(List.of("ALFA", "Demo · dane przykładowe", "Nowe: 3", "Klimatyzator nie chłodzi")));

        Models.Profile profile = connect(Company.JETKLIM, "ewa", "ewa123");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int live = pinned(main, "Dodaj widżet BETA");
        shown = texts(widgets.getViewFor(live));
        String first = new SecureStore(app()).cache(Company.JETKLIM).getJSONArray("rows").getJSONObject(0).getString("subject");
        assertTrue(shown.toString(), shown.containsAll(List.of("BETA", profile.name, first)));
        // Adding a live widget must leave job 41 pending with the scheduler.
        assertNotNull(app().getSystemService(JobScheduler.class).getPendingJob(41));
    }

    @Test public void configuredWidgetSwitchesTabsGrowsRefreshesAndIsForgotten() throws Exception {
        connect(Company.ALS, "jan", "jan123");
        int id = widgets.createWidget(TicketWidget.class, R.layout.widget);
        // A widget with no company saved asks for one to be chosen in its settings.
        assertTrue(texts(widgets.getViewFor(id)).contains("Wybierz firmę w ustawieniach widżetu."));
        Activity configure = Robolectric.buildActivity(ConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        find(configure.getWindow().getDecorView(), "Zapisz widżet").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        View view = widgets.getViewFor(id);
        assertTrue(texts(view).contains("Nowe: " + new SecureStore(app()).cache(Company.ALS).getInt("new")));
        // At the default size the rows container holds one row.
        assertEquals(1, ((ViewGroup) view.findViewById(R.id.rows)).getChildCount());

        view.findViewById(R.id.tab_field).performClick();
        await(() -> "field".equals(new SecureStore(app()).widgetMode(id)));
        view = widgets.getViewFor(id);
        // The field tab hides the counters and lists today's field rows instead.
        assertEquals(View.GONE, view.findViewById(R.id.counters).getVisibility());
        String today = new SecureStore(app()).cache(Company.ALS).getJSONObject("field").getJSONArray("today_rows").getJSONObject(0).getString("name");
        assertTrue(texts(view).contains(today));

        Bundle tall = new Bundle();
        tall.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 500);
        manager.updateAppWidgetOptions(id, tall);
        view = widgets.getViewFor(id);
        int rows = new SecureStore(app()).cache(Company.ALS).getJSONObject("field").getJSONArray("today_rows").length();
        // A maximum height of 500 allows up to 5 rows, or fewer when the cache holds fewer.
        assertEquals(Math.min(5, rows), ((ViewGroup) view.findViewById(R.id.rows)).getChildCount());

        // Cancelling job 42 first means the pending job seen after the click must come from the
        // refresh button.
        app().getSystemService(JobScheduler.class).cancel(42);
        view.findViewById(R.id.refresh).performClick();
        await(() -> app().getSystemService(JobScheduler.class).getPendingJob(42) != null);

        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app(), TicketWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        await(() -> new SecureStore(app()).widgetCompany(id) == null);
        // After deletion the company is forgotten and the mode reads back as tickets.
        assertEquals("tickets", new SecureStore(app()).widgetMode(id));
    }
}
