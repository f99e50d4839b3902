/*
 * Checks ActivityImpostazioni against the preferences file and the Firebase topics, and checks
 * that its switches change what a ticket check plays. Each test first boots AppHost and launches
 * MainActivity, so the first start has already stored all four settings as ON before the settings
 * screen is built.
 */
package it.rentalix.rentalix;

import static it.rentalix.rentalix.AppHost.idle;
import static it.rentalix.rentalix.AppHost.launch;
import static it.rentalix.rentalix.AppHost.played;
import static it.rentalix.rentalix.AppHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Switch;

import app.banner.SubscriptionLogger;
import app.banner.TicketCheckTask;

import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import settings.SubscriptionManager;

// The settings screen
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity main;

    @Before
    public void start() throws Exception {
        AppHost.boot();
        main = launch();
    }

    private ActivityImpostazioni openSettings() {
        // Each call builds a new screen, and each screen reads the stored values in its onCreate.
        return Robolectric.buildActivity(ActivityImpostazioni.class).setup().get();
    }

    @Test
    public void menuOpensTheSettings() {
        shadowOf(main).clickMenuItem(R.id.impostazioni);
        assertEquals(ActivityImpostazioni.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchesShowTheStoredValues() {
        // Only two keys are set to OFF; the other two keep the ON written by the first start, so
        // each switch's checked state follows its own key.
        prefs().edit().putString("musichetta_verifica_vincita_caso_perdita", "OFF").putString("invia_push_promo", "OFF").apply();
        ActivityImpostazioni settings = openSettings();
        assertTrue(((Switch) settings.findViewById(R.id.switchVincita)).isChecked());
        assertFalse(((Switch) settings.findViewById(R.id.switchPerdita)).isChecked());
        assertTrue(((Switch) settings.findViewById(R.id.switchPushAllDevice)).isChecked());
        assertFalse(((Switch) settings.findViewById(R.id.switchPushPromo)).isChecked());
    }

    @Test
    public void winSoundSwitchedOffIsNotPlayed() {
        // performClick toggles the switch from ON to OFF, and its change listener then writes OFF.
        openSettings().findViewById(R.id.switchVincita).performClick();
        assertEquals("OFF", prefs().getString("musichetta_verifica_vincita_caso_vincita", null));
        // This code shows a win in TicketTest too: the title must still show the win, but with the
        // win sound switched off the sound must not be handed to the player.
        new TicketCheckTask(main, "0A069083201239480").execute();
        idle();
        assertEquals("50,00 Euro", main.resultTitle.getText().toString());
        assertFalse(played(R.raw.hai_vinto));
    }

    @Test
    public void pushSwitchedOffIsStoredAndLeavesItsTopic() throws Exception {
        // Unsubscribing is queued by Firebase in its own preferences file under
        // topic_operation_queue. The loop polls up to 200 times, 50 ms apart (about 10 seconds),
        // until the queue holds the entry for the Promo topic.
        openSettings().findViewById(R.id.switchPushPromo).performClick();
        assertEquals("OFF", prefs().getString("invia_push_promo", null));
        String queue = "";
        for (int i = 0; i < 200 && !queue.contains("U!Promo"); i++) {
            Thread.sleep(50);
            idle();
            queue = RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", 0)
                    .getString("topic_operation_queue", "");
        }
        assertTrue(queue, queue.contains("U!Promo"));
    }

    @Test
    public void subscriptionLoggerLogsTheOutcome() {
        // Clears the log first, so only these four calls are read back.
        ShadowLog.clear();
        SubscriptionManager owner = new SubscriptionManager(24);
        new SubscriptionLogger(owner, 0).onComplete(Tasks.forResult(null));
        new SubscriptionLogger(owner, 0).onComplete(Tasks.forException(new Exception("offline")));
        // Index 0 logs under the AllDevice topic name and index 1 under Promo; a successful task
        // logs OK and a failed one NON EFFETTUATA, in the order the calls were made.
        new SubscriptionLogger(owner, 1).onComplete(Tasks.forResult(null));
        new SubscriptionLogger(owner, 1).onComplete(Tasks.forException(new Exception("offline")));
        List<String> logged = new ArrayList<>();
        ShadowLog.getLogsForTag(owner.logTag).forEach(item -> logged.add(item.msg));
        assertEquals(Arrays.asList("inscrizione AllDevice OK ", "inscrizione AllDevice NON EFFETTUATA ",
                "inscrizione Promo OK ", "inscrizione Promo NON EFFETTUATA "), logged);
    }
}
