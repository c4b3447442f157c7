package pl.garneto.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/** The home-screen widget: one company's tickets, today's field work or messages. */
public final class TicketWidget extends AppWidgetProvider {
    static final String PINNED = "pl.garneto.widgets.PINNED";
    static final String MODE = "pl.garneto.widgets.MODE";
    static final String REFRESH = "pl.garneto.widgets.REFRESH";
    private static final String[] MODES = {"tickets", "field", "messages"};
    private static final int[] TABS = {R.id.tab_tickets, R.id.tab_field, R.id.tab_messages};
    private static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    static int[] ids(Context context) {
        return AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, TicketWidget.class));
    }

    static boolean owns(Context context, int id) {
        for (int value : ids(context)) if (id != -1 && value == id) return true;
        return false;
    }

    static void renderAll(Context context) {
        for (int id : ids(context)) render(context, id);
    }

    static void render(Context context, int id) {
        SecureStore store = new SecureStore(context);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        Company company = store.widgetCompany(id);
        boolean demo = store.demo(id);
        String mode = store.widgetMode(id);
        Models.Profile profile = company == null ? null : store.profile(company);
        JSONObject data = company == null ? null : demo ? Models.demo(company) : store.cache(company);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        views.setTextViewText(R.id.company, company == null ? "GarneTo" : company.label);
        if (company != null) views.setInt(R.id.company, "setBackgroundColor", company.accent);
        views.setTextViewText(R.id.account, company == null ? "" : demo ? "Demo · dane przykładowe"
                : profile == null ? "Konto niepołączone" : profile.name);
        for (int index = 0; index < MODES.length; index++) {
            views.setInt(TABS[index], "setBackgroundResource", MODES[index].equals(mode) ? R.drawable.pill_bg : 0);
            views.setOnClickPendingIntent(TABS[index], broadcast(context, id, 1 + index,
                    new Intent(MODE).putExtra("mode", MODES[index])));
        }
        views.setOnClickPendingIntent(R.id.refresh, broadcast(context, id, 4, new Intent(REFRESH)));
        views.setOnClickPendingIntent(R.id.configure, PendingIntent.getActivity(context, id * 8 + 5,
                new Intent(context, ConfigureActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), FLAGS));
        boolean tickets = "tickets".equals(mode);
        views.setViewVisibility(R.id.counters, tickets ? View.VISIBLE : View.GONE);
        views.setTextViewText(R.id.new_count, "Nowe: " + count(data, "new"));
        views.setTextViewText(R.id.urgent_count, "Pilne: " + count(data, "urgent"));
        views.setTextViewText(R.id.unassigned_count, "Bez opiekuna: " + count(data, "unassigned"));

        JSONArray rows = data == null ? new JSONArray() : tickets ? Models.array(data, "rows")
                : "field".equals(mode) ? Models.array(data.optJSONObject("field"), "today_rows")
                : Models.mergeMessages(Models.array(data.optJSONObject("messages"), "inbox"),
                        Models.array(data.optJSONObject("messages"), "activity"));
        String message = company == null ? "Wybierz firmę w ustawieniach widżetu."
                : !demo && profile == null ? "Połącz konto " + company.label + " w aplikacji GarneTo."
                : data == null ? "Brak pobranych danych. Odśwież widżet."
                : rows.length() == 0 ? "Brak pozycji do pokazania." : null;
        views.setTextViewText(R.id.message, message == null ? "" : message);
        views.setViewVisibility(R.id.message, message == null ? View.GONE : View.VISIBLE);
        views.removeAllViews(R.id.rows);
        PendingIntent open = company == null ? null : PendingIntent.getActivity(context, id * 8 + 6,
                new Intent(context, DashboardActivity.class).putExtra("company", company.name())
                        .putExtra("mode", mode).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), FLAGS);
        int limit = Models.visibleRows(manager.getAppWidgetOptions(id)
                .getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
        for (int index = 0; index < Math.min(limit, rows.length()); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row == null) continue;
            RemoteViews line = new RemoteViews(context.getPackageName(), R.layout.ticket_row);
            if (tickets) {
                line.setTextViewText(R.id.row_title, Models.value(row, "subject", "Zgłoszenie"));
                line.setTextViewText(R.id.row_detail, Models.value(row, "name", "") + " · " + Models.relation(row, "location_id"));
                line.setTextViewText(R.id.row_status, ("0".equals(row.optString("priority", "0")) ? "" : "PILNE · ")
                        + Models.relation(row, "stage_id") + " · " + Models.date(row.optString("date_request")));
            } else if ("field".equals(mode)) {
                line.setTextViewText(R.id.row_title, Models.value(row, "name", "Praca serwisowa"));
                line.setTextViewText(R.id.row_detail, Models.relation(row, "hvac_site_id") + " · " + Models.relation(row, "equipment_id"));
                line.setTextViewText(R.id.row_status, Models.date(row.optString("schedule_date")) + " · " + Models.relation(row, "stage_id"));
            } else {
                line.setTextViewText(R.id.row_title, Models.value(row, "title", "Rozmowa"));
                line.setTextViewText(R.id.row_detail, Models.value(row, "text", ""));
                line.setTextViewText(R.id.row_status, (row.optBoolean("unread") ? "NOWA · " : "")
                        + Models.value(row, "author", "Użytkownik") + " · " + Models.date(row.optString("date")));
            }
            if (open != null) line.setOnClickPendingIntent(R.id.row_root, open);
            views.addView(R.id.rows, line);
        }
        if (open != null) views.setOnClickPendingIntent(R.id.widget_root, open);
        String error = company == null || demo ? "" : store.error(company);
        views.setTextViewText(R.id.footer, !error.isEmpty() ? error
                : data == null ? "" : "Aktualizacja " + Models.lastUpdated(data.optLong("updated")));
        manager.updateAppWidget(id, views);
    }

    /** Request codes hold the widget id and the action, so each PendingIntent is its own. */
    private static PendingIntent broadcast(Context context, int id, int action, Intent intent) {
        return PendingIntent.getBroadcast(context, id * 8 + action, intent.setClass(context, TicketWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id), FLAGS);
    }

    private static String count(JSONObject data, String key) {
        return data == null || !data.has(key) ? "—" : String.valueOf(data.optInt(key));
    }

    @Override public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        if (PINNED.equals(intent.getAction()) && owns(context, id)) {
            new SecureStore(context).configure(id, Company.from(intent.getStringExtra("company")),
                    intent.getBooleanExtra("demo", false));
            render(context, id);
            RefreshJob.schedule(context, false);
        } else if (MODE.equals(intent.getAction()) && owns(context, id)) {
            new SecureStore(context).setWidgetMode(id, intent.getStringExtra("mode"));
            render(context, id);
        } else if (REFRESH.equals(intent.getAction())) {
            RefreshJob.schedule(context, true);
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) render(context, id);
    }

    @Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
        render(context, id);
    }

    @Override public void onDeleted(Context context, int[] ids) {
        SecureStore store = new SecureStore(context);
        for (int id : ids) store.deleteWidget(id);
        RefreshJob.schedule(context, false);
    }
}
