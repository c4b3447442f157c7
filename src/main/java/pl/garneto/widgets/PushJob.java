package pl.garneto.widgets;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends queued revocations, registers each company's binding and shows its new events. Job ids
 * of its own keep it apart from RefreshJob.
 */
public final class PushJob extends JobService {
    private static final int PERIODIC = 51;
    private static final int MANUAL = 52;
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    private final ConcurrentHashMap<Integer, Future<?>> running = new ConcurrentHashMap<>();

    /** Periodic while push is on or revocations wait, cancelled otherwise; manual runs at once. */
    static void schedule(Context context, boolean manual) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        PushState state = new PushState(context);
        ComponentName service = new ComponentName(context, PushJob.class);
        if (!state.any() && state.revocations().length() == 0) scheduler.cancel(PERIODIC);
        else if (scheduler.getPendingJob(PERIODIC) == null) {
            scheduler.schedule(new JobInfo.Builder(PERIODIC, service).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(900000L).setPersisted(true).build());
        }
        if (manual) {
            scheduler.schedule(new JobInfo.Builder(MANUAL, service).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(0).setOverrideDeadline(1000).build());
        }
    }

    @Override public boolean onStartJob(JobParameters parameters) {
        Future<?> job = WORK.submit(() -> {
            run();
            new Handler(Looper.getMainLooper()).post(() -> {
                running.remove(parameters.getJobId());
                jobFinished(parameters, false);
            });
        });
        running.put(parameters.getJobId(), job);
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        Future<?> job = running.remove(parameters.getJobId());
        if (job != null) job.cancel(true);
        return true;
    }

    private void run() {
        PushState state = new PushState(this);
        JSONArray rows = state.revocations();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row == null) continue;
            String binding = row.optString("binding");
            boolean done;
            try {
                PushManager.call(new Models.Profile(row.getJSONObject("profile")), "revoke",
                        new JSONArray().put(binding));
                done = true;
            } catch (OdooClient.Problem problem) {
                // A session the server no longer knows can never send it; other refusals retry.
                done = problem.authentication;
            } catch (java.io.IOException failure) {
                done = false;
            } catch (Exception unreadable) {
                // A row whose profile cannot be read is dropped as well.
                done = true;
            }
            try { if (done) state.revokeDone(binding); } catch (Exception ignored) {}
        }
        SecureStore store = new SecureStore(this);
        for (Company company : Company.values()) {
            if (Thread.currentThread().isInterrupted()) break;
            Models.Profile profile = store.profile(company);
            JSONObject prefs = state.prefs(company);
            if (profile == null || prefs == null) continue;
            String binding = prefs.optString("binding");
            boolean tickets = prefs.optBoolean("tickets"), messages = prefs.optBoolean("messages");
            if (!tickets && !messages) { state.status(profile, prefs, "Powiadomienia wyłączone."); continue; }
            try {
                PushManager.call(profile, "register", new JSONArray().put(state.installation())
                        .put(binding).put(tickets).put(messages));
                state.status(profile, prefs, "Zarejestrowano na serwerze firmy · "
                        + Models.lastUpdated(System.currentTimeMillis()));
                Object events = PushManager.call(profile, "events", new JSONArray().put(binding));
                JSONArray list = events instanceof JSONArray array ? array : new JSONArray();
                for (int index = 0; index < list.length(); index++) {
                    PushPolicy.Target target = PushPolicy.Target.from(company, binding, list.optJSONObject(index));
                    if (!state.allows(target) || state.seen(target)) continue;
                    PushManager.show(this, target);
                    state.remember(target);
                }
            } catch (OdooClient.Problem problem) {
                state.status(profile, prefs, problem.getMessage());
            } catch (Exception failure) {
                state.status(profile, prefs, "Brak połączenia. Spróbuję ponownie później.");
            }
        }
    }
}
