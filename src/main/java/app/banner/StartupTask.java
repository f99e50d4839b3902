/*
 * Fetches the page at the app-version URL off the UI thread and shows it in the activity's
 * webView. Any exception is logged and becomes null, which makes onPostExecute leave the webView
 * unchanged.
 */
package app.banner;

import android.os.AsyncTask;
import android.util.Log;

import http.HttpClientWrapper;

import it.rentalix.rentalix.MainActivity;

// Async task per caricare la pagina iniziale nella webView
public final class StartupTask
	extends AsyncTask<Void, Void, String>
{
	public final MainActivity activity;
	
	// log tag
	public final String logTag = StartupTask.class.getSimpleName();
	
	public StartupTask(MainActivity theActivity) {
		this.activity = theActivity;
	}
	
	@Override
	public final String doInBackground(Void... nothing) {
		try {
			HttpClientWrapper client = new HttpClientWrapper();
			client.setUrl(Urls.APP_VERSION_URL);
			return client.execute().body;
		}
		catch (Exception e) {
			Log.d(logTag, "pagina iniziale non caricata: " + e);
			return null;
		}
	}
	
	@Override
	public final void onPostExecute(String page) {
		if (page != null) {
			// The fetch URL is used as the base, so relative links in the page resolve against
			// that server.
			activity.webView.loadDataWithBaseURL(Urls.APP_VERSION_URL, page, "text/html", "UTF-8", null);
		}
	}
}
