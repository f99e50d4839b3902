package it.rentalix.rentalix;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import app.banner.SubscriptionLogger;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import settings.SubscriptionManager;

// Impostazioni: musichetta in caso di vincita e di perdita, push a tutti i device e push delle promo
public class ActivityImpostazioni extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impostazioni);

        final SubscriptionManager subMgr = new SubscriptionManager(24);

        bindSwitch(R.id.switchVincita, "musichetta_verifica_vincita_caso_vincita", null, null);
        bindSwitch(R.id.switchPerdita, "musichetta_verifica_vincita_caso_perdita", null, null);
        bindSwitch(R.id.switchPushAllDevice, "invia_push_all_device", "AllDevice", new SubscriptionLogger(subMgr, 0));
        bindSwitch(R.id.switchPushPromo, "invia_push_promo", "Promo", new SubscriptionLogger(subMgr, 1));
    }

    // mostra il valore salvato; a ogni cambio salva ON o OFF e, per le push, iscrive o disiscrive dal topic
    private void bindSwitch(int id, final String key, final String topic, final SubscriptionLogger logger) {
        Switch toggle = findViewById(id);
        toggle.setChecked("ON".equals(SubscriptionManager.getValue(this, key)));
        toggle.setOnCheckedChangeListener((button, isChecked) -> {
            SharedPreferences.Editor editor = getSharedPreferences("VERIFICA10ELOTTO_APP_IMPOSTAZIONI", 0).edit();
            editor.putString(key, isChecked ? "ON" : "OFF").apply();
            if (topic != null) {
                FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                Task<Void> task = isChecked ? messaging.subscribeToTopic(topic) : messaging.unsubscribeFromTopic(topic);
                task.addOnCompleteListener(logger);
            }
        });
    }
}
