/*
 * Calls MyFirebaseMessagingService directly, the way FCM would, and checks the results. Tokens
 * must reach the stub token endpoint together with the stored AndroidID, including a token that
 * has to wait for the network to come back. Notification, promo and data-only messages are each
 * checked, and so is the promo screen they lead to. Messages are built as the Bundle that FCM
 * delivers, so the service's own RemoteMessage parsing runs.
 */
package it.rentalix.rentalix;

import static it.rentalix.rentalix.AppHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.StubServer;

// Push token, push messages and the promo screen, with Firebase Cloud Messaging as the host
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private MyFirebaseMessagingService service;
    private Context app;

    @Before
    public void start() throws Exception {
        AppHost.boot();
        app = RuntimeEnvironment.getApplication();
        // create() runs the service's onCreate, so the callbacks below run on a service that is
        // set up like a started one.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    // a message as FCM delivers it: notification fields under gcm.n., the rest is the data payload
    private static RemoteMessage message(String... pairs) {
        Bundle bundle = new Bundle();
        // Reads the arguments two at a time as key then value; an odd count throws
        // ArrayIndexOutOfBoundsException at pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void everyTokenIsSentWithTheAndroidId() {
        service.onNewToken("token-1");
        List<Map<String, String>> received = StubServer.RECEIVED.get("/api_mobile/android/user/token.php");
        Map<String, String> last = received.get(received.size() - 1);
        assertEquals("token-1", last.get("token"));
        assertEquals(prefs().getString("AndroidID", null), last.get("androidID"));
        // A second token must also be sent, not only the first one the service ever gets.
        service.onNewToken("token-2");
        last = received.get(received.size() - 1);
        assertEquals("token-2", last.get("token"));
        assertEquals(prefs().getString("AndroidID", null), last.get("androidID"));
    }

    @Test
    public void tokenNotSentOfflineIsSentWhenTheNetworkIsBack() throws Exception {
        // The stub server is down while the token arrives, so that send fails; it is restarted in
        // finally so the retry has somewhere to go.
        StubServer.stop();
        try {
            service.onNewToken("token-offline");
        } finally {
            StubServer.start();
        }
        // the network is back: the device's network is validated, and its listeners are told
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(network, validated);
        // computeIfAbsent gives the loop a list to read even before any token request has arrived.
        List<Map<String, String>> received = StubServer.RECEIVED.computeIfAbsent("/api_mobile/android/user/token.php",
                path -> new CopyOnWriteArrayList<>());
        // Polls for up to 10 seconds, because the resend may happen off the main thread. Each
        // round tells every registered network callback that the network is validated, drains the
        // main looper and waits 50 ms.
        long end = System.currentTimeMillis() + 10_000;
        while (received.stream().noneMatch(query -> "token-offline".equals(query.get("token")))
                && System.currentTimeMillis() < end) {
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                callback.onCapabilitiesChanged(network, validated);
            }
            AppHost.idle();
            Thread.sleep(50);
        }
        assertTrue(received.stream().anyMatch(query -> "token-offline".equals(query.get("token"))));
    }

    @Test
    public void notificationIsPostedOnTheChannelAndOpensTheApp() {
        // gcm.n.e set to 1 marks the bundle as a notification message to the FCM library, so
        // getNotification() exposes the title and body.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Estrazione", "gcm.n.body", "Numeri usciti"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("fcm_default_channel", notification.getChannelId());
        assertEquals("Estrazione", shadowOf(notification).getContentTitle());
        assertEquals("Numeri usciti", shadowOf(notification).getContentText());
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void promoNotificationOpensThePromo() {
        // A click_action of OPEN_ACTIVITY_PROMO is expected to start PushActivityPromo right away
        // from the application context, with the data keys copied over as extras.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.click_action", "OPEN_ACTIVITY_PROMO",
                "titolo_promo", "Promo di Natale", "id", "12", "url", "http://www.results-portal.example/promo/12"));
        Intent promo = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PushActivityPromo.class.getName(), promo.getComponent().getClassName());
        assertEquals("Promo di Natale", promo.getStringExtra("titolo_promo"));
        assertEquals("12", promo.getStringExtra("id"));
        assertEquals("http://www.results-portal.example/promo/12", promo.getStringExtra("url"));
    }

    @Test
    public void dataOnlyMessageEnqueuesTheWorkerAndPostsNoNotification() throws Exception {
        // With no gcm.n. keys this is a data-only message: one work request is expected, tagged
        // with the worker's class name, and no notification is posted.
        service.onMessageReceived(message("concorso", "2026-12-03"));
        assertEquals(1, WorkManager.getInstance(app)
                .getWorkInfosByTag(MyFirebaseMessagingService.MyWorker.class.getName()).get().size());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void promoScreenShowsItsTitleAndPage() {
        Intent intent = new Intent(app, PushActivityPromo.class).putExtra("titolo_promo", "Promo di Natale")
                .putExtra("url", "http://www.results-portal.example/promo/12");
        // The screen is built directly with the same extras the service puts on its intent.
        PushActivityPromo promo = Robolectric.buildActivity(PushActivityPromo.class, intent).setup().get();
        assertEquals("Promo di Natale", ((TextView) promo.findViewById(R.id.titoloPromo)).getText().toString());
        assertEquals("http://www.results-portal.example/promo/12",
                shadowOf((WebView) promo.findViewById(R.id.webViewPromo)).getLastLoadedUrl());
    }
}
