/*
 * Builds, on every resume, the account screen with the Screen helper: for each Company value it
 * reads the stored profile from SecureStore and offers connect, widget pinning, demo and
 * disconnect actions. Connecting opens WebActivity with the company name and a login flag. Pinning
 * goes through pin, which asks the launcher to place a TicketWidget and hands it a broadcast
 * PendingIntent carrying the company and a demo flag. Disconnecting clears that company in the
 * store, re-renders every widget, then redraws so the buttons match the new state.
 */
package pl.garneto.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import java.util.UUID;

public final class MainActivity extends Activity {
    @Override public void onCreate(Bundle b) { super.onCreate(b); }

    /**
     * Drawing in onResume rather than onCreate means that returning from the login page or the
     * push settings shows the current connection state.
     */
    @Override public void onResume() { super.onResume(); draw(); }

    private void draw() {
        Screen s = new Screen(this, "Konta i widżety", "GarneTo 0.3 TEST · centrum pracy w terenie, wiadomości i zgłoszenia. Każda firma korzysta z własnego konta.");

        // finish closes this screen, so going back from the dashboard does not land here again.
        s.button("← Otwórz centrum serwisu", v -> { startActivity(new Intent(this, DashboardActivity.class)); finish(); });
        s.button("Powiadomienia · NORTERM i WESTAIR", v -> startActivity(new Intent(this, PushSettingsActivity.class)));
        SecureStore store = new SecureStore(this);
        // Each company gets its own block; p is read once per draw, so labels such as connect
        // versus change account reflect the state when the screen was built.
        for (Company c : Company.values()) {
            Models.Profile p = store.profile(c);
            s.text(c.label, 23, 0xFF102333, true);
            s.text(c.base, 13, 0xFF526779, false);
            s.gap(5);
            s.text(p == null ? "Konto niepołączone" : "Połączono: " + p.name, 14, 0xFF526779, false);
            s.button((p == null ? "Połącz konto " : "Zmień konto ") + c.label,
                v -> startActivity(new Intent(this, WebActivity.class)
                    .putExtra("company", c.name()).putExtra("login", true)));
            s.button("Dodaj widżet " + c.label, v -> {
                // The profile is read again at tap time instead of using p, so the state at the
                // moment of the tap decides; without an account the dialog offers login or a demo
                // widget instead of pinning a real one.
                if (new SecureStore(this).profile(c) == null) {
                    new AlertDialog.Builder(this).setTitle("Najpierw połącz konto")
                        .setMessage("Zaloguj się do " + c.label + " albo sprawdź widżet z przykładowymi zgłoszeniami.")
                        .setPositiveButton("Zaloguj", (d, x) -> startActivity(new Intent(this, WebActivity.class)
                            .putExtra("company", c.name()).putExtra("login", true)))
                        .setNeutralButton("Pokaż demo", (d, x) -> pin(c, true))
                        .setNegativeButton("Wróć", null).show();
                    return;
                }
                pin(c, false);
            });
            s.button("Wypróbuj widżet " + c.label + " bez logowania", v -> pin(c, true));
            s.button("Zobacz demo aplikacji · " + c.label, v -> {
                // The demo flag is stored for this company before the dashboard starts, and the
                // dashboard receives the company name as an extra.
                store.setDashboardDemo(c, true);
                startActivity(new Intent(this, DashboardActivity.class)
                    .putExtra("company", c.name()));
            });
            // Shown only for a connected account; after confirming, the store is cleared for the
            // company, TicketWidget.renderAll updates existing home screen widgets, and draw
            // rebuilds this screen.
            if (p != null) s.button("Odłącz konto " + c.label, v -> new AlertDialog.Builder(this)
                .setTitle("Odłączyć konto " + c.label + "?")
                .setMessage("Z telefonu zniknie sesja i pobrane zgłoszenia tej firmy. Zgłoszenia w systemie pozostaną bez zmian.")
                .setPositiveButton("Odłącz", (d, x) -> { store.disconnect(c); TicketWidget.renderAll(this); draw(); })
                .setNegativeButton("Anuluj", null).show());
            s.gap(24);
        }

        s.text("Jak dodać dwa widżety?", 18, 0xFF102333, true);
        s.text("1. Połącz konto NORTERM i dodaj jego widżet.\n" +
            "2. Połącz konto WESTAIR i dodaj drugi widżet.\n" +
            "3. W każdym widżecie wybierz Zgłoszenia, Teren lub Wiadomości.\n" +
            "4. Przytrzymaj widżet na pulpicie, aby zmienić jego rozmiar.", 14, 0xFF526779, false);
        s.gap(16);
        s.text("Możesz też przytrzymać puste miejsce na pulpicie i wybrać Widżety → GarneTo — zgłoszenia.", 14, 0xFF526779, false);
        s.gap(16);
        s.text("Widżety odświeżają się co około 15 minut, zależnie od internetu i oszczędzania baterii. Powiadomienia push mają osobne ustawienia dla każdej firmy; ich stan sprawdzisz pod przyciskiem Powiadomienia.", 13, 0xFF526779, false);
        s.gap(12);
        s.text("Hasło wpisujesz na stronie wybranej firmy. Aplikacja przechowuje zaszyfrowaną sesję oraz ostatnio pobrane dane. Konta pracowników widzą własny zakres uprawnień. Treść wiadomości może być widoczna na pulpicie po wybraniu zakładki Wiadomości.", 13, 0xFF526779, false);
    }

    /**
     * Falls back to manual instructions when the launcher cannot pin widgets; otherwise it
     * requests a TicketWidget pin and shows a toast if the request is refused.
     */
    private void pin(Company c, boolean demo) {
        AppWidgetManager am = AppWidgetManager.getInstance(this);
        if (!am.isRequestPinAppWidgetSupported()) {
            new AlertDialog.Builder(this).setTitle("Dodaj widżet z pulpitu")
                .setMessage("Przytrzymaj puste miejsce na pulpicie → Widżety → GarneTo — zgłoszenia. Wybierz " + c.label + ".")
                .setPositiveButton("OK", null).show();
            return;
        }
        Intent data = new Intent(this, TicketWidget.class)
            .setAction("pl.garneto.widgets.PINNED")
            // Each Pin dialog has its own identity so Android never updates an old confirmation.
            .setData(Uri.parse("garneto://pin/" + UUID.randomUUID()))
            .putExtra("company", c.name()).putExtra("demo", demo);
        // On Android 12 and later the callback must be mutable so the system can add the new
        // widget id to it; FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT |
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        // The request code is always 0, so only the random data URI keeps separate pin requests
        // from matching the same PendingIntent.
        PendingIntent cb = PendingIntent.getBroadcast(this, 0, data, flags);
        if (!am.requestPinAppWidget(new ComponentName(this, TicketWidget.class), null, cb))
            Toast.makeText(this, "Dodaj widżet ręcznie z pulpitu telefonu.", Toast.LENGTH_LONG).show();
    }
}
