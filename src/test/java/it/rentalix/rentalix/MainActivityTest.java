/*
 * Launches MainActivity against the stub servers and checks what its start does: the settings
 * written to preferences, the call to the access-log endpoint, the start page in the web view and
 * the banner. It also checks the update and share menu items. Tests that point StubServer.dataDir
 * at a temporary folder rely on the @After method to put the default data back.
 */
package it.rentalix.rentalix;

import static it.rentalix.rentalix.AppHost.launch;
import static it.rentalix.rentalix.AppHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import app.banner.Urls;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

// Start, device registration, start page, banner, update and share
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void boot() throws Exception {
        AppHost.boot();
    }

    @After
    public void restoreStubData() {
        // dataDir is static, so without this reset later tests would read the temporary banner
        // file.
        StubServer.dataDir = Path.of("stubs", "data");
    }

    @Test
    public void firstStartStoresSettingsAndAsksForNotifications() {
        MainActivity activity = launch();
        // On a fresh Application the preferences start empty, so the first start must write the
        // AndroidID and set all four switch keys to ON.
        assertNotNull(prefs().getString("AndroidID", null));
        for (String key : Arrays.asList("musichetta_verifica_vincita_caso_vincita", "musichetta_verifica_vincita_caso_perdita",
                "invia_push_all_device", "invia_push_promo")) {
            assertEquals(key, "ON", prefs().getString(key, null));
        }
        // The first start is also expected to ask for the notification permission.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
    }

    @Test
    public void startWithNoNetworkSaysSo() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app's connectivity check reports the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launch();
        assertEquals("Non sei connesso ad internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startRegistersTheDevice() {
        launch();
        // RECEIVED maps an endpoint path to the query parameters of each request it got; the last
        // entry is this launch's registration, and it must carry the stored AndroidID.
        List<Map<String, String>> received = StubServer.RECEIVED.get("/api_mobile/android/user/log_access.php");
        Map<String, String> last = received.get(received.size() - 1);
        assertEquals(prefs().getString("AndroidID", null), last.get("androidID"));
        assertEquals("1.9", last.get("version"));
    }

    @Test
    public void startShowsTheStartPage() {
        MainActivity activity = launch();
        // The start page is given to the web view as HTML data rather than loaded from a URL, so
        // the test reads it through getLastLoadDataWithBaseURL.
        assertTrue(shadowOf(activity.webView).getLastLoadDataWithBaseURL().data
                .contains("Hai l'ultima versione dell'app (1.9)."));
    }

    @Test
    public void bannerIsShownAndItsTapOpensItsPage() {
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.logoImage.getVisibility());
        assertNotNull(activity.logoImage.getDrawable());
        // The click goes through BannerClickListener; the expected id 42 is the one the default
        // stub data gives this app's banner.
        activity.logoImage.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Urls.BANNER_DEFAULT_URL + "42", opened.getDataString());
    }

    @Test
    public void noBannerForTheAppHidesTheView() throws Exception {
        // A temporary data folder whose banners.txt holds one line naming another app, so no
        // banner matches this app.
        StubServer.dataDir = Files.createTempDirectory("stub");
        Files.writeString(StubServer.dataDir.resolve("banners.txt"), "ALTRA_APP|Android|7|altra.png|TRUE|TRUE\n");
        MainActivity activity = launch();
        assertEquals(View.GONE, activity.logoImage.getVisibility());
    }

    // a device's Log refuses a null message, and the banner task would end there
    @Test
    public void unreachableAdsServerLogsNoNullMessage() throws Exception {
        // The stub server is down during the launch so the banner request fails; it is restarted
        // in finally so later tests find it up even if launch throws.
        StubServer.stop();
        try {
            launch();
        } finally {
            StubServer.start();
        }
        // allMatch is also true when nothing was logged under this tag.
        assertTrue(ShadowLog.getLogsForTag("AdvBannerLoadTask").stream().allMatch(item -> item.msg != null));
    }

    @Test
    public void updateOpensTheStoreOrSaysOffline() {
        MainActivity activity = launch();
        // The first click, with the network up, opens the store's market URI; the second click,
        // made after the network is removed, must only show the offline toast.
        shadowOf(activity).clickMenuItem(R.id.itemAggiornaApp);
        assertEquals("market://details?id=it.rentalix.rentalix", shadowOf(activity).getNextStartedActivity().getDataString());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.itemAggiornaApp);
        assertEquals("Non sei connesso ad internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateWithNoStoreOpensTheWebPage() {
        MainActivity activity = launch();
        // From here on, startActivity throws for an intent that no registered activity resolves.
        // Only the web intent gets a resolver below, so the store intent fails and the app is
        // expected to fall back to the web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=it.rentalix.rentalix&hl=it"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(activity).clickMenuItem(R.id.itemAggiornaApp);
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareOffersTheAppLink() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.itemCondividiApp);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The send intent sits inside the chooser as its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=it.rentalix.rentalix"));
    }
}
