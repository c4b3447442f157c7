/*
 * Refreshes the cached dashboard of every company shown on a configured, non-demo widget.
 * schedule() queues either a one-off manual job (id 42, due within a second) or a persisted
 * 15-minute periodic job (id 41), both needing any network, and cancels both when no widget
 * exists. onStartJob fetches each company on a single shared background thread and records data or
 * errors through saveIfCurrent. It then re-renders all widgets on the main thread and finishes the
 * job, while onStopJob interrupts the running task.
 */
package pl.garneto.widgets;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class RefreshJob extends JobService {
    private static final int PERIODIC = 41;
    private static final int MANUAL = 42;
    /**
     * Shared by all service instances, so refreshes run one at a time.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * Maps job id to its task so that onStopJob can cancel the right one.
     */
    private final ConcurrentHashMap<Integer, Future<?>> running = new ConcurrentHashMap<>();
    public static void schedule(Context context, boolean manual) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (TicketWidget.ids(context).length == 0) { cancel(context); return; }
        // An already pending periodic job is left as is, so repeated calls do not restart its
        // period. Manual requests are always scheduled.
        if (!manual && scheduler.getPendingJob(PERIODIC) != null) return;
        JobInfo.Builder builder = new JobInfo.Builder(manual ? MANUAL : PERIODIC,
                new ComponentName(context, RefreshJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        if (manual) builder.setMinimumLatency(0).setOverrideDeadline(1000);
        else builder.setPeriodic(900000L).setPersisted(true);
        scheduler.schedule(builder.build());
    }
    public static void cancel(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancel(PERIODIC);
        scheduler.cancel(MANUAL);
    }
    @Override public boolean onStartJob(JobParameters parameters) {
        Future<?> job = WORK.submit(() -> {
            SecureStore store = new SecureStore(this);
            // A set, so a company shown on several widgets is fetched once.
            Set<Company> companies = new HashSet<>();
            for (int widgetId : TicketWidget.ids(this)) {
                Company company = store.widgetCompany(widgetId);
                if (company == null || store.demo(widgetId)) continue;
                companies.add(company);
            }
            for (Company company : companies) {
                // Cancellation from onStopJob is only seen between companies.
                if (Thread.currentThread().isInterrupted()) break;
                Models.Profile profile = store.profile(company);
                if (profile == null) continue;
                try {
                    // saveIfCurrent discards the result if the profile was reconnected meanwhile.
                    // A success also clears the stored error.
                    store.saveIfCurrent(profile,
                            new DashboardClient().fetch(profile), "", false, false);
                } catch (OdooClient.Problem problem) {
                    // Authentication or access problems clear the cache, and only authentication
                    // problems also disconnect the account.
                    try { store.saveIfCurrent(profile, null, problem.getMessage(),
                            problem.authentication || problem.access,
                            problem.authentication); } catch (Exception ignored) {}
                } catch (Exception ignored) {
                    // Any other failure keeps the old cache and records an offline message.
                    try { store.saveIfCurrent(profile, null,
                            "Brak połączenia. Pokazuję ostatnio pobrane dane.", false, false); }
                    catch (Exception ignore) {}
                }
            }
            // Widgets are rendered and the job is finished on the main thread, also after an
            // interruption.
            new Handler(Looper.getMainLooper()).post(() -> {
                TicketWidget.renderAll(this);
                running.remove(parameters.getJobId());
                jobFinished(parameters, false);
            });
        });
        running.put(parameters.getJobId(), job);
        // True tells the system the work continues after this method returns.
        return true;
    }
    @Override public boolean onStopJob(JobParameters parameters) {
        Future<?> job = running.remove(parameters.getJobId());
        if (job != null) job.cancel(true);
        // True asks the system to reschedule the stopped job.
        return true;
    }
}
