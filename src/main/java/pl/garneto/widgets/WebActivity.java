package pl.garneto.widgets;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The company's Odoo pages: its login page, whose session becomes the stored profile, or one
 * record opened with the stored session. Only the company's own pages load here.
 */
public final class WebActivity extends Activity {
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    private Company company;
    private WebView web;
    private boolean login;
    private boolean connecting;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        company = Company.from(getIntent().getStringExtra("company"));
        Models.Profile profile = new SecureStore(this).profile(company);
        String model = getIntent().getStringExtra("record_model");
        // Without a stored profile a record cannot open, so the login page opens instead.
        login = getIntent().getBooleanExtra("login", false) || model == null || profile == null;
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return !company.accepts(request.getUrl().toString());
            }
            @Override public void onPageFinished(WebView view, String url) {
                if (login && company.accepts(url) && !url.startsWith(company.base + "/web/login")) connect();
            }
        });
        web.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; });
        setContentView(web);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        if (login) {
            // An earlier session would sign the login page straight in, so a new login starts clean.
            cookies.removeAllCookies(null);
            web.loadUrl(company.base + "/web/login");
        } else {
            cookies.setCookie(company.base, "session_id=" + profile.cookie + "; Secure; HttpOnly");
            web.loadUrl(company.recordUrl(model, getIntent().getIntExtra("record_id", 0),
                    getIntent().getIntExtra("message_id", 0)));
        }
    }

    /** Turns the page's session cookie into a stored profile and its first dashboard data. */
    private void connect() {
        String cookie = Models.sessionCookie(CookieManager.getInstance().getCookie(company.base));
        if (cookie == null || connecting) return;
        connecting = true;
        String agent = web.getSettings().getUserAgentString();
        WORK.submit(() -> {
            String error = null;
            try {
                Models.Profile profile = new Models.Profile(company, cookie, agent,
                        new OdooClient().session(company, cookie, agent));
                new SecureStore(this).connect(profile, new DashboardClient().fetch(profile));
            } catch (IOException failure) {
                error = "Brak połączenia z systemem firmy. Spróbuj ponownie.";
            } catch (Exception failure) {
                error = failure.getMessage();
            }
            String message = error;
            runOnUiThread(() -> {
                connecting = false;
                if (message == null) {
                    TicketWidget.renderAll(this);
                    setResult(RESULT_OK);
                    finish();
                } else if (!isFinishing() && !isDestroyed()) {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    web.loadUrl(company.base + "/web/login");
                }
            });
        });
    }

    @Override public void onBackPressed() {
        if (web.canGoBack()) web.goBack(); else super.onBackPressed();
    }
}
