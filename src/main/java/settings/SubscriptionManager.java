package settings;

import android.content.Context;

// Impostazioni dell'app (musichetta, push, AndroidID) nelle preferenze VERIFICA10ELOTTO_APP_IMPOSTAZIONI
public final class SubscriptionManager {

    public final String logTag = SubscriptionManager.class.getSimpleName();

    // index: the class index that the app's callers pass, as in its other callback classes; nothing reads it
    public SubscriptionManager(int index) {
    }

    public static boolean isSet(Context context, String key) {
        return getValue(context, key) != null;
    }

    public static String getValue(Context context, String key) {
        return context.getSharedPreferences("VERIFICA10ELOTTO_APP_IMPOSTAZIONI", Context.MODE_PRIVATE).getString(key, null);
    }
}
