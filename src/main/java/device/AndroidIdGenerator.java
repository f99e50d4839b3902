package device;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

// Id di questa installazione dell'app, salvato come AndroidID
public final class AndroidIdGenerator {
    public final Context context;

    // index: the class index that the app's callers pass, as in its other callback classes; nothing reads it
    public AndroidIdGenerator(Context context, int index) {
        this.context = context;
    }

    // l'ANDROID_ID del device, o un id casuale dove il device non ne ha
    public final String generate() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId != null ? androidId : UUID.randomUUID().toString();
    }
}
