/*
 * Stores JSON values encrypted with an AES-GCM key kept in the Android Keystore, in the private
 * preferences file "garneto" as base64 IV and base64 ciphertext joined by ":". The preference name
 * is bound in as associated data, so a value moved under another name fails to decrypt and is then
 * deleted. Errors, widget settings and dashboard choices are kept as plain preferences. connect,
 * disconnect and saveIfCurrent tie the profile lifecycle to PushState and PushManager under the
 * same class lock, and generation checks discard caches and results from earlier connections.
 */
package pl.garneto.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class SecureStore {
    private static final String ALIAS = "garneto.widgets.v1";
    private final SharedPreferences prefs;
    private final Context context;
    public SecureStore(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("garneto", Context.MODE_PRIVATE);
    }
    /**
     * The key is generated on the first call, when the alias is not yet in the keystore.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }
    JSONObject read(String name) { synchronized (SecureStore.class) {
        try {
            String value = prefs.getString(name, null);
            if (value == null) return null;
            // The limit of 2 splits only at the first ":", since the IV part contains no colon.
            String[] parts = value.split(":", 2);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(),
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
            return new JSONObject(new String(cipher.doFinal(Base64.decode(parts[1],
                    Base64.NO_WRAP)), StandardCharsets.UTF_8));
        } catch (Exception ex) { prefs.edit().remove(name).commit(); return null; }
    }}
    void write(String name, JSONObject value) throws Exception { synchronized (SecureStore.class) {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Initialising without parameters lets the cipher create a fresh IV, which getIV returns
        // for storage.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
        String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8)),
                Base64.NO_WRAP);
        // commit writes synchronously and returns false on failure, which is turned into an
        // exception.
        if (!prefs.edit().putString(name, stored).commit()) {
            throw new Exception("Nie udało się zapisać konta na telefonie.");
        }
    }}
    void remove(String name) { prefs.edit().remove(name).commit(); }
    /**
     * If the stored profile cannot be parsed into a Profile, the company is disconnected and null
     * is returned.
     */
    public Models.Profile profile(Company company) { try {
        JSONObject value = read("profile_" + company.name());
        return value == null ? null : new Models.Profile(value);
    } catch (Exception error) { disconnect(company); return null; }}
    public void connect(Models.Profile profile, JSONObject cache) throws Exception {
        synchronized (SecureStore.class) {
            // Disconnecting first revokes any old push binding and clears old cache and error
            // entries before the new profile is written.
            disconnect(profile.company);
            write("profile_" + profile.company.name(), profile.json());
            write("cache_" + profile.company.name(), cache);
            setDashboardDemo(profile.company, false);
        }
    }
    public void disconnect(Company company) { synchronized (SecureStore.class) {
        // Runs before the entries are removed, because logout needs the stored profile and push
        // settings.
        PushState.logout(context, company, read("profile_" + company.name()));
        prefs.edit().remove("profile_" + company.name()).remove("cache_" + company.name())
                .remove("error_" + company.name())
                .remove("push_" + company.name()).commit();
        PushManager.cancel(context, company);
        PushJob.schedule(context, true);
    }}
    public JSONObject cache(Company company) { synchronized (SecureStore.class) {
        Models.Profile profile = profile(company);
        JSONObject value = read("cache_" + company.name());
        // A cache whose generation differs from the profile's is treated as missing.
        return profile == null || value == null
                || !profile.generation.equals(value.optString("generation"))
                ? null : value;
    }}
    public boolean saveIfCurrent(Models.Profile expected, JSONObject cache, String error,
                                 boolean clearOnError, boolean account) throws Exception {
        synchronized (SecureStore.class) {
            Models.Profile current = profile(expected.company);
            // Returns false without changes when the profile is gone or was reconnected with a new
            // generation.
            if (current == null || !current.generation.equals(expected.generation)) return false;
            // On clearOnError the cache is removed before any other step.
            if (clearOnError) prefs.edit().remove("cache_" + expected.company.name()).commit();
            if (account) disconnect(expected.company);
            if (cache != null) {
                JSONObject previous = read("cache_" + expected.company.name());
                // A newer stored cache wins. For example, stored updated 2000 against new 1500
                // returns false and leaves the error unchanged, while equal times overwrite.
                if (previous != null && previous.optLong("updated") > cache.optLong("updated")) {
                    return false;
                }
                write("cache_" + expected.company.name(), cache);
            }
            // A null error is stored as an empty string, which error() also returns by default.
            prefs.edit().putString("error_" + expected.company.name(),
                    error == null ? "" : error).commit();
            return true;
        }
    }
    public String error(Company company) { return prefs.getString("error_" + company.name(), ""); }
    public void configure(int id, Company company, boolean demo) {
        prefs.edit().putString("widget_" + id, company.name())
                .putBoolean("demo_" + id, demo).commit();
    }
    public Company widgetCompany(int id) {
        // An unset or unknown company name gives null.
        try { return Company.from(prefs.getString("widget_" + id, "")); }
        catch (Exception e) { return null; }
    }
    public boolean demo(int id) { return prefs.getBoolean("demo_" + id, false); }
    public String widgetMode(int id) {
        String mode = prefs.getString("mode_" + id, "tickets");
        // Anything other than "messages" or "field" reads as "tickets".
        return "messages".equals(mode) || "field".equals(mode) ? mode : "tickets";
    }
    public void setWidgetMode(int id, String mode) {
        // Unknown modes are ignored and the old value is kept.
        if (Arrays.asList("tickets", "field", "messages").contains(mode))
            prefs.edit().putString("mode_" + id, mode).commit();
    }
    public boolean dashboardDemo(Company company) {
        return prefs.getBoolean("dashboard_demo_" + company.name(), false);
    }
    public void setDashboardDemo(Company company, boolean demo) {
        prefs.edit().putBoolean("dashboard_demo_" + company.name(), demo).commit();
    }
    public Company dashboardCompany() {
        // Defaults to ALS when the value is unset or unknown.
        try { return Company.from(prefs.getString("dashboard_company", "ALS")); }
        catch (Exception e) { return Company.ALS; }
    }
    public void setDashboardCompany(Company company) {
        prefs.edit().putString("dashboard_company", company.name()).commit();
    }
    public void deleteWidget(int id) {
        prefs.edit().remove("widget_" + id).remove("demo_" + id).remove("mode_" + id).commit();
    }
}
