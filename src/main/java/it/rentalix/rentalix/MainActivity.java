/*
 * Runs the main screen, which takes a play code from a QR or barcode scan or from a typed entry,
 * hands it to a background task to check, and sets up first-run preferences and push
 * subscriptions. onCreate binds the views into public fields, and the helper classes built here
 * (tasks, click listeners, the code dialog and MainActivityCallback) each receive this activity.
 * startScan and the code-entry menu item both clear the old result and swap the start layout for
 * the result layout before asking for input. The scanner's answer comes back through
 * onActivityResult, which routes the code by length or prefix. The two sound methods read the same
 * preferences file that onCreate fills with defaults.
 */
package it.rentalix.rentalix;

import device.AndroidIdGenerator;

import settings.SubscriptionManager;

import app.banner.AdvBannerInfo;
import app.banner.AdvBannerLoadTask;
import app.banner.CodeInputDialogFragment;
import app.banner.DeviceRegisterTask;
import app.banner.MainActivityCallback;
import app.banner.MainButtonClickListener;
import app.banner.ResultTask;
import app.banner.StartupTask;
import app.banner.TicketCheckTask;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class MainActivity extends AppCompatActivity {

    public final String logTag = MainActivity.class.getSimpleName();

    public ImageView animatedImage ;
    public ImageView logoImage;
    public ImageView winImage;

    public WebView webView;

    public LinearLayout resultLayout;
    public LinearLayout startLayout;
    public LinearLayout numberContainer;
    public Button actionButton;

    public ImageView iconImage;

    public TextView resultTitle;

    public TextView resultSubtitle;
    public TextView resultMessage;

    public AdvBannerInfo advBannerInfo;

    // Launcher used to ask for the notification permission
    public final ActivityResultLauncher<String> notificationPermissionLauncher;

    /**
     * The launcher is registered in the constructor because the AndroidX result API only accepts
     * registration before the activity reaches the started state. Its result goes to
     * MainActivityCallback in mode 2.
     */
    public MainActivity() {
        notificationPermissionLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.RequestPermission(),
                        new MainActivityCallback(this, 2));
    }



    /**
     * Plays the losing jingle only when the losing-sound preference is stored and equals "ON". A
     * missing key or any other value plays nothing.
     */
    public final void playLosingSound(){

        MediaPlayer md;

        final String LOGTAG = SubscriptionManager.class.getSimpleName();

        // Mode 0 is MODE_PRIVATE. The file name must match the one onCreate writes its defaults
        // to, or the setting is never found.
        SharedPreferences preferences = getSharedPreferences("VERIFICA10ELOTTO_APP_IMPOSTAZIONI", 0);
        String musichetta = preferences.getString("musichetta_verifica_vincita_caso_perdita", null);

        if(musichetta != null) {
            SharedPreferences preferences2 = getSharedPreferences("VERIFICA10ELOTTO_APP_IMPOSTAZIONI", 0);
            musichetta = preferences2.getString("musichetta_verifica_vincita_caso_perdita", null);
            Log.d(LOGTAG, "musichetta_verifica_vincita_caso_perdita value  " + musichetta);
            if (musichetta.equals("ON")) {
                // The raw resource is resolved by name at run time, so renaming the sound file
                // breaks playback without any compile error.
                md = MediaPlayer.create(MainActivity.this, getResources().getIdentifier("biglietto_perdente", "raw", getPackageName()));
                // Releasing the player in its completion listener frees it after a single play, so
                // each call creates and disposes of its own MediaPlayer.
                md.setOnCompletionListener(MediaPlayer::release);
                md.start();

            }
        }


    }

    /**
     * Mirrors playLosingSound, but reads the winning-sound key and plays the winning clip.
     */
    public final void playWinningSound(){


        MediaPlayer md;

        final String LOGTAG = SubscriptionManager.class.getSimpleName();

        SharedPreferences preferences = getSharedPreferences("VERIFICA10ELOTTO_APP_IMPOSTAZIONI", 0);
        String musichetta = preferences.getString("musichetta_verifica_vincita_caso_vincita", null);

        if(musichetta != null) {
            SharedPreferences preferences2 = getSharedPreferences("VERIFICA10ELOTTO_APP_IMPOSTAZIONI", 0);
            musichetta = preferences2.getString("musichetta_verifica_vincita_caso_vincita", null);
            Log.d(LOGTAG, "musichetta_verifica_vincita_caso_vincita value  " + musichetta);
            if (musichetta.equals("ON")) {
                md = MediaPlayer.create(MainActivity.this, getResources().getIdentifier("hai_vinto", "raw", getPackageName()));
                md.setOnCompletionListener(MediaPlayer::release);
                md.start();
            }
        }


    }

    /**
     * Clears everything a previous check drew: the icon, both titles, the five fixed number views,
     * any views added to numberContainer, the message and the win image. It relies on onCreate
     * having bound these fields first; calling it earlier fails on null fields.
     */
    public final void resetResultViews(){

        iconImage.setBackgroundResource(0);
        resultTitle.setVisibility(View.GONE);
        resultTitle.setText("");
        resultSubtitle.setVisibility(View.GONE);
        resultSubtitle.setText("");

        for (int i=1; i <= 5; i++ ) {

            // The fixed number views are found by the ids num1 to num5. A layout missing any of
            // them makes findViewById return null here.
            TextView numTextView = findViewById(getResources().getIdentifier("num"+ i, "id", getPackageName()));
            numTextView.setText("");
            numTextView.setVisibility(View.GONE);
        }

        numberContainer.removeAllViews();

        resultMessage.setText("");

        winImage.setVisibility(View.GONE);

    }

    /**
     * Clears the last result and shows the result area first, so the outcome of this scan appears
     * on a clean screen. The scan itself then runs in CustomScannerActivity, and its result
     * returns through onActivityResult.
     */
    public final void startScan() {


        resetResultViews();

        resultLayout.setVisibility(View.VISIBLE);
        startLayout.setVisibility(View.GONE);

        IntentIntegrator integrator = new IntentIntegrator(MainActivity.this);
        integrator.setOrientationLocked(false);
        // The scanner gives up after 15000 ms (15 seconds) and returns with no contents, which
        // onActivityResult reports as a failed scan.
        integrator.setTimeout(15000);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.setPrompt(
                "Inquadra il Qrcode con sufficiente luce senza\n" +
                "creare riflessi. In alternativa inqudra il\n" +
                "codice a barre sul retro dello scontrino.\n");
        integrator.setCaptureActivity(CustomScannerActivity.class);
        integrator.setBeepEnabled(false);
        integrator.initiateScan();

    }
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // The integrator returns null for results that did not come from its scan request, so
        // other activity results pass through untouched.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanResult != null) {

            String message;

            // Null contents means the user left the scanner or it timed out; in that case the only
            // response is the toast suggesting the barcode.
            if(scanResult.getContents() != null){

                // A code of exactly 17 characters is treated as the barcode form and goes to
                // TicketCheckTask, with no further checks.
                if (scanResult.getContents().length() == 17) {

                    new TicketCheckTask(MainActivity.this, scanResult.getContents()).execute();

                } else if(scanResult.getContents().startsWith("l8i.it/?")){

                    String s_tipo_gioco = scanResult.getContents().replace("l8i.it/?","");

                    // The game type is the two characters at positions 17 and 18 of what follows
                    // the prefix. For example, a 19-character remainder yields its last two
                    // characters. A remainder shorter than 19 yields "", which matches no accepted
                    // code and ends in the "not a valid slip" toast.
                    s_tipo_gioco = s_tipo_gioco.length() >= 19 ? s_tipo_gioco.substring(17, 19) : "";

                    String logMessage = "tipo_gioco "+  s_tipo_gioco;
                    Log.d(logTag, logMessage);



                    // Only these seven type codes are passed on. The full scanned text, prefix
                    // included, goes to ResultTask, not just the extracted type.
                    if (    s_tipo_gioco.equals("C0") ||
                            s_tipo_gioco.equals("C2") ||
                            s_tipo_gioco.equals("C4") ||
                            s_tipo_gioco.equals("C5") ||
                            s_tipo_gioco.equals("C6")||
                            s_tipo_gioco.equals("C7")||
                            s_tipo_gioco.equals("C8")
                    ){

                        new ResultTask(MainActivity.this, scanResult.getContents()).execute();


                    } else {

                        message = "Non \u00e8 una schedina del MillionDay.";
                        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();


                    }



                } else {
                    message = "Il QR code non \u00e8 del MillionDay";
                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                }

            } else {
                message = "Scansione fallita, prova ad utilizzare il codice a barre sul retro !";
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
            }



        }

    }


    /**
     * Binds views and styling, wires click listeners, starts network tasks when online, writes any
     * missing preferences, manages topic subscriptions and the notification permission, and
     * finally registers the device. Every field must be bound before the listeners or tasks can
     * run, because they reach the views through this activity.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final View rootLayout = findViewById(R.id.rootlayout);
        // Window insets for the root layout are handled by MainActivityCallback in mode 0.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout,new MainActivityCallback(this,0));


        final String LOGTAG = MainActivity.class.getSimpleName();

        Log.d(LOGTAG , "**** onCreate");

        this.getSupportActionBar().setDisplayShowHomeEnabled(true);

        ActionBar actionBar = this.getSupportActionBar();

        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#96D9F2")));

        String title = "";

        actionBar.setTitle(title);



        logoImage = findViewById(R.id.logoImageView);
        webView = findViewById(R.id.webView);

        // JavaScript is enabled on the WebView before anything is loaded into it.
        webView.getSettings().setJavaScriptEnabled(true); // enable javascript

        resultLayout = findViewById(R.id.resultLayout);
        startLayout = findViewById(R.id.startContainer);
        actionButton = findViewById(R.id.button_scan);

        animatedImage = findViewById(R.id.animatedImageView);

        iconImage = findViewById(R.id.icon);
        resultTitle = findViewById(R.id.resultTitle);
        resultSubtitle = findViewById(R.id.resultSubtitle);
        numberContainer = findViewById(R.id.numbers);
        resultMessage = findViewById(R.id.result_message);
        winImage = findViewById(R.id.winImageView);


        final Animation animationRotateLeftToRight = AnimationUtils.loadAnimation(this, R.anim.animation_rotate_left_to_right);
        animatedImage.startAnimation(animationRotateLeftToRight);



        Typeface customFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-BoldCondensed.ttf");
        resultMessage.setTypeface(customFont);
        resultTitle.setTypeface(customFont);
        resultSubtitle.setTypeface(customFont);

        // Gives the five fixed number views the bundled condensed font and a text size of 25 sp,
        // which is the default unit of setTextSize.
        for (int i=1; i <= 5; i++ ) {

            TextView numTextView = findViewById(getResources().getIdentifier("num"+ i, "id", getPackageName()));

            numTextView.setTypeface(customFont);
            numTextView.setTextSize(25);

        }



        // One listener class serves three views, told apart by the mode passed in: 0 for the
        // animated image, 1 for the win image and 2 for the scan button.
        animatedImage.setOnClickListener(new MainButtonClickListener(MainActivity.this,0));

        winImage.setOnClickListener(new MainButtonClickListener(MainActivity.this,1));





        actionButton.setOnClickListener(new MainButtonClickListener(MainActivity.this,2));


        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // The banner and startup tasks only run when the active network is present, available and
        // connected. Otherwise the user gets a toast and neither task is started.
        if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected())
        {


            new AdvBannerLoadTask(MainActivity.this).execute();

            // A non-null saved state means the activity is being recreated, for example after a
            // rotation, so the startup task runs only on a fresh launch.
            if (savedInstanceState == null) {
                StartupTask task = new StartupTask(this);
                task.execute();
            }

        } else {

            String message = "Non sei connesso ad internet";
            Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();

        }


        //region check impostazioni applicazione per musichetta e push



        final SubscriptionManager subMgr = new SubscriptionManager(24);



        // All the defaults below share this one editor and are saved together by the single apply
        // call further down. This means the writes above the apply call are not yet stored while
        // the branches run.
        SharedPreferences preference_app = getSharedPreferences("VERIFICA10ELOTTO_APP_IMPOSTAZIONI", 0);

        SharedPreferences.Editor editor = preference_app.edit();

        String androidid;

        // Each check below writes a value only when its key is not already set, so choices the
        // user made in the settings survive later launches.
        if(!SubscriptionManager.isSet(MainActivity.this,"AndroidID")){

            // An AndroidID is created only once. MyFirebaseMessagingService also creates one if it
            // finds none, so whichever runs first sets it.
            androidid = new AndroidIdGenerator(this, 3).generate();

            editor.putString("AndroidID",androidid);
            Log.d(subMgr.logTag, " ho inizializzato AndroidID con : " + androidid);

        }



        String musichetta;

        if(!SubscriptionManager.isSet(MainActivity.this,"musichetta_verifica_vincita_caso_vincita")){

            editor.putString("musichetta_verifica_vincita_caso_vincita", "ON");
            Log.d(subMgr.logTag, " ho inizializzato musichetta_verifica_vincita_caso_vincita con lo stato ON");

        }


        if(!SubscriptionManager.isSet(MainActivity.this,"musichetta_verifica_vincita_caso_perdita")){

            editor.putString("musichetta_verifica_vincita_caso_perdita", "ON");
            Log.d(subMgr.logTag, " ho inizializzato musichetta_verifica_vincita_caso_perdita con lo stato ON");

        }

        // On first run the device is subscribed to the AllDevice topic at the same moment its
        // preference is set to "ON". The result of the subscription is only logged.
        if(!SubscriptionManager.isSet(MainActivity.this,"invia_push_all_device")){

            musichetta = "ON";

            editor.putString("invia_push_all_device", musichetta);
            Log.d(subMgr.logTag, " ho inizializzato invia_push_all_device con lo stato "  + musichetta);

            FirebaseMessaging.getInstance().subscribeToTopic("AllDevice").addOnCompleteListener(
                    new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            String msg = "Abbonato alle notifiche";
                            if (!task.isSuccessful()) {
                                msg = "Abbonamento fallito";
                            }
                            Log.d(subMgr.logTag, msg);
                        }
                    });


        }

        // The promo topic follows the same first-run pattern as AllDevice.
        if(!SubscriptionManager.isSet(MainActivity.this,"invia_push_promo")){

            musichetta = "ON";

            editor.putString("invia_push_promo", musichetta);
            Log.d(subMgr.logTag, " ho inizializzato invia_push_promo con lo stato "  + musichetta);


            FirebaseMessaging.getInstance().subscribeToTopic("Promo").addOnCompleteListener(
                    new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            String msg = "Abbonato alle promozioni";
                            if (!task.isSuccessful()) {
                                msg = "Abbonamento fallito";
                            }
                            Log.d(subMgr.logTag, msg);


                        }
                    });

        }

        editor.apply();


        // The notification permission only exists as a runtime permission from API 33. On older
        // versions this block is skipped, so the token is not fetched here.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // With the permission granted, the token is fetched at once. If the system says a
            // rationale should be shown, nothing is done, so neither a fetch nor a request happens
            // on that launch.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                // FCM SDK (and your app) can post notifications.
                fetchToken();
            } else if (shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
                // No rationale UI is shown here.
            } else {
                // Directly ask for the permission
                notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        //endregion

        if(SubscriptionManager.isSet(MainActivity.this,"invia_push_promo")) {
            // This runs on every launch, not just the first, so a stored "ON" keeps renewing the
            // promo subscription, while any other stored value skips it.
            if (subMgr.getValue(MainActivity.this,"invia_push_promo").equals("ON")) {
                FirebaseMessaging.getInstance().subscribeToTopic("Promo").addOnCompleteListener(
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                String msg = "Abbonato alle promozioni";
                                if (!task.isSuccessful()) {
                                    msg = "Abbonamento fallito";
                                }
                                Log.d(LOGTAG, msg);
                            }
                        });
            }
        }


        // Device registration runs on every creation, whether or not the connection check above
        // passed.
        new DeviceRegisterTask(this).execute();




    }

    /**
     * The result of the token request is handled by MainActivityCallback in mode 3.
     */
    public final void fetchToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new MainActivityCallback(this,3));

    }


    /**
     * Handles the four menu items. Code entry, update and share return true here; any other item,
     * settings included, ends in the superclass call.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.impostazioni) {

            startActivity(new Intent(MainActivity.this, ActivityImpostazioni.class));

        } else if (id == R.id.itemImmettiCodice){

            resetResultViews();

            resultLayout.setVisibility(View.VISIBLE);
            startLayout.setVisibility(View.GONE);

            // The dialog gets this activity through a public field before it is shown, so that it
            // can report back to this screen.
            CodeInputDialogFragment codeDialog = new CodeInputDialogFragment();
            codeDialog.activity = MainActivity.this;

            codeDialog.show(getSupportFragmentManager(),"Scopri se hai vinto");

            return true;

        } else if (id == R.id.itemAggiornaApp) {

            ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected())
            {

                String appPackageName = "it.rentalix.rentalix";

                // The market scheme opens the store app. When no app can handle it, the catch
                // block opens the same store page in a browser.
                Uri uri = Uri.parse("market://details?id=" + appPackageName);
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(marketIntent);

                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                            + appPackageName + "&hl=it")));
                }

            } else {

                String message = "Non sei connesso ad internet";
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
            }

            return true;

        }  else if (id == R.id.itemCondividiApp) {

            // The share text is built around a fixed store link for this package and offered
            // through a chooser that uses the same text as its title.
            String appPackageName = "it.rentalix.rentalix";
            String shareBody = "Scarica Verifica MillionDay " + "https://play.google.com/store/apps/details?id="+ appPackageName  + "&hl=it";


            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, shareBody));

            return true;

        }


        return super.onOptionsItemSelected(item);
    }



    /**
     * Returning true makes the inflated menu visible.
     */
    @Override

    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_nav_menu, menu);
        return true;
    }




}
