package pl.garneto.widgets;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** The notification channel, shown notifications and the push calls on the company's server. */
final class PushManager {
    static final String CHANNEL = "push";
    /** The server's model that keeps each installation's bindings and their events. */
    static final String MODEL = "mobile.push.binding";
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    private PushManager() {}

    static void initialize(Application application) {
        application.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Zgłoszenia i wiadomości", NotificationManager.IMPORTANCE_DEFAULT));
        PushJob.schedule(application, false);
    }

    static Object call(Models.Profile profile, String method, JSONArray args) throws Exception {
        return new OdooClient().callModel(profile, MODEL, method, args, new JSONObject());
    }

    /** Sends each row's revocation once, off the main thread; failures are not retried. */
    static void revokeOnce(Context context, JSONArray rows) {
        WORK.submit(() -> {
            for (int index = 0; index < rows.length(); index++) {
                try {
                    JSONObject row = rows.getJSONObject(index);
                    call(new Models.Profile(row.getJSONObject("profile")), "revoke",
                            new JSONArray().put(row.getString("binding")));
                } catch (Exception ignored) {}
            }
        });
    }

    /** Notifications are tagged with their company, so cancel() finds them. */
    static void show(Context context, PushPolicy.Target target) {
        Intent open = target.recordId > 0 && !target.model.isEmpty()
                ? new Intent(context, WebActivity.class).putExtra("company", target.company.name())
                        .putExtra("record_model", target.model).putExtra("record_id", target.recordId)
                        .putExtra("message_id", target.messageId)
                : new Intent(context, DashboardActivity.class).putExtra("company", target.company.name())
                        .putExtra("mode", target.kind);
        int id = (target.company.name() + ":" + target.event).hashCode();
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.notification_icon).setContentTitle(target.title)
                .setContentText(target.text).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        context.getSystemService(NotificationManager.class).notify(target.company.name(), id, notification);
    }

    static void cancel(Context context, Company company) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            if (company.name().equals(shown.getTag())) manager.cancel(shown.getTag(), shown.getId());
        }
    }
}
