/*
 * Checks a ticket barcode for a fixed game in the background while a modal progress dialog is
 * shown, then renders the outcome into MainActivity's views. doInBackground returns either the
 * verification reply re-serialized as JSON or the literal "ERROR". onPostExecute parses that reply
 * and picks an icon and a sound from "messaggio". It then fills the drawn numbers into the
 * layout's num views and builds rows of played numbers, highlighting those that were drawn, before
 * composing a text summary of the ticket. Any parse or lookup failure shows an error toast
 * instead, and the dialog is cancelled after either branch.
 */
package app.banner;

import android.app.ProgressDialog;
import android.content.res.Resources;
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

import api.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

import util.Formats;

// Async task per verificare il barcode
public final class TicketCheckTask
	extends AsyncTask<String, Void, String> 
{	
	// log tag
	public final String tag = TicketCheckTask.class.getSimpleName();
	
	/**
	 * Owns every view this task writes to; those writes happen in onPostExecute, on the UI thread.
	 */
	public final MainActivity activity;
	
	public final String barcode;
	
	public final String gameName;
	
	/**
	 * onPreExecute replaces this with the dialog returned by ProgressDialog.show, so the dialog
	 * built in the constructor is never shown.
	 */
	public ProgressDialog progressDialog;
	
	@Override
	public final String doInBackground(String... params) {
		
		String tag = this.tag; 
		String result = "ERROR";
		try {
			// Parsing the reply confirms it is valid JSON; an invalid reply leaves result at
			// "ERROR".
			String resultMessageRaw = ApiClient.verify(gameName, barcode);
		    JSONObject jsonObj = new JSONObject(resultMessageRaw);
		    
		    // Re-serializes the reply, so onPostExecute receives either parseable JSON or "ERROR".
		    // "ERROR" fails to parse and ends in the error toast.
		    result = jsonObj.toString();
		    
	        Log.d(tag, " Result " + resultMessageRaw);
		}
		catch (Exception e) {
			Log.d(tag, String.valueOf(e.getMessage()));
		}
        return result;
    }
	
	@Override
	public final void onPreExecute() {
		Log.d(tag, "onPreExecute");
		// Indeterminate dialog that stays up until onPostExecute cancels it.
		progressDialog = ProgressDialog.show(activity, 
				"Verifica MillionDay", "Dati in caricamento", true);
	}
	
	@Override
	public final void onPostExecute(String resultData) {
		
		Log.d(tag, "onPreExecute");
		MainActivity activity = this.activity;
		String logTag = activity.logTag;
		Log.d(logTag, "VisualizzaEsitoVerificaBarcode" + resultData);
		// Made visible before parsing, so it shows even when the reply turns out to be an error.
		activity.winImage.setVisibility(View.VISIBLE);
		Log.d(logTag, resultData);
		
		// numeri estratti, usati per evidenziare quelli giocati
		ArrayList<Integer> drawnNumbers = new ArrayList<>();
		Animation firstMatchAnimation = AnimationUtils.loadAnimation(activity, R.anim.match_scale);
		Animation secondMatchAnimation = AnimationUtils.loadAnimation(activity, R.anim.match_rotate);
		// One AnimationSet combining the rotate and scale animations, started on every matching
		// number view.
		AnimationSet matchAnimation = new AnimationSet(true);
		matchAnimation.addAnimation(secondMatchAnimation);
		matchAnimation.addAnimation(firstMatchAnimation);
		
		try {
			JSONObject jsonObj = new JSONObject(resultData);
			// Any "esito" other than "OK" skips rendering and shows the error toast.
			if (jsonObj.getString("esito").equals("OK")) {
				String message = jsonObj.getString("messaggio");
				String winAmount;
				if (message.equals("VINCENTE")) {
					JSONObject win = jsonObj.getJSONObject("vincita");
					// The value is discarded, but the call throws when "ricevitoria" is missing,
					// so a winning reply without it ends in the error toast.
					win.getString("ricevitoria");
					winAmount = win.getString("importoVincita");
				} else {
					winAmount = "";
				}
				String ticketType = jsonObj.getString("tipo");
				
				switch (message) {
					case "VINCENTE":
						activity.iconImage.setBackgroundResource(R.mipmap.esito_vincente);
						// importoVincita must parse as a long. Otherwise the icon is already set
						// when the exception reaches the error toast.
						activity.resultTitle.setText(Formats.formatAmount(Long.parseLong(winAmount)) + " Euro");
						activity.resultTitle.setVisibility(View.VISIBLE);
						activity.playWinningSound();
						break;
					case "PERDENTE":
						activity.iconImage.setBackgroundResource(R.mipmap.esito_perdente);
						activity.playLosingSound();
						break;
					case "ERRORE_CONCORSO_NON_ESTRATTO":
						activity.iconImage.setBackgroundResource(R.mipmap.esito_non_estratto);
						break;
					case "ERRORE_SCONTRINO_VECCHIO":
						activity.iconImage.setBackgroundResource(R.mipmap.esito_scontrino_vecchio);
						break;
					// An unrecognised message is shown as its raw text beside a generic icon.
					default:
						activity.iconImage.setBackgroundResource(R.mipmap.esito_messaggio);
						activity.resultTitle.setText(message);
						activity.resultTitle.setVisibility(View.VISIBLE);
						break;
				}
				
				// "tipo" names the key that holds the ticket details. For example, tipo "X" means
				// the details are read from jsonObj.X. Without that key, only the outcome icon is
				// shown.
				if (!jsonObj.has(ticketType)) {
					activity.resultLayout.setVisibility(View.GONE);
					activity.startLayout.setVisibility(View.VISIBLE);
				} else {
					JSONObject ticket = jsonObj.getJSONObject(ticketType);
					String receipt = ticket.getString("scontrino");
					String totalAmount = ticket.getString("importoTotale");
					String gameType = ticket.getString("tipoGioco");
					String playMode = ticket.getString("tipoModalita");
					String drawDate = ticket.getString("dataEstrazione");
					
					// Drawn number i goes to the view whose id is "num" + (i+1), so index 0 fills
					// num1. The layout must define a view for each index, or the lookup fails and
					// the error toast is shown.
					if (jsonObj.has("numeriEstratti")) {
						JSONArray drawn = jsonObj.getJSONArray("numeriEstratti");
						// The draw-date subtitle appears only when at least one number was drawn.
						if (drawn.length() > 0) {
							activity.resultSubtitle.setText("Estrazione del " + Formats.formatDate(drawDate));
							activity.resultSubtitle.setVisibility(View.VISIBLE);
						}
						for (int i = 0; i < drawn.length(); i++) {
							Resources resources = activity.getResources();
							TextView numberView = activity.findViewById(resources.getIdentifier("num" + (i + 1), "id",
									activity.getPackageName()));
							numberView.setText(drawn.getString(i));
							numberView.setVisibility(View.VISIBLE);
							// Stored as an int so that matching below compares values; for
							// example, "05" matches 5.
							drawnNumbers.add(Integer.parseInt(drawn.getString(i)));
						}
					}
					
					// Loaded once per render and reused for the title and every number view.
					Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-BoldCondensed.ttf");
					TextView titleView = new TextView(activity);
					titleView.setText("La tua schedina ");
					titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					titleView.setGravity(Gravity.CENTER_HORIZONTAL);
					titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0F);
					titleView.setTextColor(activity.getResources().getColor(R.color.titolo_schedina));
					titleView.setTypeface(typeface, Typeface.ITALIC);
					activity.numberContainer.addView(titleView);
					
					// "numeri" gives a single row, and each entry of "cinquine" gives one more
					// row, all built the same way.
					if (ticket.has("numeri")) {
						JSONArray numbers = ticket.getJSONArray("numeri");
						HorizontalScrollView scrollView = new HorizontalScrollView(activity);
						scrollView.setClipChildren(false);
						LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						scrollParams.gravity = Gravity.CENTER_HORIZONTAL;
						scrollView.setLayoutParams(scrollParams);
						LinearLayout row = new LinearLayout(activity);
						row.setOrientation(LinearLayout.HORIZONTAL);
						row.setGravity(Gravity.CENTER_HORIZONTAL);
						for (int i = 0; i < numbers.length(); i++) {
							String number = numbers.getString(i);
							Log.d(logTag, "MARCATURA " + i + " " + number);
							TextView numberView = new TextView(activity);
							numberView.setText("" + number);
							ViewGroup.MarginLayoutParams numberParams = new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							numberParams.setMargins(2, 3, 2, 3);
							numberView.setLayoutParams(numberParams);
							numberView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0F);
							numberView.setGravity(Gravity.CENTER);
							numberView.setBackgroundResource(R.mipmap.cerchio);
							numberView.setTextColor(activity.getResources().getColor(R.color.numero_cerchio));
							// These sizes are in pixels, while the text size above is in dip.
							numberView.setWidth(42);
							numberView.setHeight(42);
							numberView.setTypeface(typeface);
							// Drawn numbers get the filled circle and the shared animation; all
							// others keep the plain circle.
							if (drawnNumbers.contains(Integer.parseInt(number))) {
								numberView.setBackgroundResource(R.mipmap.cerchio_pieno);
								numberView.startAnimation(matchAnimation);
							} else {
								numberView.setBackgroundResource(R.mipmap.cerchio);
							}
							row.addView(numberView);
						}
						scrollView.addView(row);
						activity.numberContainer.addView(scrollView);
					}
					
					if (ticket.has("cinquine")) {
						JSONArray panels = ticket.getJSONArray("cinquine");
						// Each panel object must contain its own "numeri" array, or the error
						// toast is shown.
						for (int p = 0; p < panels.length(); p++) {
							HorizontalScrollView scrollView = new HorizontalScrollView(activity);
							scrollView.setClipChildren(false);
							LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							scrollParams.gravity = Gravity.CENTER_HORIZONTAL;
							scrollView.setLayoutParams(scrollParams);
							LinearLayout row = new LinearLayout(activity);
							row.setOrientation(LinearLayout.HORIZONTAL);
							row.setGravity(Gravity.CENTER_HORIZONTAL);
							JSONObject panel = panels.getJSONObject(p);
							Log.d(logTag, "PANNELLO " + p);
							JSONArray panelNumbers = panel.getJSONArray("numeri");
							for (int i = 0; i < panelNumbers.length(); i++) {
								String number = panelNumbers.getString(i);
								Log.d(logTag, "MARCATURA " + i + " " + number);
								TextView numberView = new TextView(activity);
								numberView.setText("" + number);
								ViewGroup.MarginLayoutParams numberParams = new LinearLayout.LayoutParams(
										ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
								numberParams.setMargins(2, 3, 2, 3);
								numberView.setLayoutParams(numberParams);
								numberView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0F);
								numberView.setGravity(Gravity.CENTER);
								numberView.setBackgroundResource(R.mipmap.cerchio);
								numberView.setTextColor(activity.getResources().getColor(R.color.numero_cerchio));
								numberView.setWidth(42);
								numberView.setHeight(42);
								numberView.setTypeface(typeface);
								if (drawnNumbers.contains(Integer.parseInt(number))) {
									numberView.setBackgroundResource(R.mipmap.cerchio_pieno);
									numberView.startAnimation(matchAnimation);
								} else {
									numberView.setBackgroundResource(R.mipmap.cerchio);
								}
								row.addView(numberView);
							}
							scrollView.addView(row);
							activity.numberContainer.addView(scrollView);
						}
					}
					
					String drawTime;
					// progGiornaliero maps to a time label: 1 gives " ore 13:00", 2 gives " ore
					// 20:30", and any other value or a missing key gives an empty label.
					if (ticket.has("progGiornaliero")) {
						int dailyDraw = ticket.getInt("progGiornaliero");
						drawTime = dailyDraw == 1 ? " ore 13:00" : "";
						if (dailyDraw == 2) {
							drawTime = " ore 20:30";
						}
					} else {
						drawTime = "";
					}
					
					String ticketInfo = "Data estrazione: " + Formats.formatDate(drawDate) + " " + drawTime + "\n";
					ticketInfo = ticketInfo + "Scontrino: " + receipt + "\n";
					// Known play modes get an Italian label; any other mode is appended as its raw
					// value.
					switch (playMode) {
						case "SISTEMA_INTEGRALE":
							ticketInfo = ticketInfo + gameType + " - Sistema integrale\n";
							break;
						case "SISTEMA_RIDOTTO":
							ticketInfo = ticketInfo + gameType + " - Sistema ridotto\n";
							break;
						case "CLASSICA":
							ticketInfo = ticketInfo + gameType + " - Classica\n";
							break;
						case "PLURIMA":
							ticketInfo = ticketInfo + gameType + " - Plurima\n";
							break;
						default:
							ticketInfo = ticketInfo + gameType + " - " + playMode + "\n";
							break;
					}
					// importoTotale must parse as a long, as importoVincita does above.
					ticketInfo = ticketInfo + "Hai giocato " + Formats.formatAmount(Long.parseLong(totalAmount)) + " Euro \n";
					if (ticket.has("numeroCinquine")) {
						ticketInfo = ticketInfo + "Numero cinquine : " + ticket.getString("numeroCinquine") + "\n";
					}
					// "vincita" is required whenever ticket details are shown, even for a losing
					// ticket. isNull is true both for a missing key and for a JSON null.
					JSONObject win = jsonObj.getJSONObject("vincita");
					if (!win.isNull("ricevitoria")) {
						ticketInfo = ticketInfo + "Ricevitoria : " + win.getString("ricevitoria") + "\n";
					} else {
						Log.d(logTag, "La ricevitoria \u00e8 null");
					}
					
					Log.d(logTag, ticketInfo);
					activity.resultMessage.setText(ticketInfo);
					// Both the branch with details and the branch without them end by hiding
					// resultLayout and showing startLayout.
					activity.resultLayout.setVisibility(View.GONE);
					activity.startLayout.setVisibility(View.VISIBLE);
				}
			} else {
				Toast.makeText(activity, "Oops! Si \u00e8 verificato un errore ...", Toast.LENGTH_LONG).show();
			}
		}
		catch (Exception e) {
			Toast.makeText(activity, "Oops! Si \u00e8 verificato un errore ...", Toast.LENGTH_LONG).show();
			Log.d(logTag, "errore: " + e.getMessage());
		}
		// Runs after both the success path and the caught error, so the dialog does not stay on
		// screen.
		progressDialog.cancel();
	}
	
	
	/**
	 * The game name is fixed here, and the params passed to execute are not read.
	 */
	public TicketCheckTask(MainActivity theActivity, String theBarcode) {
		
		this.gameName = "MILLIONDAY";
		this.barcode = theBarcode; 
    	this.activity = theActivity;
    	this.progressDialog = new ProgressDialog(theActivity);
    }
	
}
