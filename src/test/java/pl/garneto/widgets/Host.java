package pl.garneto.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pl.garneto.widgets.stubs.AndroidKeyStore;
import pl.garneto.widgets.stubs.OdooServer;

/** The host's stand-ins, sign-in on the Odoo stand-in, jobs and waits shared by the tests. */
abstract class Host {
    @BeforeClass public static void host() throws Exception {
        AndroidKeyStore.register();
        OdooServer.ensure();
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** A session made on the stand-in's login form. */
    static String login(Company company, String user, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(company.base + "/web/login").openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("login=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(303, connection.getResponseCode());
        return Models.sessionCookie(connection.getHeaderField("Set-Cookie"));
    }

    static Models.Profile profile(Company company, String user, String password) throws Exception {
        String cookie = login(company, user, password);
        return new Models.Profile(company, cookie, "test", new OdooClient().session(company, cookie, "test"));
    }

    /** Signs in on the stand-in and stores the account as the login screen does. */
    static Models.Profile connect(Company company, String user, String password) throws Exception {
        Models.Profile profile = profile(company, user, password);
        new SecureStore(app()).connect(profile, new DashboardClient().fetch(profile));
        return profile;
    }

    /** Starts the job service as the scheduler would and waits until it reports the job done. */
    static void runJob(Class<? extends JobService> type, int jobId) {
        JobService service = Robolectric.buildService(type).create().get();
        service.onStartJob(new JobParameters(null, null, jobId, null, null, null, 0, false, false, false, null, null, null));
        await(() -> shadowOf(service).getIsJobFinished());
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The text of every visible text view under root, in order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return out;
        if (root instanceof TextView text) out.add(text.getText().toString());
        if (root instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) out.addAll(texts(group.getChildAt(index)));
        }
        return out;
    }

    /** The first visible view under root whose text starts with prefix. */
    static TextView find(View root, String prefix) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView text && text.getText().toString().startsWith(prefix)) return text;
        if (root instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                TextView found = find(group.getChildAt(index), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }
}
