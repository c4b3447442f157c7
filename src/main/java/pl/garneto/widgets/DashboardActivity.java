/*
 * Shows a dashboard for one selected company and rebuilds the whole view tree on every draw(),
 * using either demo data or the cached JSON snapshot from SecureStore. A header switches company,
 * opens settings or starts a refresh. A bottom bar switches between four tabs: overview, field
 * work, messages and tickets. The tab and per-tab filter indices survive recreation through the
 * instance-state bundle, while the search text in query is shared by all list tabs and cleared on
 * every tab, filter or company change. refresh() fetches on a shared background executor, stores
 * the result or the error, then re-renders the widgets and this screen on the UI thread.
 */
package pl.garneto.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DashboardActivity extends Activity {
    /**
     * Static and single-threaded, so refreshes from every instance run one at a time in submission
     * order, and a fetch keeps running if the activity is recreated.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * Companies with a fetch in flight for this instance. It stops refresh() from submitting a
     * second fetch and makes draw() show "…" instead of the refresh glyph.
     */
    private final Set<Company> loading = EnumSet.noneOf(Company.class);
    /**
     * Epoch milliseconds when the last fetch for each company finished, whether it succeeded or
     * failed. onResume() reads it to throttle automatic refreshes.
     */
    private final Map<Company, Long> refreshed = new EnumMap<>(Company.class);
    private DashboardUi ui;
    private LinearLayout body;
    /**
     * Used only until onCreate picks a company from the intent, the stored preference or the saved
     * bundle.
     */
    private Company company = Company.ALS;
    /**
     * Snapshot shown by the tabs. It is null when a real account has no cached data yet, and in
     * that case draw() shows only a loading notice.
     */
    private JSONObject data;
    /**
     * Recomputed at the start of every draw(), so refresh() and open() act on the mode of the most
     * recent draw.
     */
    private boolean demo;
    /**
     * Indexes the titles, nav icons and tab methods, so it must stay within 0..3. draw() clamps it
     * only for the title.
     */
    private int tab = 0;
    /**
     * fieldFilter, ticketFilter and messageFilter index their tab's chip labels and row keys.
     * fieldFilter 3 also makes work cards show the last-change date.
     */
    private int fieldFilter = 0;
    private int ticketFilter = 0;
    private int messageFilter = 0;
    /**
     * Not written to the instance bundle, so it resets to false when the activity is recreated.
     */
    private boolean unreadOnly = false;
    private String query = "";

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // FLAG_SECURE blocks screenshots and screen recording of this window and blanks it in the
        // recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        ui = new DashboardUi(this);
        // Company.from throws on a missing or unknown extra. In that case the company last chosen
        // on the dashboard, as saved by the company chips, is used.
        try { company = Company.from(getIntent().getStringExtra("company")); }
        catch (Exception e) { company = new SecureStore(this).dashboardCompany(); }
        if (saved != null) {
            // A restored company overrides the intent. If it fails to parse, the intent or store
            // choice from the line above stays.
            try { company = Company.from(saved.getString("company")); } catch (Exception ignored) {}
            // Bundle.getInt returns 0 for absent keys, so a missing value falls back to the first
            // tab or filter.
            tab = saved.getInt("tab"); fieldFilter = saved.getInt("fieldFilter");
            ticketFilter = saved.getInt("ticketFilter"); messageFilter = saved.getInt("messageFilter");
        }
        // Only a new activity opens on the intent's mode; a recreated one keeps its restored tab.
        String requested = saved == null ? getIntent().getStringExtra("mode") : null;
        // Maps the mode extra to a tab index. An unknown or absent mode leaves the current tab
        // unchanged.
        if ("messages".equals(requested)) tab = 2; else if ("field".equals(requested)) tab = 1;
        else if ("tickets".equals(requested)) tab = 3;
    }

    @Override public void onResume() {
        super.onResume();
        // Redrawing on every resume picks up a profile or demo setting changed in settings or the
        // login screen. draw() also sets demo before the check below.
        draw();
        // Auto-refresh only for real accounts whose last fetch finished more than 30 s ago. For
        // example, a fetch finished 20 000 ms ago is skipped, and a company never fetched uses 0
        // and always refreshes.
        if (!demo && System.currentTimeMillis() - refreshed.getOrDefault(company, 0L) > 30_000) refresh();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Only the company, the tab and the three filters are saved. The query and unreadOnly
        // start fresh after recreation.
        out.putString("company", company.name()); out.putInt("tab", tab); out.putInt("fieldFilter", fieldFilter);
        out.putInt("ticketFilter", ticketFilter); out.putInt("messageFilter", messageFilter);
    }

    /**
     * Clearing query keeps a search typed on one tab from filtering the next tab's rows.
     */
    private void select(int selectedTab) { tab = selectedTab; query = ""; draw(); }
    private void settings() { startActivity(new Intent(this, MainActivity.class)); }
    /**
     * Returns "—" when the object is null or lacks the key. Otherwise optInt converts the value,
     * so {"today":5} gives "5" and a non-numeric value gives "0".
     */
    private String number(JSONObject object, String key) { return object == null || !object.has(key) ? "—" : String.valueOf(object.optInt(key)); }
    private JSONObject field() { return data == null ? null : data.optJSONObject("field"); }
    private JSONObject messages() { return data == null ? null : data.optJSONObject("messages"); }
    /**
     * False when there is no snapshot or the flag is missing or not true. The tabs use it to
     * choose between rows and an error notice.
     */
    private boolean has(String key) { return data != null && data.optBoolean(key); }

    private void draw() {
        // draw() is also called from the fetch callback and from click handlers, so it returns
        // without touching views once the activity is finishing or destroyed.
        if (isFinishing() || isDestroyed()) return;
        SecureStore store = new SecureStore(this);
        Models.Profile profile = store.profile(company);
        // Demo mode covers both a company with no stored profile and one where the user chose demo
        // data. data is re-read from the store on every draw.
        demo = profile == null || store.dashboardDemo(company);
        data = demo ? Models.demo(company) : store.cache(company);
        // setContentView replaces the previous tree, so body and every listener are rebuilt from
        // scratch on each call.
        LinearLayout root = ui.column(); root.setBackgroundColor(DashboardUi.PAPER); setContentView(root);
        // Pads the root by the system-bar insets so the header and nav bar are not drawn under the
        // status or navigation bar.
        root.setOnApplyWindowInsetsListener((view, insets) -> { view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; });

        LinearLayout top = ui.column(); top.setBackgroundColor(0xFF102B3A); top.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(15)); ui.add(root, top);
        LinearLayout header = ui.row();
        TextView brand = ui.text("●  GARNETO", 13, 0xFFE6F4F4, true); brand.setLetterSpacing(.12f);
        header.addView(brand, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView settings = ui.text("⚙", 24, 0xFFBACDD6, false); settings.setGravity(Gravity.CENTER); settings.setContentDescription("Konta i ustawienia"); header.addView(settings, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44))); ui.clickable(settings, this::settings);
        // Shows "…" while this company is in the loading set. Tapping it again returns early in
        // refresh() because of that set.
        TextView refresh = ui.text(loading.contains(company) ? "…" : "↻", 27, company.accent, false); refresh.setContentDescription("Odśwież dane"); refresh.setGravity(Gravity.CENTER); header.addView(refresh, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44))); ui.clickable(refresh, this::refresh); ui.add(top, header);
        LinearLayout companies = ui.row();
        for (Company item : Company.values()) {
            TextView chip = ui.text(item.label + (item == company ? "  •" : ""), 14, item == company ? 0xFF102B3A : 0xFFBDD0DC, true);
            chip.setGravity(Gravity.CENTER); chip.setPadding(ui.dp(16), ui.dp(9), ui.dp(16), ui.dp(9));
            chip.setBackground(ui.bg(item == company ? item.accent : 0xFF213E50, 11));
            // Only the ALS chip gets a right margin, which leaves a gap before the next chip.
            // Tapping a chip persists the choice, clears the search and redraws first, so demo is
            // recomputed for the new company before deciding whether to fetch.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ui.dp(40), 1); if (item == Company.ALS) params.rightMargin = ui.dp(8); companies.addView(chip, params); ui.clickable(chip, () -> { company = item; new SecureStore(this).setDashboardCompany(item); query = ""; draw(); if (!demo) refresh(); });
        }
        ui.add(top, companies);

        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        body = ui.column(); body.setPadding(ui.dp(18), ui.dp(22), ui.dp(18), ui.dp(24));
        scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Today's date in the Europe/Warsaw zone with the Polish locale, full weekday and month
        // names, uppercased on the next line.
        String date = LocalDate.now(ZoneId.of("Europe/Warsaw")).format(DateTimeFormatter.ofPattern("EEEE, d MMMM", new Locale("pl", "PL")));
        ui.add(body, ui.text(date.toUpperCase(new Locale("pl", "PL")), 10, DashboardUi.MUTED, true)); ui.gap(body, 6);
        String[] titles = {"Centrum serwisu", "Plan i prace w terenie", "Wiadomości", "Zgłoszenia"};
        ui.add(body, ui.text(titles[Math.max(0, Math.min(3, tab))], 27, DashboardUi.INK, true)); ui.gap(body, 7);
        // In the else branch profile is non-null, because demo is false only when a profile
        // exists.
        ui.add(body, ui.text(demo ? "Przykładowy dzień zespołu · wersja 0.3 TEST" : profile.name + " · " + (data == null ? "Pobieranie danych…" : "Aktualizacja " + Models.lastUpdated(data.optLong("updated"))), 12, DashboardUi.MUTED, false)); ui.gap(body, 16);
        if (demo) {
            // A stored error is shown in demo mode only when no profile exists, for example after
            // a sign-in failure.
            if (profile == null && !store.error(company).isEmpty()) notice(store.error(company), true);
            LinearLayout setup = ui.card(body); setup.setBackground(ui.bg(0xFFE1F0ED, 16));
            ui.add(setup, ui.text("DEMO · dane przykładowe", 12, DashboardUi.TEAL, true)); ui.gap(setup, 4);
            ui.add(setup, ui.text("Sprawdź widoki, a następnie połącz konto swojej firmy.", 12, DashboardUi.INK, false)); ui.gap(setup, 10);
            // Without a profile the button opens the login web screen for this company. With one
            // it switches demo off, redraws with the cache and fetches.
            ui.add(setup, ui.button(profile == null ? "Połącz konto " + company.label : "Pokaż moje dane", DashboardUi.TEAL, () -> {
                if (profile == null) startActivity(new Intent(this, WebActivity.class).putExtra("company", company.name()).putExtra("login", true));
                else { store.setDashboardDemo(company, false); draw(); refresh(); }
            }));
        } else {
            String error = store.error(company); if (!error.isEmpty()) notice(error, true);
            // Warns when the snapshot is older than 45 minutes: 45 × 60 000 = 2 700 000 ms since
            // its "updated" timestamp.
            if (data != null && System.currentTimeMillis() - data.optLong("updated") > 45 * 60_000L) notice("Ostatnie zapisane dane. Odśwież, aby sprawdzić aktualną sytuację.", true);
            // LocalDate.toString gives an ISO yyyy-MM-dd string, so the plan's "day" value must
            // use the same format to count as today.
            if (field() != null && !LocalDate.now(ZoneId.of("Europe/Warsaw")).toString().equals(field().optString("day"))) notice("Plan z dnia " + field().optString("day") + ". Odśwież dane przed oceną dzisiejszych prac.", true);
        }

        // Tab content needs a snapshot. Without one only the loading notice appears and the tab
        // methods never see null data.
        if (data == null) notice("Ładuję dane firmy. Jeśli połączenie nie działa, użyj ↻ lub sprawdź konto w ustawieniach.", false);
        else if (tab == 0) home(); else if (tab == 1) fieldTab(); else if (tab == 2) messagesTab(); else ticketsTab();

        LinearLayout nav = ui.row(); nav.setPadding(ui.dp(6), ui.dp(5), ui.dp(6), ui.dp(7)); nav.setBackgroundColor(Color.WHITE);
        String[] icons = {"◈", "◷", "✉", "☰"}; String[] names = {"Przegląd", "Teren", "Wiadomości", "Zgłoszenia"};
        // i is copied into selected because the click lambda needs an effectively final value.
        for (int i = 0; i < 4; i++) { TextView button = ui.text(icons[i] + "\n" + names[i], 11, tab == i ? DashboardUi.TEAL : DashboardUi.MUTED, tab == i); button.setGravity(Gravity.CENTER); button.setContentDescription(names[i]); button.setPadding(0, ui.dp(7), 0, ui.dp(7)); if (tab == i) button.setBackground(ui.bg(0xFFE7F2EF, 12)); nav.addView(button, new LinearLayout.LayoutParams(0, ui.dp(60), 1)); int selected = i; ui.clickable(button, () -> select(selected)); }
        ui.add(root, nav);
    }

    /**
     * Cards are appended to body, so the order of notice() calls fixes their order on screen.
     */
    private void notice(String text, boolean warning) { LinearLayout box = ui.card(body); box.setBackground(ui.bg(warning ? 0xFFFFF1DE : 0xFFE5EDF2, 14)); ui.add(box, ui.text(text, 12, warning ? DashboardUi.AMBER : DashboardUi.MUTED, false)); }

    private void home() {
        JSONObject f = field(); LinearLayout tiles = ui.row();
        // Each overview tile deep-links into the field tab with its filter preset before select()
        // redraws.
        tile(tiles, number(f, "today"), "Na dziś", "Zaplanowane prace", DashboardUi.TEAL, () -> { fieldFilter = 0; select(1); });
        tile(tiles, number(f, "overdue"), "Po terminie", "Otwarte z wcześniejszych dni", DashboardUi.RED, () -> { fieldFilter = 1; select(1); });
        ui.add(body, tiles); LinearLayout tiles2 = ui.row();
        tile(tiles2, number(f, "pending"), "Do podpisu", "Oczekują na klienta", DashboardUi.AMBER, () -> { fieldFilter = 2; select(1); });
        // Ticket counts show "—" unless the snapshot flags the ticket fetch as successful.
        tile(tiles2, has("tickets_ok") ? number(data, "new") : "—", "Nowe zgłoszenia", "Do przyjęcia przez serwis", DashboardUi.TEAL, () -> select(3));
        ui.add(body, tiles2);
        if (!has("field_ok")) notice(Models.value(data, "field_error", "Odśwież aplikację, aby wczytać plan prac."), true);

        LinearLayout summary = ui.card(body); summary.setBackground(ui.bg(0xFF102B3A, 18));
        ui.add(summary, ui.text("SYTUACJA ZESPOŁU", 10, 0xFF9EB8C7, true)); ui.gap(summary, 10);
        ui.add(summary, ui.text((has("tickets_ok") ? number(data, "urgent") : "—") + " pilnych  ·  " + number(f, "done_today") + " zakończonych dziś", 18, Color.WHITE, true)); ui.gap(summary, 5);
        ui.add(summary, ui.text((has("tickets_ok") ? number(data, "unassigned") : "—") + " zgłoszeń bez opiekuna", 12, 0xFFB8CDD8, false));
        // Tapping the summary opens the tickets tab on the "Pilne" filter (index 1).
        ui.clickable(summary, () -> { ticketFilter = 1; select(3); });

        ui.section(body, "Najbliższe prace", demo ? "Przykładowy plan wizyt" : "Plan na dziś według zapisanych terminów");
        JSONArray today = Models.array(f, "today_rows");
        if (today.length() == 0) empty(body, "Brak prac w podglądzie planu dnia.");
        else for (int i = 0; i < Math.min(3, today.length()); i++) workCard(body, today.optJSONObject(i), false);
        ui.add(body, ui.button("Cały podgląd planu →", DashboardUi.TEAL, () -> { fieldFilter = 0; select(1); }));

        if (today.length() > 0) {
            ui.section(body, "Zespół na dziś", "Przypisanie w planie · bez śledzenia lokalizacji");
            Map<String, Integer> engineers = new LinkedHashMap<>();
            // Counts today's rows per assigned engineer. The LinkedHashMap keeps first-seen order,
            // and rows with no user share one unassigned bucket. For example, rows for A, B, A
            // give A 2 and B 1.
            for (int i = 0; i < today.length(); i++) { String name = Models.relation(today.optJSONObject(i), "user_id"); if (name.isEmpty()) name = "Bez przypisanego serwisanta"; engineers.put(name, engineers.getOrDefault(name, 0) + 1); }
            LinearLayout team = ui.card(body);
            for (Map.Entry<String, Integer> item : engineers.entrySet()) { LinearLayout line = ui.row(); line.addView(ui.text(item.getKey(), 13, DashboardUi.INK, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); line.addView(ui.tag(item.getValue() + " w planie", DashboardUi.TEAL, 0xFFE9F3F0)); ui.add(team, line); ui.gap(team, 9); }
            // When the plan's total for today exceeds the rows downloaded, a note says the tally
            // covers only those rows.
            if (f.optInt("today") > today.length()) ui.add(team, ui.text("Zestawienie obejmuje pierwsze " + today.length() + " prac.", 11, DashboardUi.MUTED, false));
        }

        ui.section(body, "Wieści z terenu", "Wiadomości do Ciebie i ostatnie komentarze");
        if (!has("messages_ok")) notice(Models.value(data, "message_error", "Odśwież dane, aby pobrać wiadomości."), true);
        else {
            // Falls back to ticket activity when the personal inbox is empty, so the section still
            // shows recent entries.
            JSONArray inbox = Models.array(messages(), "inbox"); if (inbox.length() == 0) inbox = Models.array(messages(), "activity");
            if (inbox.length() == 0) empty(body, "Nie ma wiadomości w Twoim zakresie.");
            else for (int i = 0; i < Math.min(2, inbox.length()); i++) messageCard(body, inbox.optJSONObject(i));
        }
        ui.add(body, ui.button("Przejdź do wiadomości →", DashboardUi.TEAL, () -> select(2)));

        ui.section(body, "Ostatnio aktualizowane prace", "Zobacz zmiany etapów, wynik kontroli i podpisy"); JSONArray recent = Models.array(f, "recent_rows");
        // Recent rows render with the last-change date instead of the scheduled date.
        for (int i = 0; i < Math.min(3, recent.length()); i++) workCard(body, recent.optJSONObject(i), true);
        if (recent.length() == 0) empty(body, "Brak dostępnych prac serwisowych.");
    }

    private void tile(LinearLayout row, String value, String title, String subtitle, int color, Runnable action) {
        LinearLayout tile = ui.column(); tile.setPadding(ui.dp(15), ui.dp(16), ui.dp(12), ui.dp(14));
        // Each tile takes equal weight in its row. Only the first tile added gets a right margin,
        // which separates it from the second.
        tile.setBackground(ui.bg(Color.WHITE, 17)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1); params.bottomMargin = ui.dp(10); if (row.getChildCount() == 0) params.rightMargin = ui.dp(10); row.addView(tile, params);
        ui.add(tile, ui.text(value, 32, color, true)); ui.gap(tile, 4); ui.add(tile, ui.text(title, 14, DashboardUi.INK, true)); ui.gap(tile, 3); ui.add(tile, ui.text(subtitle, 10, DashboardUi.MUTED, false)); ui.clickable(tile, action);
    }

    private void chips(String[] labels, int selected, IntConsumer consumer) {
        HorizontalScrollView scroll = new HorizontalScrollView(this); scroll.setHorizontalScrollBarEnabled(false); LinearLayout row = ui.row();
        // Tapping a chip clears the search, stores the index through the consumer and redraws the
        // whole screen.
        for (int i = 0; i < labels.length; i++) { TextView chip = ui.text(labels[i], 12, selected == i ? Color.WHITE : DashboardUi.MUTED, true); chip.setPadding(ui.dp(15), ui.dp(11), ui.dp(15), ui.dp(11)); chip.setBackground(ui.bg(selected == i ? DashboardUi.TEAL : 0xFFE4EBEF, 12)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(44)); params.rightMargin = ui.dp(7); row.addView(chip, params); int index = i; ui.clickable(chip, () -> { query = ""; consumer.accept(index); draw(); }); }
        scroll.addView(row); ui.add(body, scroll); ui.gap(body, 13);
    }

    private void fieldTab() {
        // Chips are drawn before the error check, so the filter stays switchable even when field
        // data failed to load.
        chips(new String[]{"Dziś", "Po terminie", "Do podpisu", "Ostatnie zmiany"}, fieldFilter, index -> fieldFilter = index);
        if (!has("field_ok")) { notice(Models.value(data, "field_error", "Odśwież dane planu."), true); return; }
        String[] keys = {"today_rows", "overdue_rows", "signature_rows", "recent_rows"};
        String[] descriptions = {"Otwarte prace zaplanowane na dzisiaj.", "Otwarte prace z terminem wcześniejszym niż dzisiaj.", "Protokoły podpisane przez serwisanta i oczekujące w portalu na klienta.", "Prace posortowane według ostatniej zmiany w systemie."};
        // fieldFilter indexes both descriptions and keys, so the two arrays must keep the same
        // order as the chip labels.
        ui.add(body, ui.text(descriptions[fieldFilter] + " Pokazuję do 12 pozycji.", 12, DashboardUi.MUTED, false)); ui.gap(body, 12); searchable(Models.array(field(), keys[fieldFilter]), "work");
    }

    private void ticketsTab() {
        chips(new String[]{"Najnowsze", "Pilne", "Bez opiekuna"}, ticketFilter, index -> ticketFilter = index);
        if (!has("tickets_ok")) { notice(Models.value(data, "ticket_error", "Odśwież zgłoszenia."), true); return; }
        // ticketFilter picks the newest, urgent or unassigned row list from the top-level
        // snapshot.
        String[] keys = {"ticket_rows", "urgent_rows", "unassigned_rows"}; ui.add(body, ui.text("Podgląd do 12 zgłoszeń dostępnych dla Twojego konta.", 12, DashboardUi.MUTED, false)); ui.gap(body, 12); searchable(Models.array(data, keys[ticketFilter]), "ticket");
    }

    private void messagesTab() {
        chips(new String[]{"Do mnie", "Przy zgłoszeniach"}, messageFilter, value -> messageFilter = value);
        if (!has("messages_ok")) { notice(Models.value(data, "message_error", "Odśwież dane, aby pobrać wiadomości."), true); return; }
        ui.add(body, ui.text(messageFilter == 0 ? "Czaty, grupy oraz wiadomości i wzmianki skierowane do Ciebie." : "Komentarze i e-maile przy dostępnych zgłoszeniach i pracach serwisowych.", 12, DashboardUi.MUTED, false)); ui.gap(body, 10);
        // Toggling redraws the whole tab. The filter applies only to message rows in searchable().
        TextView unread = ui.button(unreadOnly ? "● Tylko nieprzeczytane w podglądzie" : "○ Wszystkie w podglądzie", DashboardUi.TEAL, () -> { unreadOnly = !unreadOnly; draw(); });
        ui.add(body, unread); ui.gap(body, 12);
        // Filter 0 lists the personal inbox and filter 1 lists activity on tickets and work
        // orders.
        searchable(Models.array(messages(), messageFilter == 0 ? "inbox" : "activity"), "message");
        ui.gap(body, 5); ui.add(body, ui.text("Do 20 ostatnich wpisów. Podgląd nie oznacza wiadomości jako przeczytanych. Zdjęcia, pełną treść i odpowiedzi znajdziesz po otwarciu rozmowy lub zgłoszenia.", 11, DashboardUi.MUTED, false));
    }

    private void searchable(JSONArray rows, String type) {
        EditText search = new EditText(this); search.setSingleLine(true); search.setTextSize(14); search.setTextColor(DashboardUi.INK); search.setHintTextColor(DashboardUi.MUTED); search.setHint("Szukaj w pobranym podglądzie…"); search.setPadding(ui.dp(15), ui.dp(10), ui.dp(15), ui.dp(10)); search.setBackground(ui.bg(Color.WHITE, 12)); ui.add(body, search); ui.gap(body, 13);
        // query is set before the listener is attached, so restoring the text does not trigger a
        // repaint. paint is run once explicitly at the end.
        LinearLayout results = ui.column(); ui.add(body, results); search.setText(query);
        // paint rebuilds only the results column, not the whole screen, so the search field keeps
        // focus and its cursor while typing.
        Runnable paint = () -> { results.removeAllViews(); String needle = query.toLowerCase(new Locale("pl", "PL")); int shown = 0;
            // Matching is a case-insensitive substring test on the row's whole JSON text, so keys
            // and every field value can match. For example, "pompa" matches any row whose
            // serialized JSON contains it. Rows that are not JSON objects are skipped.
            for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.optJSONObject(i); if (row == null) continue; String text = row.toString().toLowerCase(new Locale("pl", "PL")); if (!needle.isEmpty() && !text.contains(needle)) continue; if (type.equals("message") && unreadOnly && !row.optBoolean("unread")) continue; if (type.equals("message")) messageCard(results, row); else if (type.equals("work")) workCard(results, row, fieldFilter == 3); else ticketCard(results, row); shown++; }
            if (shown == 0) empty(results, "Brak pozycji pasujących do tego widoku."); };
        // Each text change stores the query for the next redraw and repaints the results
        // immediately.
        search.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {} @Override public void onTextChanged(CharSequence s, int a, int b, int c) { query = s.toString(); paint.run(); } @Override public void afterTextChanged(Editable s) {} }); paint.run();
    }

    private void empty(LinearLayout parent, String text) { LinearLayout box = ui.card(parent); ui.add(box, ui.text(text, 13, DashboardUi.MUTED, false)); }

    private void workCard(LinearLayout parent, JSONObject row, boolean latest) {
        // Null rows are ignored. A latest card shows write_date prefixed with "ZMIANA", and the
        // others show schedule_date.
        if (row == null) return; LinearLayout card = ui.card(parent); String date = Models.date(Models.value(row, latest ? "write_date" : "schedule_date", "")); LinearLayout top = ui.row(); top.addView(ui.text((latest ? "ZMIANA  " : "") + date, 10, DashboardUi.TEAL, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The tag background follows the raw decision code: light teal for "fit", light amber for
        // "conditional" and light red for any other non-empty label.
        String decision = Models.decision(row.optString("hvac_operation_decision")); if (!decision.isEmpty()) top.addView(ui.tag(decision, Models.decisionColor(row.optString("hvac_operation_decision")), row.optString("hvac_operation_decision").equals("fit") ? 0xFFE5F1EE : row.optString("hvac_operation_decision").equals("conditional") ? 0xFFFFF1DE : 0xFFFCE8E9)); ui.add(card, top); ui.gap(card, 8);
        ui.add(card, ui.text(Models.value(row, "name", "Praca serwisowa"), 15, DashboardUi.INK, true)); ui.gap(card, 5);
        String site = Models.relation(row, "hvac_site_id"); String equipment = Models.relation(row, "equipment_id"); ui.add(card, ui.text((site.isEmpty() ? "Bez wskazanego obiektu" : site) + (equipment.isEmpty() ? "" : " · " + equipment), 12, DashboardUi.MUTED, false)); ui.gap(card, 9);
        String engineer = Models.relation(row, "user_id"); String stage = Models.relation(row, "stage_id"); ui.add(card, ui.text((engineer.isEmpty() ? "Bez serwisanta" : engineer) + "  ·  " + stage, 12, DashboardUi.INK, true));
        // A client signature takes precedence over the engineer's. When neither is present, no
        // signature line is added.
        String signature = !Models.value(row, "als_client_signed_at", "").isEmpty() ? "✓ Podpis klienta złożony" : (!Models.value(row, "hvac_signed_date", "").isEmpty() ? "✓ Podpis serwisanta złożony" : ""); if (!signature.isEmpty()) { ui.gap(card, 5); ui.add(card, ui.text(signature, 11, DashboardUi.TEAL, false)); }
        // Work cards open the maintenance request with message id 0, which means no specific
        // message.
        ui.clickable(card, () -> open("maintenance.request", row.optInt("id"), 0, Models.value(row, "name", "Praca serwisowa")));
    }

    private void ticketCard(LinearLayout parent, JSONObject row) {
        // A ticket is urgent when its priority is anything but "0" and it is neither closed nor
        // cancelled. A missing priority defaults to "0". For example, priority "1" on an open
        // ticket is urgent.
        LinearLayout card = ui.card(parent); boolean urgent = !row.optString("priority", "0").equals("0") && !row.optBoolean("is_closed") && !row.optBoolean("is_cancelled");
        ui.add(card, ui.text((urgent ? "PILNE  ·  " : "") + Models.value(row, "name", "") + "  ·  " + Models.date(row.optString("date_request")), 10, urgent ? DashboardUi.RED : DashboardUi.TEAL, true)); ui.gap(card, 7);
        ui.add(card, ui.text(Models.value(row, "subject", "Zgłoszenie"), 16, DashboardUi.INK, true)); ui.gap(card, 5); ui.add(card, ui.text(Models.relation(row, "location_id") + " · " + Models.relation(row, "equipment_id"), 12, DashboardUi.MUTED, false)); ui.gap(card, 9);
        String engineer = Models.relation(row, "user_id"); ui.add(card, ui.text(Models.relation(row, "stage_id") + " · " + (engineer.isEmpty() ? "Bez opiekuna" : engineer), 12, DashboardUi.INK, true)); ui.clickable(card, () -> open("hvac.ticket", row.optInt("id"), 0, row.optString("subject")));
    }

    private void messageCard(LinearLayout parent, JSONObject row) {
        LinearLayout card = ui.card(parent); LinearLayout top = ui.row(); String author = Models.value(row, "author", "Użytkownik"); TextView avatar = ui.text(Models.initials(author), 12, DashboardUi.TEAL, true); avatar.setGravity(Gravity.CENTER); avatar.setBackground(ui.bg(0xFFE5F1EE, 12)); top.addView(avatar, new LinearLayout.LayoutParams(ui.dp(38), ui.dp(38)));
        LinearLayout info = ui.column(); info.setPadding(ui.dp(10), 0, 0, 0); ui.add(info, ui.text(author, 13, DashboardUi.INK, true)); ui.add(info, ui.text(Models.date(row.optString("date")), 10, DashboardUi.MUTED, false)); top.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); if (row.optBoolean("unread")) top.addView(ui.tag("NOWA", DashboardUi.TEAL, 0xFFE5F1EE)); ui.add(card, top); ui.gap(card, 11);
        TextView content = ui.text(Models.value(row, "text", "Otwórz wiadomość"), 14, DashboardUi.INK, false); content.setMaxLines(5); content.setEllipsize(TextUtils.TruncateAt.END); ui.add(card, content); ui.gap(card, 9); ui.add(card, ui.text("↳ " + Models.value(row, "title", "Rozmowa"), 11, DashboardUi.MUTED, true));
        if (row.optInt("attachments") > 0 || row.optBoolean("has_image")) { ui.gap(card, 7); ui.add(card, ui.text("↗ " + (row.optInt("attachments") > 0 ? row.optInt("attachments") + " załączniki" : "Zdjęcie w wiadomości") + " · zobacz w rozmowie", 11, DashboardUi.TEAL, true)); }
        // A message opens its parent record, given by the model and res_id fields, along with its
        // own id. The text is used only as the demo preview.
        ui.clickable(card, () -> open(row.optString("model"), row.optInt("res_id"), row.optInt("id"), row.optString("text")));
    }

    private void open(String model, int id, int messageId, String preview) {
        // In demo mode no record exists to open, so a dialog shows the row's preview text.
        if (demo) { new AlertDialog.Builder(this).setTitle("Podgląd demonstracyjny").setMessage(preview + "\n\nPo połączeniu konta dotknięcie wpisu otworzy właściwą rozmowę lub zgłoszenie z możliwością odpowiedzi.").setPositiveButton("Rozumiem", null).show(); return; }
        startActivity(new Intent(this, WebActivity.class).putExtra("company", company.name()).putExtra("record_model", model).putExtra("record_id", id).putExtra("message_id", messageId));
    }

    private void refresh() {
        // target pins the company, so switching company during the fetch still saves and marks the
        // right one. With no profile and no demo the user is sent to settings; in demo mode the
        // screen is redrawn and a toast explains that sample data is shown.
        Company target = company; SecureStore store = new SecureStore(this); Models.Profile profile = store.profile(target); if (profile == null || demo) { if (profile == null && !demo) settings(); else { draw(); Toast.makeText(this, "Tryb demonstracyjny — dane przykładowe", Toast.LENGTH_SHORT).show(); } return; }
        // The company is marked as loading and redrawn before submitting. On success the snapshot
        // is saved with an empty error. A Problem supplies its own message, and an authentication
        // or access problem also asks the store to clear the cache, with an authentication problem
        // flagged as an auth error. Any other exception keeps the default offline message.
        // saveIfCurrent receives the profile captured at submission.
        if (loading.contains(target)) return; loading.add(target); draw();
        // On any failure the error is stored without new data, so the last cached dashboard stays visible.
        WORK.submit(() -> { String error = "Brak połączenia. Pokazuję ostatnio pobrane dane."; boolean clearCache = false; boolean authError = false; boolean saved = false; try { JSONObject value = new DashboardClient().fetch(profile); store.saveIfCurrent(profile, value, "", false, false); saved = true; } catch (OdooClient.Problem problem) { error = problem.getMessage(); clearCache = problem.authentication || problem.access; authError = problem.authentication; } catch (Exception ignored) {} if (!saved) { try { store.saveIfCurrent(profile, null, error, clearCache, authError); } catch (Exception ignored) {} }
            // Runs on the UI thread whether or not the fetch succeeded. It clears loading and
            // stamps the finish time, so failed attempts are throttled too, then re-renders the
            // home-screen widgets and redraws if the activity is still alive.
            runOnUiThread(() -> { loading.remove(target); refreshed.put(target, System.currentTimeMillis()); if (!isFinishing() && !isDestroyed()) { TicketWidget.renderAll(this); draw(); } }); });
    }
}
