/*
 * Shared setup for the Robolectric tests in this package. Each test calls boot() first: it starts
 * the stub servers, clears static singletons left by an earlier test, and then runs the manifest's
 * providers again so Firebase and WorkManager bind to the current Application. launch() builds
 * MainActivity and drains the main looper, while prefs() and played() read back what the app
 * stored and which sounds it played.
 */
package it.rentalix.rentalix;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import stubs.StubServer;

// The Android host's part at process start, under Robolectric: the stub servers, the app's data folder,
// the manifest's content providers (Firebase, WorkManager), AsyncTasks run in order, the device's player
final class AppHost {

    // the sounds that the device's player was given
    static final List<DataSource> PLAYED = new CopyOnWriteArrayList<>();

    static void boot() throws Exception {
        StubServer.start();
        new File("/data/data/it.rentalix.rentalix").mkdirs();
        // These resets must come before the providers below are set up; otherwise Firebase,
        // WorkManager and the messaging topics store would keep instances tied to the previous
        // test's Application.
        FirebaseApp.clearInstancesForTest();
        WorkManagerImpl.setDelegate(null);
        clearStatic(WorkManagerImpl.class, "sDefaultInstance");
        clearStatic(AppInitializer.class, "sInstance");
        clearStatic(Class.forName("com.google.firebase.messaging.TopicsStore"), "topicsStoreWeakReference");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "it.rentalix.rentalix.firebaseinitprovider");
        Robolectric.setupContentProvider(InitializationProvider.class, "it.rentalix.rentalix.androidx-startup");
        // Each AsyncTask's background work runs inline inside execute(), so a test only needs
        // idle() afterwards to run what the task posts back to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PLAYED.clear();
        // Each data source given to a player is recorded, and each one is reported as a 1000 ms
        // sound with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            PLAYED.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    // singletons that would outlive the Application of an earlier test
    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible lets the write pass Java's access checks on a non-public static field.
        field.setAccessible(true);
        field.set(null, null);
    }

    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("VERIFICA10ELOTTO_APP_IMPOSTAZIONI", 0);
    }

    static boolean played(int rawId) {
        // A sound only counts as played when the app passed exactly this android.resource URI,
        // built from the package name and the raw id.
        return PLAYED.contains(DataSource.toDataSource("android.resource://it.rentalix.rentalix/" + rawId));
    }
}
