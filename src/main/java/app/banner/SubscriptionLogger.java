/*
 * Logs the outcome of a topic subscription task under the SubscriptionManager's log tag. Index 0
 * reports the all-device subscription and any other index the promo one, each with a success or
 * failure message.
 */
package app.banner;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import settings.SubscriptionManager;

public final class SubscriptionLogger implements OnCompleteListener {
        public final SubscriptionManager owner;
        public final int action;
        public SubscriptionLogger(SubscriptionManager manager, int index) {
            this.action = index;
            this.owner = manager;
        }
        @Override
        public final void onComplete(Task task) {
            // The only effect is a log line; failures are neither retried nor reported back to the
            // owner.
            switch (this.action) {
                case 0:
                    String log;
                    if (!task.isSuccessful()) {
                        log = "inscrizione AllDevice NON EFFETTUATA ";
                    } else {
                        log = "inscrizione AllDevice OK ";
                    }
                    Log.d(this.owner.logTag, log);
                    return;
                default:
                    String log2;
                    if (!task.isSuccessful()) {
                        log2 = "inscrizione Promo NON EFFETTUATA ";
                    } else {
                        log2 = "inscrizione Promo OK ";
                    }
                    Log.d(this.owner.logTag, log2);
                    return;
            }
        }
    }
