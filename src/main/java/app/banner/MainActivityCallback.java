/*
 * Bundles three MainActivity callbacks in one class: Tasks API completion, an activity result and
 * window insets. The action index chosen at construction affects only onComplete. Index 1 logs
 * whether a topic subscription went through, and any other value handles the FCM registration
 * token result. onActivityResult calls the activity's fetchToken on a true result, and
 * onApplyWindowInsets pads the given view so its content clears the system bars, display cutouts
 * and action bar.
 */
package app.banner;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;

import com.google.firebase.messaging.FirebaseMessaging;

import androidx.core.graphics.Insets;

import it.rentalix.rentalix.MainActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class MainActivityCallback implements OnApplyWindowInsetsListener, OnCompleteListener, ActivityResultCallback {
        public final MainActivity activity;
        /**
         * Only onComplete reads this; the other two callbacks ignore it.
         */
        public final int action;
        public MainActivityCallback(MainActivity activity, int index) {
            this.action = index;
            this.activity = activity;
        }
        @Override
        public final void onComplete(Task task) {
            switch (this.action) {
                case 1: {
                    MainActivity activity = this.activity;
                    String log;
                    if (!task.isSuccessful()) {
                        log = "inscrizione Promo NON E' STATO POSSIBILE CONFERMARE, si è verificato un problema ";
                    } else {
                        log = "inscrizione Promo CONFERMATA ";
                    }
                    Log.d(activity.logTag, log);
                    return;
                }
                default: {
                    final MainActivity mainActivity = this.activity;
                    // On failure the exception is logged as a warning and no topic subscription is
                    // made.
                    if (!task.isSuccessful()) {
                        Log.w(mainActivity.logTag, "Fetching FCM registration token failed", task.getException());
                        return;
                    } else {
                        Log.d(mainActivity.logTag, "token " + task.getResult());
                        // Subscribes only after a token was obtained. The result of the subscribe
                        // call itself is not observed here.
                        FirebaseMessaging.getInstance().subscribeToTopic("testTopicNewAndroid");
                        Log.d(mainActivity.logTag, "Conferma registrazione canale ALLDEVICE");
                        return;
                    }
                }
            }
        }

        @Override
        public final void onActivityResult(Object obj) {
            // The result must be a non-null Boolean, because unboxing null in the if would throw.
            Boolean bool = (Boolean) obj;
            MainActivity activity = this.activity;
            if (bool) {
                activity.fetchToken();
            }
        }

        @Override
        public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
            MainActivity activity = this.activity;
            Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets cutoutInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout());

            int bottomPadding = barInsets.bottom + cutoutInsets.bottom;
            int leftPadding = barInsets.left + cutoutInsets.left;
            int rightPadding = barInsets.right + cutoutInsets.right;
            TypedValue tes = new TypedValue();
            // Top padding starts as status bar plus cutout. For example, a 24 px bar, a 0 cutout
            // and a 56 px action bar give 80 px. If actionBarSize does not resolve, the action bar
            // part is left out.
            int styleHeight = barInsets.top + cutoutInsets.top;
            // add the action bar height on top of the system insets
            if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tes, true)) {
                int styleHeight2 = TypedValue.complexToDimensionPixelSize(tes.data, activity.getResources().getDisplayMetrics());
                styleHeight = barInsets.top + cutoutInsets.top + styleHeight2;
            }
            view.setPadding(leftPadding, styleHeight, rightPadding, bottomPadding);
            // Returning CONSUMED stops these insets from being passed further down to child views.
            return WindowInsetsCompat.CONSUMED;
        }
    }
