/*
 * Static helpers that pull session cookies out of headers, read loosely typed JSON rows, format
 * dates and decisions, merge message lists and build a demo payload, plus the Profile type holding
 * a checked company session. Relation fields are arrays of id and label, and value treats missing,
 * null, false and blank entries alike by returning a default. Profile has two constructors: one
 * checks a fresh login reply against the company and creates a new generation id, the other
 * restores a record written by json and rejects it unless cookie, uid and companyId still pass the
 * same checks.
 */
package pl.garneto.widgets;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Models {
    private Models() {}
    /**
     * A valid cookie has 20 to 256 characters, each a letter, digit, underscore or hyphen; null
     * fails.
     */
    public static boolean validCookie(String c) { return c != null && c.matches("[a-zA-Z0-9_-]{20,256}"); }
    /**
     * Splits the header on semicolons and returns the first session_id value that passes
     * validCookie, moving on past invalid ones; for "a=1; session_id=short; session_id=" followed
     * by 24 letters, the second session_id is returned. Returns null when nothing matches or the
     * header is null.
     */
    public static String sessionCookie(String header) {
        if (header != null) for (String p : header.split(";")) {
            String v = p.trim();
            if (v.startsWith("session_id=")) {
                String cookie = v.substring("session_id=".length());
                if (validCookie(cookie)) return cookie;
            }
        }
        return null;
    }
    /**
     * relation returns the label at index 1, or "" when the field is missing, not an array (for
     * example false) or has fewer than two entries; relationId returns index 0, or 0.
     */
    public static String relation(JSONObject row, String field) { JSONArray a=row.optJSONArray(field); return a == null || a.length()<2 ? "" : a.optString(1, ""); }
    public static int relationId(JSONObject row, String field) { JSONArray a=row.optJSONArray(field); return a == null ? 0 : a.optInt(0); }
    /**
     * A false value counts as absent, so both {"x": false} and {"x": "  "} yield def.
     */
    public static String value(JSONObject o, String k, String def) {
        if (o == null || !o.has(k) || o.isNull(k) || Boolean.FALSE.equals(o.opt(k))) return def;
        String s = o.optString(k, "");
        return s.trim().isEmpty() ? def : s;
    }
    /**
     * Never returns null: a null object or a missing key gives a new empty array.
     */
    public static JSONArray array(JSONObject o, String k) { JSONArray a=o==null?null:o.optJSONArray(k); return a==null ? new JSONArray() : a; }
    /**
     * An unknown code gives an empty label, and decisionColor shows every code other than fit and
     * conditional, unknown ones included, in RED.
     */
    public static String decision(String d) { switch (d) { case "fit":return "Sprawne"; case "unfit":return "Niesprawne"; case "temporary_off":return "Wyłączone"; case "conditional":return "Warunkowo"; default:return ""; } }
    public static int decisionColor(String d) { return "fit".equals(d) ? DashboardUi.TEAL : "conditional".equals(d) ? DashboardUi.AMBER : DashboardUi.RED; }
    /**
     * Uses the first letters of the first and last words, upper-cased in the root locale: "anna
     * maria nowak" gives "AN", "Marek" gives "M", a blank name gives "SS".
     */
    public static String initials(String name) {
        String[] p = name.trim().split("\\s+");
        if (p.length == 0 || p[0].isEmpty()) return "SS";
        return (p[0].substring(0,1) + (p.length > 1 ? p[p.length-1].substring(0,1) : "")).toUpperCase(java.util.Locale.ROOT);
    }
    /**
     * Messages with a positive id are keyed by id, so a channel message with the same id replaces
     * the basic one while keeping its first position; messages without an id are kept only from
     * basic.
     */
    public static JSONArray mergeMessages(JSONArray basic, JSONArray channels) {
        LinkedHashMap<Integer,JSONObject> byId = new LinkedHashMap<>();
        java.util.ArrayList<JSONObject> localPlaceholders = new java.util.ArrayList<>();
        for (JSONArray source : new JSONArray[]{basic, channels}) {
            for (int i=0; i<source.length(); i++) {
                JSONObject m=source.optJSONObject(i); if (m==null) continue;
                if (m.optInt("id") > 0) byId.put(m.optInt("id"), m);
                else if (source == basic) localPlaceholders.add(m);
            }
        }
        localPlaceholders.addAll(byId.values());
        // Comparing date strings orders them in time because the format is fixed width; a missing
        // date is "" and sorts last, and equal dates put the higher id first.
        localPlaceholders.sort((a,b) -> { int r=b.optString("date").compareTo(a.optString("date")); return r!=0 ? r : Integer.compare(b.optInt("id"), a.optInt("id")); });
        JSONArray out=new JSONArray(); for (JSONObject m : localPlaceholders) out.put(m);
        return out;
    }
    public static String date(String d) {
        // The input is read as UTC and shown in the device zone as "dd.MM HH:mm", so 12:00:00
        // appears as 14:00 in a UTC+2 zone; any parse failure, null included, gives "".
        try { return java.time.LocalDateTime.parse(d, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toInstant(ZoneOffset.UTC).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM HH:mm")); }
        catch (Exception e) { return ""; }
    }
    public static String lastUpdated(long ms) {
        return java.time.Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM HH:mm"));
    }
    /**
     * Reserves 180 dp and gives each row 52 dp, clamped to 1..5: 300 dp gives 120/52 = 2 rows, 150
     * dp gives 1, 500 dp gives 5.
     */
    public static int visibleRows(int heightDp) { return Math.max(1, Math.min(5, (heightDp - 180) / 52)); }

    /** Sample tickets, field work and messages shown in demo mode. */
    public static JSONObject demo(Company c) {
        // Dates use today's date in a fixed zone so demo field work always appears as scheduled
        // today; any JSON error is rethrown as IllegalStateException.
        try {
            JSONArray rows=new JSONArray();
            String[] subjects = {"Klimatyzator nie chłodzi", "Głośna praca wentylatora", "Wyciek przy jednostce", "Kontrola po przeglądzie", "Sprawdzenie sterownika"};
            for (int i=0; i<subjects.length; i++) rows.put(new JSONObject().put("id",0).put("name","PRZYKŁAD/" + (i+1)).put("subject", subjects[i])
                .put("location_id", new JSONArray().put(0).put("Obiekt demonstracyjny " + (i+1)))
                .put("equipment_id", new JSONArray().put(0).put("KLIMA/0" + (i+1)))
                .put("stage_id", new JSONArray().put(0).put(i<2?"Nowe":"W realizacji"))
                .put("priority", i==0?"1":"0").put("date_request", "2026-11-27 08:30:00"));
            JSONArray field=new JSONArray(), messages=new JSONArray(), channels=new JSONArray();
            String day=LocalDate.now(ZoneId.of("Europe/Warsaw")).toString();
            String[] sites={"Biurowiec · Centrum","Hala magazynowa","Hotel · Recepcja","Biurowiec · Piętro 2"};
            String[] authors={"Marek Kowalski","Piotr Nowak","Marek Kowalski","Anna Wiśniewska"};
            for (int i=0; i<4; i++) {
                // The hour is padded by hand: i of 0 and 1 give "08" and "09", 2 and 3 give "10"
                // and "11". Absent decision and signature dates are false, which value treats as
                // missing.
                field.put(new JSONObject().put("id",0).put("name",new String[]{"Przegląd centrali wentylacyjnej","Diagnostyka agregatu","Kontrola szczelności","Wymiana filtrów"}[i]).put("hvac_site_id",new JSONArray().put(0).put(sites[i])).put("equipment_id",new JSONArray().put(0).put("AHU / "+(i+1))).put("user_id",new JSONArray().put(0).put(authors[i])).put("stage_id",new JSONArray().put(0).put(i==0?"W realizacji":"Zaplanowane")).put("priority",i==1?"3":"0").put("schedule_date",day+" "+(i<2?"0"+(8+i):(8+i))+":00:00").put("write_date",day+" 08:45:00").put("hvac_operation_decision",i==1?"conditional":i==2?"fit":false).put("hvac_signed_date",i==2?day+" 08:35:00":false).put("als_client_signed_at",false).put("done",false));
                // The same object goes into both the inbox and the activity lists, and the first
                // two are unread, matching the unread count of 2; each author is also set as
                // user_id on the matching ticket row.
                JSONObject m=new JSONObject().put("id",0).put("model", i<2 ? "discuss.channel" : "maintenance.request").put("res_id",0).put("date",day+" 08:"+(50-i*7)+":00").put("author",authors[i]).put("title", i<2 ? "Zespół serwisowy" : sites[i]).put("site",sites[i]).put("text",new String[]{"Jesteśmy na obiekcie. Zaczynamy przegląd centrali.","Potrzebny filtr F7. Dodałem zdjęcie tabliczki urządzenia.","Kontrola zakończona. Protokół czeka na podpis klienta.","Filtry wymienione, parametry pracy prawidłowe."}[i]).put("attachments",i==1?2:0).put("has_image",i==1).put("unread",i<2);
                messages.put(m); channels.put(m); rows.getJSONObject(i).put("user_id",new JSONArray().put(0).put(authors[i]));
            }
            JSONObject fd=new JSONObject().put("day",day).put("today",4).put("overdue",1).put("pending",2).put("done_today",3).put("today_rows",field).put("recent_rows",field).put("overdue_rows",new JSONArray().put(field.get(1))).put("signature_rows",new JSONArray().put(field.get(2)));
            // The counters are literal values rather than counts of the rows above, and updated is
            // set to the current time.
            return new JSONObject().put("schema",2).put("rows",rows).put("ticket_rows",rows).put("urgent_rows",new JSONArray().put(rows.get(0))).put("unassigned_rows",new JSONArray().put(rows.get(4))).put("tickets_ok",true).put("new",3).put("urgent",1).put("unassigned",2).put("in_progress",4).put("field",fd).put("field_ok",true).put("messages_ok",true).put("messages",new JSONObject().put("inbox",messages).put("activity",channels).put("unread",2)).put("updated",System.currentTimeMillis()).put("generation","demo");
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public static final class Profile {
        public Company company; public String cookie, agent, name, generation; public int uid, companyId;
        /**
         * Rejects the login unless the cookie is valid, the reply's db equals the company's
         * database and uid is positive, then requires a positive current_company; each accepted
         * login gets a random generation id.
         */
        public Profile(Company c, String cookie, String agent, JSONObject u) throws Exception {
            if (!validCookie(cookie) || !c.database.equals(u.optString("db")) || u.optInt("uid")<=0) throw new Exception("Nie udało się potwierdzić konta firmy.");
            this.company=c; this.cookie=cookie; this.agent=agent; this.uid=u.getInt("uid"); this.name=u.optString("name","Użytkownik");
            JSONObject uc=u.optJSONObject("user_companies"); this.companyId=uc==null?0:uc.optInt("current_company");
            if(companyId<=0) throw new Exception("Zaloguj się na konto pracownika serwisu.");
            this.generation=UUID.randomUUID().toString();
        }
        /**
         * getString and getInt throw on missing keys, so an incomplete saved record fails before
         * the validity check.
         */
        public Profile(JSONObject o) throws Exception {
            this.company=Company.from(o.getString("company")); this.cookie=o.getString("cookie"); this.agent=o.getString("agent"); this.name=o.getString("name");
            this.generation=o.getString("generation"); this.uid=o.getInt("uid"); this.companyId=o.getInt("companyId");
            if(!validCookie(cookie)||uid<=0||companyId<=0) throw new Exception("Nieprawidłowa sesja");
        }
        /**
         * Writes exactly the keys the JSONObject constructor reads, so a saved profile restores
         * with the same generation.
         */
        public JSONObject json() throws Exception { return new JSONObject().put("company",company.name()).put("cookie",cookie).put("agent",agent).put("name",name).put("generation",generation).put("uid",uid).put("companyId",companyId); }
    }
}
