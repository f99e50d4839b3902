package it.rentalix.rentalix;

import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.io.File;
import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import stubs.StubServer;

// The Android host's part at process start, under Robolectric: the stub servers, the app's data folder,
// the manifest's content providers (Firebase, WorkManager), AsyncTasks run in order, the device's player
final class AppHost {

    static void boot() throws Exception {
        StubServer.start();
        new File("/data/data/it.rentalix.rentalix").mkdirs();
        FirebaseApp.clearInstancesForTest();
        WorkManagerImpl.setDelegate(null);
        Field workManager = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        workManager.setAccessible(true);
        workManager.set(null, null);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "it.rentalix.rentalix.firebaseinitprovider");
        Robolectric.setupContentProvider(InitializationProvider.class, "it.rentalix.rentalix.androidx-startup");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }
}
