/*
 * Runs the setup screen for one placed widget: it picks a company, a demo flag and a starting
 * view, then saves them. Initial values come from SecureStore for the widget id, and saved
 * instance state overrides them after recreation. Saving live data requires a stored profile for
 * the chosen company, so without one the save button opens the login screen instead. A successful
 * save persists the settings, renders the widget, schedules refresh jobs and returns the widget id
 * with RESULT_OK.
 */
package pl.garneto.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

/** Company choice and explicit demo-data choice; live data only uses a signed-in company. */
public final class ConfigureActivity extends Activity {
    private int widgetId;
    private Company selected;
    private boolean demonstration;
    private String mode = "tickets";
    private TextView account;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // The result is set to cancelled up front, so leaving the screen any other way than a
        // successful save reports failure to the widget host.
        setResult(RESULT_CANCELED);
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // A missing id (defaulting to -1) or an id that TicketWidget does not own ends the screen
        // with the cancelled result.
        if (!TicketWidget.owns(this, widgetId)) { finish(); return; }
        SecureStore store = new SecureStore(this);
        selected = store.widgetCompany(widgetId);
        if (selected == null) selected = Company.ALS;
        demonstration = store.demo(widgetId);
        mode = store.widgetMode(widgetId);
        // Restored state takes precedence so choices made before a configuration change are not
        // reset to the stored ones.
        if (state != null) {
            selected = Company.from(state.getString("selected"));
            demonstration = state.getBoolean("demo");
            mode = state.getString("mode", "tickets");
        }
        Screen screen = new Screen(this, "Ustaw widżet", "Wybierz jedną firmę. Dla drugiej dodaj kolejny widżet na pulpicie.");
        RadioGroup group = new RadioGroup(this);
        for (Company company : Company.values()) {
            // Radio ids are 100 plus the ordinal so the listener can map back by subtracting 100;
            // for example, JETKLIM with ordinal 1 gets id 101.
            RadioButton radio = new RadioButton(this); radio.setId(100 + company.ordinal());
            radio.setText(company.label + " · " + company.base);
            radio.setTextSize(17); radio.setPadding(0, screen.dp(12), 0, screen.dp(12)); group.addView(radio);
        }
        // Checking here fires the listener before account exists, which is why updateAccount
        // tolerates a null account.
        group.check(100 + selected.ordinal());
        group.setOnCheckedChangeListener((g, id) -> { selected = Company.values()[id - 100]; updateAccount(); });
        screen.body.addView(group);
        screen.gap(18); account = screen.text("", 14, 0xFF526779, false);
        // Request code 1 is not inspected; onActivityResult refreshes the account line for any
        // result.
        screen.button("Połącz / zmień konto wybranej firmy", v -> startActivityForResult(new Intent(this, WebActivity.class)
                .putExtra("company", selected.name()).putExtra("login", true), 1));
        screen.gap(18);
        Switch demo = new Switch(this); demo.setText("Tryb demonstracyjny"); demo.setChecked(demonstration);
        demo.setPadding(0, screen.dp(12), 0, screen.dp(12));
        demo.setOnCheckedChangeListener((button, checked) -> { demonstration = checked; updateAccount(); });
        screen.body.addView(demo);
        screen.text("Demo pokazuje wyłącznie przykładowe dane. Wyłącz je, aby widzieć rzeczywiste zgłoszenia.", 13, 0xFF526779, false);
        screen.gap(16); screen.text("Widok początkowy", 16, 0xFF102333, true);
        RadioGroup modes = new RadioGroup(this);
        // values and labels are parallel arrays, and mode ids are 200 plus the index, so "field"
        // maps to 201. If the stored mode matches none of them, no option starts checked and mode
        // keeps its value.
        String[] values = {"tickets", "field", "messages"};
        String[] labels = {"Zgłoszenia", "Teren — dzisiejsze prace", "Wiadomości i komentarze"};
        for (int index = 0; index < values.length; index++) {
            RadioButton radio = new RadioButton(this); radio.setId(200 + index); radio.setText(labels[index]);
            modes.addView(radio); if (values[index].equals(mode)) radio.setChecked(true);
        }
        modes.setOnCheckedChangeListener((g, id) -> mode = values[id - 200]);
        screen.body.addView(modes);
        screen.text("Wiadomości pokazują treść na pulpicie telefonu. Widok możesz przełączyć bezpośrednio w widżecie.", 12, 0xFF526779, false);
        screen.gap(20);
        screen.button("Zapisz widżet", v -> {
            // Without demo and without a stored profile, this opens login and returns without
            // saving, so the user must tap save again afterwards.
            if (!demonstration && new SecureStore(this).profile(selected) == null) {
                startActivityForResult(new Intent(this, WebActivity.class).putExtra("company", selected.name())
                        .putExtra("login", true), 1);
                return;
            }
            // Settings are written before render so the widget is drawn from the new
            // configuration.
            new SecureStore(this).configure(widgetId, selected, demonstration);
            new SecureStore(this).setWidgetMode(widgetId, mode);
            TicketWidget.render(this, widgetId);
            RefreshJob.schedule(this, false); RefreshJob.schedule(this, true);
            // The widget id is returned in the result alongside RESULT_OK.
            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)); finish();
        });
        screen.button("Anuluj", v -> finish()); updateAccount();
    }

    private void updateAccount() {
        // The guard is needed for listener calls that arrive before the account text view is
        // created.
        if (account == null) return;
        Models.Profile profile = new SecureStore(this).profile(selected);
        // Demo mode takes priority over profile state, and the profile is re-read on every call so
        // a fresh login shows up.
        account.setText(demonstration ? "Widżet będzie pokazywał dane przykładowe."
                : (profile == null ? "Połącz konto " + selected.label + ", aby pobrać zgłoszenia." : "Konto: " + profile.name));
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data); updateAccount();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // These keys must match the ones read back in onCreate.
        super.onSaveInstanceState(state); state.putString("selected", selected.name()); state.putBoolean("demo", demonstration); state.putString("mode", mode);
    }
}
