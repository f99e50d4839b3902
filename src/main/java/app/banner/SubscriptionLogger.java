package app.banner;

import android.util.Log;

import tasks.CompletionListener;
import tasks.TaskResult;
import ui.SubscriptionManager;

public final class SubscriptionLogger implements CompletionListener {
        public final SubscriptionManager owner;
        public final int action;
        public SubscriptionLogger(SubscriptionManager manager, int index) {
            this.action = index;
            this.owner = manager;
        }
        @Override
        public final void onComplete(TaskResult task) {
            switch (this.action) {
                case 0:
                    SubscriptionManager subscriptionManager = this.owner;
                    String log;
                    if (!task.isSuccessful()) {
                        log = "inscrizione AllDevice NON EFFETTUATA ";
                    } else {
                        log = "inscrizione AllDevice OK ";
                    }
                    Log.d((String) subscriptionManager.tag, log);
                    return;
                default:
                    SubscriptionManager subscriptionManager2 = this.owner;
                    String log2;
                    if (!task.isSuccessful()) {
                        log2 = "inscrizione Promo NON EFFETTUATA ";
                    } else {
                        log2 = "inscrizione Promo OK ";
                    }
                    Log.d((String) subscriptionManager2.tag, log2);
                    return;
            }
        }
    }
