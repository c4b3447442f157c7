package pl.garneto.widgets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Odoo's JSON-RPC web API, called with the session cookie of the company's web login. */
public final class OdooClient {
    /** An Odoo refusal; a network failure is a plain exception instead. */
    public static final class Problem extends Exception {
        public final boolean authentication;
        public final boolean access;

        public Problem(String message, boolean authentication, boolean access) {
            super(message);
            this.authentication = authentication;
            this.access = access;
        }
    }

    private static Problem expired() {
        return new Problem("Sesja wygasła. Połącz konto ponownie.", true, false);
    }

    private static Problem denied() {
        return new Problem("Brak uprawnień do tych danych w systemie firmy.", false, true);
    }

    /** The session info; a session without a uid is an authentication problem. */
    public JSONObject session(Company company, String cookie, String agent) throws Exception {
        Object result = post(company, "/web/session/get_session_info", new JSONObject(), cookie, agent);
        if (!(result instanceof JSONObject info) || info.optInt("uid") <= 0) throw expired();
        return info;
    }

    /** Runs model.method with the profile's company as the allowed one; the result as it came. */
    public Object callModel(Models.Profile profile, String model, String method, JSONArray args,
                            JSONObject kwargs) throws Exception {
        kwargs.put("context", new JSONObject()
                .put("allowed_company_ids", new JSONArray().put(profile.companyId)));
        return post(profile.company, "/web/dataset/call_kw/" + model + "/" + method,
                new JSONObject().put("model", model).put("method", method).put("args", args)
                        .put("kwargs", kwargs), profile.cookie, profile.agent);
    }

    /**
     * The widget's ticket summary: the open tickets of the profile's company, most urgent and
     * newest first, up to 5 rows, with the counts of new, urgent and unassigned ones.
     */
    public JSONObject fetch(Models.Profile profile) throws Exception {
        DashboardClient dashboard = new DashboardClient(this);
        return new JSONObject()
                .put("rows", dashboard.rows(profile, "hvac.ticket", dashboard.open(profile),
                        "id,name,subject,location_id,equipment_id,stage_id,priority,date_request,user_id",
                        5, "priority desc, date_request desc, id desc"))
                .put("new", dashboard.count(profile, "hvac.ticket",
                        dashboard.open(profile).put(DashboardClient.term("stage_id.stage_type", "=", "new"))))
                .put("urgent", dashboard.count(profile, "hvac.ticket", dashboard.open(profile)
                        .put(DashboardClient.term("priority", "in", new JSONArray().put("1").put("2").put("3")))))
                .put("unassigned", dashboard.count(profile, "hvac.ticket",
                        dashboard.open(profile).put(DashboardClient.term("user_id", "=", false))));
    }

    private Object post(Company company, String path, JSONObject params, String cookie, String agent)
            throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(company.base + path).openConnection();
        try {
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Cookie", "session_id=" + cookie);
            if (agent != null) connection.setRequestProperty("User-Agent", agent);
            byte[] body = new JSONObject().put("jsonrpc", "2.0").put("method", "call")
                    .put("params", params).put("id", 1).toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) throw expired();
            if (status == HttpURLConnection.HTTP_FORBIDDEN) throw denied();
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status);
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) > 0; ) reply.write(buffer, 0, read);
            }
            JSONObject answer = new JSONObject(reply.toString("UTF-8"));
            JSONObject error = answer.optJSONObject("error");
            if (error == null) return answer.opt("result");
            JSONObject data = error.optJSONObject("data");
            String name = data == null ? "" : data.optString("name");
            if ("odoo.http.SessionExpiredException".equals(name)) throw expired();
            if ("odoo.exceptions.AccessError".equals(name)) throw denied();
            throw new Problem("System firmy odrzucił zapytanie. Spróbuj ponownie.", false, false);
        } finally {
            connection.disconnect();
        }
    }
}
