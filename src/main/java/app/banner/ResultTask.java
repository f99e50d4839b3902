/*
 * Runs a ticket lookup off the main thread and renders the answer into views owned by
 * MainActivity. onPreExecute shows a progress dialog. doInBackground fetches the query through
 * ApiClient and returns either re-serialized JSON text or the sentinel "ERROR". onPostExecute
 * closes the dialog and, on success, sets the outcome icon and title, the drawn numbers, the
 * played numbers with matches highlighted, and a summary text. Any exception while reading the
 * JSON or building views is caught and shown as a single error toast, so the views may be partly
 * filled when that happens.
 */
package app.banner;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.rentalix.rentalix.MainActivity;
import it.rentalix.rentalix.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import api.ApiClient;
import util.Formats;

/**
 * Raw AsyncTask: parameters and result are plain Object, so onPostExecute casts back to String. As
 * with any AsyncTask, one instance can be executed only once.
 */
public final class ResultTask extends AsyncTask {
    /**
     * Created in onPreExecute and cancelled at the start of onPostExecute; it is null until
     * execute() runs.
     */
    public ProgressDialog progressDialog;
    public String query;
    public MainActivity activity;
    /**
     * Used for this task's own log lines, while result rendering logs under activity.logTag.
     */
    public String tag;

    public ResultTask(MainActivity activity, String query) {
        this.activity = activity;
        this.query = query;
        this.tag = ResultTask.class.getSimpleName();
    }

    @Override
    public final Object doInBackground(Object[] objArr) {
        // Starts as the sentinel "ERROR", so any failure in the fetch or the parse returns it.
        // onPostExecute tests for exactly this string.
        String errorMessage = "ERROR";
        String tag = this.tag;
        try {
            String string = ApiClient.fetch(this.query);
            Log.d(tag," Result ".concat(string));
            // JSONObject rejects a body that is not a JSON object by throwing into the catch.
            // toString() then re-serializes the object, so the value returned is compact JSON, not
            // the raw response text.
            errorMessage = new JSONObject(string).toString();
            Log.d(tag," Result ".concat(string));
            return errorMessage;
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null".
            Log.d(tag, String.valueOf(e.getMessage()));
        }
        return errorMessage;
    }

