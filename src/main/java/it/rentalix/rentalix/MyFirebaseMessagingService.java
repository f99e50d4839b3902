/*
 * Handles push tokens and incoming push messages. onNewToken makes sure an AndroidID is stored in
 * the same preferences file MainActivity uses, then posts the token and that ID to the backend. If
 * that call fails with an IOException, it hands the same request to TokenWorker through
 * WorkManager, to be sent once a network connection exists. onMessageReceived opens
 * PushActivityPromo directly for messages whose click action is OPEN_ACTIVITY_PROMO, and otherwise
 * shows a system notification that leads back to MainActivity.
 */
package it.rentalix.rentalix;

import notifications.NotificationChannelHelper;

import device.AndroidIdGenerator;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import settings.SubscriptionManager;

import java.io.IOException;
import java.util.Collections;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Stores the AndroidID on first run and sends the new token to the server.
     */

    @Override
    public final void onNewToken(String token) {


        final String LOGTAG = SubscriptionManager.class.getSimpleName();

        Log.d("MyFirebaseMsgService", "Refreshed token: " + token);

        // Creates and stores an AndroidID here if MainActivity has not yet done so. This lets the
        // request below carry one even when a token arrives before the first launch of the screen.
        if(!SubscriptionManager.isSet(MyFirebaseMessagingService.this,"AndroidID")){

            AndroidIdGenerator androidIdGenerator = new AndroidIdGenerator(MyFirebaseMessagingService.this, 3);

            String androidid = androidIdGenerator.generate();

            SharedPreferences preference_app = getSharedPreferences("VERIFICA10ELOTTO_APP_IMPOSTAZIONI", 0);

            SharedPreferences.Editor editor = preference_app.edit();

            editor.putString("AndroidID", androidid);

            editor.apply();

            String msg = "AndroidID impostato a  " + androidid;
            Log.d(LOGTAG, msg);

        }

            // The token is sent twice: once in the form body as Token and once in the query string
            // next to androidID.
            OkHttpClient client = new OkHttpClient();

            FormBody formBody = new FormBody.Builder()
                    .add("Token", token)
                    .build();

            Request.Builder requestBuilder = new Request.Builder();

            // This reads the ID back from the preferences, including one stored just above, since
            // apply updates the in-memory values at once.
            String androidId = getSharedPreferences("VERIFICA10ELOTTO_APP_IMPOSTAZIONI", 0).getString("AndroidID", null);
            String msg = "AndroidID value  " + androidId;
            Log.d(LOGTAG, msg);

            requestBuilder.url("https://www.app-backend.example/api_mobile/android/user/token.php" + "?" +
                    "token"+ "=" + token + "&" + "androidID" + "=" + androidId);


            requestBuilder.method("POST", formBody);

            Request request = requestBuilder.build();

            try {

                Call call = client.newCall(request);

                // execute blocks the calling thread until the backend answers. The response is
                // only closed, so any answer that arrives counts as sent.
                call.execute().close();


            } catch (IOException e) {
                // On a network failure a unique job named "token" is queued. REPLACE keeps only
                // the newest pending resend, so an older token waiting to go out is dropped when a
                // newer one fails. The job carries the full URL, query included, and the token.
                e.printStackTrace();
                // rete non disponibile: il token viene inviato quando torna la connessione
                WorkManager.getInstance(this).enqueueUniqueWork("token", ExistingWorkPolicy.REPLACE,
                        new OneTimeWorkRequest.Builder(TokenWorker.class)
                                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                                .setInputData(new Data.Builder().putString("url", request.url().toString()).putString("token", token).build())
                                .build());
            }


    }




    /**
     * Called when a message is received.
     */

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {

        final String LOGTAG = "MyFirebaseMsgService";

        Log.d(LOGTAG, "From: " + remoteMessage.getFrom());

        // Any message with a data payload queues a MyWorker run, whatever else the message holds.
        if (!remoteMessage.getData().isEmpty()) {

            Log.d(LOGTAG, "Message data payload: " + remoteMessage.getData());
            OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyWorker.class).build();

            WorkManager.getInstance(this)
                    .beginWith(Collections.singletonList(myWorkRequest))
                    .enqueue();
        }

        if (remoteMessage.getNotification() != null) {

            Log.d(LOGTAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        String click_action = null;

        // A click action is only read from the notification part, so a data-only message never
        // takes the promo path.
        if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getClickAction() != null) {

            click_action = remoteMessage.getNotification().getClickAction();
            Log.d(LOGTAG, "click_action " +  click_action);

        }

        if ((click_action != null) && (click_action.equals("OPEN_ACTIVITY_PROMO"))) {

            String titolo_promo = "";
            String id = "";
            String url = "";

            if (!remoteMessage.getData().isEmpty()) {

                Log.d(LOGTAG, "Message data payload: " + remoteMessage.getData());
                // Missing keys come back as null and replace the "" defaults, so the promo screen
                // can receive null extras.
                titolo_promo = remoteMessage.getData().getOrDefault("titolo_promo", null);
                id = remoteMessage.getData().getOrDefault("id", null);
                url = remoteMessage.getData().getOrDefault("url", null);


            }

            if (remoteMessage.getNotification() != null) {

                Log.d(LOGTAG, " sendNotificationOpenActivity ");


                String click_action2 = "";


                // The click action is read a second time. Since it was already found to be
                // OPEN_ACTIVITY_PROMO, this inner check always passes.
                if (remoteMessage.getNotification().getClickAction() != null) {

                    click_action2 = remoteMessage.getNotification().getClickAction();

                }

                if ((click_action2 != null) && (click_action2.equals("OPEN_ACTIVITY_PROMO"))) {

                    Log.d(LOGTAG, "OPEN_ACTIVITY_PROMO");

                    Intent intent = new Intent(this, PushActivityPromo.class);
                    // NEW_TASK is required to start an activity from a service context. CLEAR_TOP
                    // and SINGLE_TOP reuse a promo screen that is already open instead of stacking
                    // a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    intent.putExtra("titolo_promo", titolo_promo);
                    intent.putExtra("id", id);
                    intent.putExtra("url", url);

                    startActivity(intent);

                }


            }

        } else if (remoteMessage.getNotification() != null) {

            // Reached for any message with a notification part but without the promo click action.
            String titolo_push = "";
            String messaggio_push = "";

            RemoteMessage.Notification notification = remoteMessage.getNotification();

            if (notification != null) {
                titolo_push = notification.getTitle();
                messaggio_push = notification.getBody();
            }

            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 and FLAG_IMMUTABLE give a fixed pending intent that reopens
            // MainActivity with CLEAR_TOP when the notification is tapped.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_IMMUTABLE);

            // The builder uses this channel id. On Oreo and later the notification only shows if
            // the channel created below has the same id.
            String channelId = "fcm_default_channel";
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.mipmap.ic_notification)
                            .setContentTitle(titolo_push)
                            .setContentText(messaggio_push)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent)
                            ;

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = NotificationChannelHelper.createChannel();
                notificationManager.createNotificationChannel(channel);

            }

            // Every notification uses id 0, so each new one replaces the one still shown instead
            // of adding another.
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

        }

    }



    /**
     * Queued for every data message. It does no work and always reports success.
     */
    public static class MyWorker extends Worker {

        public MyWorker(
                @NonNull Context appContext,
                @NonNull WorkerParameters params) {
            super(appContext, params);
        }

        @NonNull
        @Override
        public final Result doWork(){

            return Result.success();
        }

    }

    // invia di nuovo la richiesta di onNewToken che non è partita
    public static class TokenWorker extends Worker {

        public TokenWorker(
                @NonNull Context appContext,
                @NonNull WorkerParameters params) {
            super(appContext, params);
        }

        @NonNull
        @Override
        public final Result doWork(){

            // Rebuilds the failed POST from the stored URL, which already includes the token and
            // androidID query, and puts the token in the form body again.
            Request request = new Request.Builder()
                    .url(getInputData().getString("url"))
                    .method("POST", new FormBody.Builder().add("Token", getInputData().getString("token")).build())
                    .build();

            // Any answer from the server ends the job as a success. An IOException asks
            // WorkManager to retry with its backoff, still under the connected-network constraint.
            try {
                new OkHttpClient().newCall(request).execute().close();
                return Result.success();
            } catch (IOException e) {
                return Result.retry();
            }
        }

    }


}
