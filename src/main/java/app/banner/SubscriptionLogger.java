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
            switch (this.action) {
                case 0:
                    SubscriptionManager subscriptionManager = this.owner;
                    String log;
                    if (!task.isSuccessful()) {
                        log = "inscrizione AllDevice NON EFFETTUATA ";
                    } else {
                        log = "inscrizione AllDevice OK ";
                    }
                    Log.d((String) subscriptionManager.logTag, log);
                    return;
                default:
                    SubscriptionManager subscriptionManager2 = this.owner;
                    String log2;
                    if (!task.isSuccessful()) {
                        log2 = "inscrizione Promo NON EFFETTUATA ";
                    } else {
                        log2 = "inscrizione Promo OK ";
                    }
                    Log.d((String) subscriptionManager2.logTag, log2);
                    return;
            }
        }
    }
