/*
 * Robolectric tests of WebActivity. Signing in through the company's login page connects the
 * account only when the server accepts the session cookie left by the page. A ticket tapped on the
 * dashboard opens its record in the WebView with the account's cookie set.
 */
package pl.garneto.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest extends Host {
    private static WebView web(Activity activity) {
        // The WebView is taken to be the first child of the activity's content view.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What the WebView does once the company's page has loaded with that session cookie. */
    private static void loaded(WebView web, String cookie, String url) {
        CookieManager.getInstance().setCookie(Company.ALS.base, "session_id=" + cookie);
        // Sets the cookie the page would leave, then calls onPageFinished on the activity's
        // client, because the Robolectric WebView loads nothing.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    @Test public void loginConnectsTheAccountAndAWrongSessionDoesNot() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(main.getWindow().getDecorView(), "Połącz konto ALFA").performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        Activity login = Robolectric.buildActivity(WebActivity.class, started).setup().get();
        WebView web = web(login);
        assertEquals(Company.ALS.base + "/web/login", shadowOf(web).getLastLoadedUrl());

        // An unknown session must leave the screen open, show the session-expired toast and store
        // no profile.
        loaded(web, "unknown_session_0123456789abcdefghijklmn", Company.ALS.base + "/odoo");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Sesja wygasła. Połącz konto ponownie.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(new SecureStore(app()).profile(Company.ALS));

        // A session from the real login form must finish the screen with RESULT_OK.
        loaded(web, login(Company.ALS, "jan", "jan123"), Company.ALS.base + "/odoo");
        await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> shown = texts(main.getWindow().getDecorView());
        // The main screen must show ALS connected under the profile's name and at least one
        // account still unconnected.
        assertTrue(shown.toString(), shown.contains("Połączono: Jan Kowalski") && shown.contains("Konto niepołączone"));
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class, new Intent().putExtra("company", "ALS")).setup().get();
        assertTrue(find(dashboard.getWindow().getDecorView(), "Jan Kowalski · Aktualizacja") != null);
    }

    @Test public void aTappedTicketOpensItsRecordOnTheCompanysHost() throws Exception {
        connect(Company.ALS, "jan", "jan123");
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                new Intent().putExtra("company", "ALS").putExtra("mode", "tickets")).setup().get();
        await(() -> find(dashboard.getWindow().getDecorView(), "↻") != null);
        String subject = new SecureStore(app()).cache(Company.ALS).getJSONArray("ticket_rows").getJSONObject(0).getString("subject");
        ((android.view.View) find(dashboard.getWindow().getDecorView(), subject).getParent()).performClick();
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        WebView web = web(Robolectric.buildActivity(WebActivity.class, started).setup().get());
        // The URL is the company base, then /odoo/hvac.ticket/ and the id; the profile's cookie
        // must already be in CookieManager for that host.
        assertEquals(Company.ALS.base + "/odoo/hvac.ticket/" + started.getIntExtra("record_id", 0), shadowOf(web).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(Company.ALS.base).contains(new SecureStore(app()).profile(Company.ALS).cookie));
    }
}
