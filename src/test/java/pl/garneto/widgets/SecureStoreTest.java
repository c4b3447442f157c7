/*
 * Checks that SecureStore reads back a connected profile and its cached JSON, and that a stored
 * profile reads back only under the company it was saved for.
 */
package pl.garneto.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest extends Host {
    @Test public void connectedAccountReadsBackAndACopiedValueDoesNot() throws Exception {
        Models.Profile profile = new Models.Profile(new JSONObject().put("company", "ALS")
                .put("cookie", "abcdefghijklmnopqrstuvwxyz0123456789_-AB").put("agent", "test").put("name", "Jan Kowalski")
                .put("generation", "g1").put("uid", 2).put("companyId", 1));
        SecureStore store = new SecureStore(app());
        store.connect(profile, new JSONObject().put("generation", "g1").put("new", 3));

        assertEquals("Jan Kowalski", store.profile(Company.ALS).name);
        assertEquals(3, store.cache(Company.ALS).getInt("new"));
        SharedPreferences prefs = app().getSharedPreferences("garneto", 0);
        // The ALS entry copied verbatim to the JETKLIM key must yield null rather than the ALS
        // profile.
        prefs.edit().putString("profile_JETKLIM", prefs.getString("profile_ALS", null)).commit();
        assertNull(store.profile(Company.JETKLIM));
    }
}
