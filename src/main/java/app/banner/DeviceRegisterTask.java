/*
 * Sends a one-shot access log in the background: a GET to a fixed URL carrying the stored Android
 * ID and a fixed version number in the query string. The ID comes from shared preferences, and
 * "NON_DEFINITO" is sent when none is stored. The response is only logged. Every exception is
 * caught and logged, and the task returns true in every case.
 */
package app.banner;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import settings.SubscriptionManager;

import common.HttpResponseData;

import it.rentalix.rentalix.MainActivity;

import http.HttpClientWrapper;
import http.RequestData;

import logging.ResponseLogger;

// Async task per registrare il device
public final class DeviceRegisterTask
	extends AsyncTask<String, Void, Boolean> {
	
	/**
	 * Used only as a Context for reading shared preferences.
	 */
	public MainActivity context;
	
	// log tag
	public String logTag;
	
	public DeviceRegisterTask(MainActivity theActivity) {
		this.context = theActivity;
		this.logTag = DeviceRegisterTask.class.getSimpleName();
	}
	
    @Override
	public final Boolean doInBackground(String... params) {
    	
    	String tag = logTag;
    	try {
    		String androidId = "NON_DEFINITO";
        	String TAG = SubscriptionManager.class.getSimpleName();
    		
        	Context ctx = context;
    		
    		try {
                // Reads the same preference twice: once to test for null and once to take the
                // value.
                if (ctx.getSharedPreferences("VERIFICA10ELOTTO_APP_IMPOSTAZIONI", Context.MODE_PRIVATE).getString("AndroidID", null) != null) 
                {
                	androidId = ctx.getSharedPreferences("VERIFICA10ELOTTO_APP_IMPOSTAZIONI", Context.MODE_PRIVATE).getString("AndroidID", null);
                	
                	Log.d(TAG, "AndroidID value  " + androidId);
                }
                
            	Log.d(tag, "doInBackground");
    			
                try {
    	    		// Left empty and used only so ResponseLogger can format the response.
    	    		RequestData common = new RequestData();
    	        	// Imposto l'url di registrazione del device
    	        	String url = Urls.LOG_ACCESS_URL + "?androidID=" + androidId + "&version=1.9"; 
    				Log.d(tag, "url:" + url);
    	        	// Creo la richiesta verso il servizio
    	        	HttpClientWrapper httpClient = new HttpClientWrapper();
    				httpClient.setUrl(url);
    		        // Eseguo la chiamata
    				HttpResponseData httpSrvResp = httpClient.execute();

    		        // Log dei dati di risposta 
    				Log.d(tag, "resp" + (new ResponseLogger(common, httpSrvResp, false)).format());
    			}
    			catch (Exception e) {
    				e.printStackTrace();
    				Log.d(tag, e.getMessage());
    			}
            	
            } catch(Exception e) {
            	Log.d(tag, e.getMessage());
            }
			
    	} catch(Exception e) {
        	Log.d(tag, e.getMessage());
        }
        
        // Reached after every path, so callers cannot tell from the result whether the request
        // succeeded.
        return true;
    }
}
