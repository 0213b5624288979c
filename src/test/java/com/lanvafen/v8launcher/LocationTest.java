/*
 * Tests what the launcher does with the city the server reports. Every weather request gets the
 * same sunny reading, and locate sets the location answer before it builds the launcher, so the
 * first lookup sees that city and country. The saved city is read back through the CityLocator
 * singleton. The cases are a first city, a different city that must be confirmed in a dialog, an
 * "Unknown" saved city that is replaced without asking, and a foreign country whose theme-switch
 * notice appears only once.
 */
package com.lanvafen.v8launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.lanvafen.v8launcher.data.CityLocator;
import com.lanvafen.v8launcher.data.ThemeCache;
import com.switchwin.floss.R;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The located city, the header's weather, the location dialog and the switch-theme notice. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final Context app = RuntimeEnvironment.getApplication();
    @Rule
    public TestServer server = new TestServer()
            .answer("/weather", "{\"city\":\"Beijing\",\"weather\":\"Sunny\",\"temp\":\"21\"}");

    /** Starts the launcher with the server locating it in the given city. */
    private Launcher locate(String city, String country) {
        // Replaces any earlier location answer; the body is built by concatenation, so the
        // arguments must not contain quotes.
        server.answer("/location", "{\"city\":\"" + city + "\",\"country\":\"" + country + "\"}");
        // Built directly rather than through TestServer.launch, so nothing waits for loading here;
        // each test waits for its own condition.
        return Robolectric.buildActivity(Launcher.class).setup().get();
    }

    private CityLocator.City saved() {
        return CityLocator.getInstance().getSavedCity(app);
    }

    private static String text(Launcher launcher, int id) {
        return ((TextView) launcher.findViewById(id)).getText().toString();
    }

    @Test
    public void firstCityIsSavedAndTheHeaderShowsItsWeather() {
        Launcher launcher = locate("Beijing", ApiUrls.HOME_COUNTRY);
        // The header builds its weather text from the answer as weather, a space, temp and a
        // degree sign, so "Sunny" and "21" give "Sunny 21°".
        TestServer.await(() -> "Beijing".equals(text(launcher, R.id.header_city))
                && "Sunny 21\u00b0".equals(text(launcher, R.id.header_weather)));
        assertEquals(ApiUrls.HOME_COUNTRY, saved().country);
        // Exactly one weather request is made for the located city.
        assertEquals(1, server.requests("GET /weather?city=Beijing").size());
    }

    @Test
    public void anotherCityAsksAndOkSavesIt() {
        // A different city is already saved in the home country, so Shanghai counts as a change
        // that needs confirming.
        CityLocator.getInstance().saveCity(app, "Beijing", ApiUrls.HOME_COUNTRY);
        locate("Shanghai", ApiUrls.HOME_COUNTRY);
        TestServer.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.loc_dialog_content)).getText().toString().contains("Shanghai"));
        // The check follows the click with no wait, so the city is saved during the click itself.
        dialog.findViewById(R.id.loc_certain_layout).performClick();
        assertEquals("Shanghai", saved().city);
    }

    @Test
    public void unknownCityIsOverwrittenWithoutAsking() {
        // A saved city and country of "Unknown" counts as no real city, so the located one
        // replaces it.
        CityLocator.getInstance().saveCity(app, "Unknown", "Unknown");
        locate("Shanghai", ApiUrls.HOME_COUNTRY);
        TestServer.await(() -> "Shanghai".equals(saved().city));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void foreignCountrySwitchesTheThemeOnce() {
        // A country other than HOME_COUNTRY brings up the switch_theme_message notice, and after
        // two more seconds of looper time the current theme is "os9".
        locate("Paris", "France");
        TestServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.switch_theme_message),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("os9", ThemeCache.getInstance().getCurrentTheme());

        // Second start with the same foreign country: waiting for the second weather request shows
        // that this start has run, and the latest alert must still be the first notice.
        locate("Paris", "France");
        TestServer.await(() -> server.requests("GET /weather").size() >= 2);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(notice, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("os9", ThemeCache.getInstance().getCurrentTheme());
    }
}