    @Override
    public final void onPostExecute(Object obj) {
        // The cast holds because doInBackground only ever returns Strings.
        String result = (String) obj;
        Log.d(this.tag, "onPostExecute"+result);
        // The dialog is cancelled before any branch, so it closes on error and on success alike.
        this.progressDialog.cancel();

        MainActivity activity = this.activity;
        // Only the exact sentinel counts as failure; anything else is JSON text from
        // doInBackground.
        if (result.equals("ERROR")) {
            Toast.makeText(activity.getApplicationContext(), "Oops!\r\nSi è verificato un errore !", Toast.LENGTH_LONG).show();
        } else {

            Log.d(activity.logTag, "VisualizzaEsitoVerificaQrcode".concat(result));
            activity.winImage.setVisibility(View.VISIBLE);
            Log.d(activity.logTag, result);

            // Holds the drawn numbers as Integers so the played numbers below can be matched with
            // contains. It stays empty when the response has no numeriEstratti, and then nothing
            // is highlighted.
            ArrayList<Integer> numeriUsciti = new ArrayList<Integer>();
            Typeface typeface = null;
            Animation scaleAnimation = AnimationUtils.loadAnimation(activity, R.anim.match_scale);
            Animation rotationAnimation = AnimationUtils.loadAnimation(activity, R.anim.match_rotate);
            // A single AnimationSet combines rotation and scale with a shared interpolator, and
            // this same instance is started on every matched number view.
            AnimationSet animation = new AnimationSet(true);
            animation.addAnimation(rotationAnimation);
            animation.addAnimation(scaleAnimation);
            try {
                JSONObject jsonObject = new JSONObject(result);
                String esito = jsonObject.getString("esito");
                // Any esito other than OK stops here with a toast, leaving the icon, numbers and
                // summary text untouched.
                if (!esito.equals("OK")) {
                    Toast.makeText(activity, "Oops! Si è verificato un errore ...", Toast.LENGTH_LONG).show();
                    return ;
                }

                String message = jsonObject.getString("messaggio");
                String importoVincita = "";
                // Only winning responses read the amount. For any other outcome importoVincita
                // stays empty and is never parsed.
                if (message.equals("VINCENTE")) {
                    JSONObject vincitaObj = jsonObject.getJSONObject("vincita");
                    vincitaObj.getString("ricevitoria");
                    importoVincita = vincitaObj.getString("importoVincita");
                }

                // tipo names the key of the ticket object, e.g. tipo "x" means the ticket fields
                // are read from the "x" member. All five fields below are required, and a missing
                // one throws into the catch.
                String tipo = jsonObject.getString("tipo");
                JSONObject ticketObj = jsonObject.getJSONObject(tipo);

                String scontrino = ticketObj.getString("scontrino");
                String importoTotale = ticketObj.getString("importoTotale");
                String tipoGioco = ticketObj.getString("tipoGioco");
                String tipoModalita = ticketObj.getString("tipoModalita");
                String dataEstrazione = ticketObj.getString("dataEstrazione");

                // Picks the outcome icon. Only the winning case and the fallback show resultTitle,
                // and only winning and losing play a sound. The fallback shows the raw messaggio
                // text as the title.
                switch (message) {
                    case "VINCENTE":
                        // Vinta una cifra
                        activity.iconImage.setBackgroundResource(R.mipmap.esito_vincente);
                        // importoVincita must be a whole-number string, or Long.parseLong throws
                        // into the catch.
                        activity.resultTitle.setText(Formats.formatAmount(Long.parseLong(importoVincita)) + " Euro");
                        activity.resultTitle.setVisibility(View.VISIBLE);
                        activity.playWinningSound();
                        break;
                    case "PERDENTE":

                        // Nulla di fatto
                        activity.iconImage.setBackgroundResource(R.mipmap.esito_perdente);
                        activity.playLosingSound();
                        break;
                    case "ERRORE_SCONTRINO_VECCHIO":

                        // Scontrino troppo vecchio
                        activity.iconImage.setBackgroundResource(R.mipmap.esito_scontrino_vecchio);
                        break;

                    case "ERRORE_CONCORSO_NON_ESTRATTO":
                        // Estrazione non ancora avvenuta
                        activity.iconImage.setBackgroundResource(R.mipmap.esito_non_estratto);
                        break;

                    default:
                        activity.iconImage.setBackgroundResource(R.mipmap.esito_messaggio);
                        activity.resultTitle.setText(message);
                        activity.resultTitle.setVisibility(View.VISIBLE);
                        break;
                }


                // Drawn numbers fill existing views num1, num2, ... by position, e.g. index 0
                // fills num1. An id missing from the layout makes findViewById return null, and
                // the resulting exception ends in the catch.
                if (jsonObject.has("numeriEstratti")) {
                    JSONArray numeriEstratti = jsonObject.getJSONArray("numeriEstratti");
                    int numeriEstrattiLength = numeriEstratti.length();

                    // The subtitle with the draw date appears only when at least one number was
                    // drawn.
                    if (numeriEstrattiLength > 0) {
                        activity.resultSubtitle.setText("Estrazione del " + Formats.formatDate(dataEstrazione));
                        activity.resultSubtitle.setVisibility(View.VISIBLE);
                    }

                    for (int i = 0; i < numeriEstrattiLength; i++) {
                        TextView myTextView;
                        int resID = activity.getResources().getIdentifier("num" + (i + 1), "id", activity.getPackageName());
                        myTextView = activity.findViewById(resID);
                        myTextView.setText(numeriEstratti.getString(i));
                        myTextView.setVisibility(View.VISIBLE);

                        // Each drawn value must parse as an int; it is stored for the highlight
                        // check below.
                        int nuovoNumero = Integer.parseInt(numeriEstratti.getString(i));
                        numeriUsciti.add(nuovoNumero);
                    }
                }
                // Loaded at this point so that every number view created below gets it.
                typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-BoldCondensed.ttf");

                // numberContainer is only ever appended to here; clearing it between runs is left
                // to the activity.
                TextView myTitleTextView = new TextView(activity);
                myTitleTextView.setText("La tua schedina ");
                myTitleTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                myTitleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                myTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                myTitleTextView.setTextColor(activity.getResources().getColor(R.color.titolo_schedina));
                myTitleTextView.setTypeface(typeface, Typeface.ITALIC);
                activity.numberContainer.addView(myTitleTextView);

                // numeri, when present, is a single row of played numbers wrapped in a horizontal
                // scroll view so that a long row can scroll sideways.
                if (ticketObj.has("numeri")) {
                    JSONArray marcature = ticketObj.getJSONArray("numeri");
                    HorizontalScrollView horizontalScrollView = new HorizontalScrollView(activity);
                    horizontalScrollView.setClipChildren(false);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    horizontalScrollView.setLayoutParams(params);

                    LinearLayout columnsRigaLayout = new LinearLayout(activity);
                    columnsRigaLayout.setOrientation(LinearLayout.HORIZONTAL);
                    columnsRigaLayout.setGravity(Gravity.CENTER_HORIZONTAL);


                    for (int i = 0; i < marcature.length(); i++) {
                        String marcatura = marcature.getString(i);
                        Log.d(activity.logTag, "MARCATURA " + i + " " + marcatura);

                        TextView NumberTextView = new TextView(activity);
                        NumberTextView.setText("" + marcatura);

                        // Width, height and margins are raw pixels (setWidth and setHeight take
                        // pixels), while the text size is in dip.
                        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                        llp.setMargins(2, 3, 2, 3);
                        NumberTextView.setLayoutParams(llp);


                        NumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                        NumberTextView.setGravity(Gravity.CENTER);
                        NumberTextView.setBackgroundResource(R.drawable.shape_circle_step);
                        NumberTextView.setTextColor(activity.getResources().getColor(R.color.numero_cerchio));
                        NumberTextView.setWidth(42);
                        NumberTextView.setHeight(42);
                        NumberTextView.setTypeface(typeface);

                        // A played number found among the drawn numbers gets the filled circle and
                        // the shared animation, e.g. a played 7 with 7 drawn is filled.
                        // Non-numeric text throws into the catch.
                        int numeroMarcatura = Integer.parseInt(marcatura);
                        if (numeriUsciti.contains(numeroMarcatura)) {
                            NumberTextView.setBackgroundResource(R.drawable.shape_circle_step_fill);
                            NumberTextView.startAnimation(animation);
                        } else {
                            NumberTextView.setBackgroundResource(R.drawable.shape_circle_step);
                        }
                        columnsRigaLayout.addView(NumberTextView);

                    }


                    horizontalScrollView.addView(columnsRigaLayout);
                    activity.numberContainer.addView(horizontalScrollView);

                }

                // cinquine, when present, is an array of objects, each with its own numeri array.
                // Each one becomes a separate scrollable row, built and highlighted exactly like
                // the numeri row above.
                if (ticketObj.has("cinquine")) {
                    JSONArray cinquine = ticketObj.getJSONArray("cinquine");

                    for (int n = 0; n < cinquine.length(); n++) {
                        HorizontalScrollView pannelloScrollView = new HorizontalScrollView(activity);
                        pannelloScrollView.setClipChildren(false);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.CENTER_HORIZONTAL;
                        pannelloScrollView.setLayoutParams(params);

                        LinearLayout columnsCinquinaLayout = new LinearLayout(activity);
                        columnsCinquinaLayout.setOrientation(LinearLayout.HORIZONTAL);
                        columnsCinquinaLayout.setGravity(Gravity.CENTER_HORIZONTAL);


                        JSONObject cinquinaObj = cinquine.getJSONObject(n);
                        Log.d(activity.logTag, "PANNELLO " + n);

                        JSONArray marcatureCinquina = cinquinaObj.getJSONArray("numeri");
                        for (int i = 0; i < marcatureCinquina.length(); i++) {
                            String marcatura = marcatureCinquina.getString(i);
                            Log.d(activity.logTag, "MARCATURA " + i + " " + marcatura);

                            TextView cinquinaNumberTextView = new TextView(activity);
                            cinquinaNumberTextView.setText("" + marcatura);

                            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                            llp.setMargins(2, 3, 2, 3);
                            cinquinaNumberTextView.setLayoutParams(llp);


                            cinquinaNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                            cinquinaNumberTextView.setGravity(Gravity.CENTER);
                            cinquinaNumberTextView.setBackgroundResource(R.drawable.shape_circle_step);
                            cinquinaNumberTextView.setTextColor(activity.getResources().getColor(R.color.numero_cerchio));
                            cinquinaNumberTextView.setWidth(42);
                            cinquinaNumberTextView.setHeight(42);
                            cinquinaNumberTextView.setTypeface(typeface);

                            int numeroMarcatura = Integer.parseInt(marcatura);
                            if (numeriUsciti.contains(numeroMarcatura)) {
                                cinquinaNumberTextView.setBackgroundResource(R.drawable.shape_circle_step_fill);
                                cinquinaNumberTextView.startAnimation(animation);
                            } else {
                                cinquinaNumberTextView.setBackgroundResource(R.drawable.shape_circle_step);
                            }
                            columnsCinquinaLayout.addView(cinquinaNumberTextView);

                        }
                        pannelloScrollView.addView(columnsCinquinaLayout);
                        activity.numberContainer.addView(pannelloScrollView);
                    }

                }




                // Maps progGiornaliero to a time label: 1 gives " ore 13:00" and 2 gives " ore
                // 20:30", because the second assignment keeps the first result unless the value is
                // 2. Any other value leaves the label empty.
                String progressivoGiornaliero = "";
                if (ticketObj.has("progGiornaliero")) {
                    int progGiornaliero = ticketObj.getInt("progGiornaliero");
                    progressivoGiornaliero = progGiornaliero == 1 ? " ore 13:00" : "";
                    progressivoGiornaliero = progGiornaliero == 2 ? " ore 20:30" : progressivoGiornaliero;
                }

                String text = "Data estrazione: " + Formats.formatDate(dataEstrazione) + " " + progressivoGiornaliero + "\n";
                text += "Scontrino: " + scontrino + "\n";

                // Known modes get readable labels; an unknown mode is shown as its raw value after
                // the game type.
                switch (tipoModalita) {
                    case "CLASSICA":
                        text += tipoGioco + " - Classica" + "\n";
                        break;
                    case "PLURIMA":
                        text += tipoGioco + " - Plurima" + "\n";
                        break;
                    case "SISTEMA_INTEGRALE":
                        text += tipoGioco + " - Sistema integrale" + "\n";
                        break;
                    case "SISTEMA_RIDOTTO":
                        text += tipoGioco + " - Sistema ridotto" + "\n";
                        break;
                    default:
                        text += tipoGioco + " - " + tipoModalita + "\n";
                        break;
                }

                // importoTotale must be a whole-number string for Long.parseLong.
                text += "Hai giocato " + Formats.formatAmount(Long.parseLong(importoTotale)) + " Euro \n";

                if (ticketObj.has("numeroCinquine")) {
                    text += "Numero cinquine : " + ticketObj.getString("numeroCinquine") + "\n";
                }

                // vincita is read for every outcome, not only wins. A response without it throws
                // into the catch after the icon and numbers are already shown. A JSON null
                // ricevitoria only skips that line.
                JSONObject vincita = jsonObject.getJSONObject("vincita");
                if (!vincita.isNull("ricevitoria")) {
                    text += "Ricevitoria : " + vincita.getString("ricevitoria") + "\n";
                } else {
                    Log.d(activity.logTag, "La ricevitoria è null");
                }
                Log.d(activity.logTag, text);


                activity.resultMessage.setText(text);
                // Hides resultLayout and shows startLayout, the opposite of the swap
                // MainButtonClickListener makes before a check.
                activity.resultLayout.setVisibility(View.GONE);
                activity.startLayout.setVisibility(View.VISIBLE);
                return;
            } catch (Exception e6) {
                Toast.makeText(activity, "Oops! Si è verificato un errore ...", Toast.LENGTH_LONG).show();
                Log.d(activity.logTag, "errore: " + e6.getMessage());

            }

        }
    }

    @Override
    public final void onPreExecute() {
        Log.d(this.tag,"onPreExecute");
        this.progressDialog = ProgressDialog.show(this.activity, "Verifica MillionDay", "Dati in caricamento", true);
    }
}
