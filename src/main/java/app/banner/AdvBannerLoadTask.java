/*
 * Fetches a banner description in the background by POSTing to a fixed URL, parses its JSON fields
 * into an AdvBannerInfo, and downloads the banner image when the reply marks it available and
 * enabled and its name resolves inside the app folder. The parsed info reaches the activity
 * through onProgressUpdate on the UI thread. publishProgress is called just before returning, so
 * that update is queued ahead of onPostExecute, which reads the info back from
 * activity.advBannerInfo. onPostExecute then shows the image in the activity's logo view, with or
 * without a click listener, or hides that view. The returned string "OK" or "ERROR" tells
 * onPostExecute whether parsing got through.
 */
package app.banner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import common.BannerClickListener;

import it.rentalix.rentalix.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

// Async task per caricare il banner iniziale
public final class AdvBannerLoadTask
	extends AsyncTask<Void, AdvBannerInfo, String>
{
	/**
	 * Shared with the UI thread: onProgressUpdate stores the parsed info here and onPostExecute
	 * reads it back and updates its logoImage.
	 */
	public MainActivity activity;
	
	// log tag
	public String logTag;
	
	public AdvBannerLoadTask(MainActivity theActivity) {
		this.activity = theActivity;
		this.logTag = AdvBannerLoadTask.class.getSimpleName();
	}
	
    @Override
    public final void onPreExecute() {
    }

    @Override
    public final String doInBackground(Void... nothing) {
    	
    	// Its fields stay null until the JSON parse below reaches them.
    	AdvBannerInfo info = new AdvBannerInfo();
    	
    	String url = Urls.BANNER_APP_URL;
		
		HttpParams httpParameters = new BasicHttpParams();
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
	    HttpPost httppost = new HttpPost(url);
	    httppost.setHeader("Content-type", "application/json");
		InputStream inputStream = null;
		// Stays null when the request or read fails, because the catch below swallows the error,
		// so such a failure shows up as a parse failure further down.
		String resultString = null;
		try {
			HttpResponse response = httpclient.execute(httppost);           
			HttpEntity entity = response.getEntity();

			inputStream = entity.getContent();
		    // json is UTF-8 by default
		    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
		    StringBuilder sb = new StringBuilder();

		    String line = null;
		    while ((line = reader.readLine()) != null) {
		        sb.append(line + "\n");
		    }
		    resultString = sb.toString();
		} catch (Exception e) {
		}
		finally {
		    // Closes the stream whether or not reading succeeded, and ignores any close error.
		    try{if(inputStream != null)inputStream.close();}catch(Exception squish){}
		}
    	Log.d(logTag, String.valueOf(resultString));
    	try {
        	// getString throws when a key is missing, so all seven keys must be present to reach
        	// publishProgress and return "OK".
        	JSONObject jsonObj = new JSONObject(resultString);
        	info.advBannerId = jsonObj.getString("id_advbanner");
        	String advBannerSource = jsonObj.getString("source_advbanner");
        	info.advBannerImage = jsonObj.getString("image_advbanner");
        	info.advBannerIsLink = jsonObj.getString("is_link");
        	String advBannerEnabled = jsonObj.getString("enabled_advbanner");
        	String advBannerApp = jsonObj.getString("app_advbanner");
        	info.advBannerAvailable = jsonObj.getString("available_advbanner");
    		Log.d(logTag, "id_advbanner" + info.advBannerId);
    		Log.d(logTag, "source_advbanner" + advBannerSource);
    		Log.d(logTag, "image_advbanner" + info.advBannerImage);
    		Log.d(logTag, "is_link" + info.advBannerIsLink);
    		Log.d(logTag, "enabled_advbanner" + advBannerEnabled);
    		Log.d(logTag, "app_advbanner" + advBannerApp);
    		Log.d(logTag, "available_advbanner" + info.advBannerAvailable);
			
       		// Se c'è il banner verifico se dovrebbe essere abilitato ed è abilitato
	   		// scarico se necessario l'immagine
       		if (info.advBannerAvailable.equals("TRUE")) {
       			// The folder check runs before any download, so an image name that resolves
       			// outside the app folder is never fetched.
       			if (advBannerEnabled.equals("TRUE") && isInsideAppFolder(info.advBannerImage)) {
       				// scarico l'immagine se necessario
       				boolean esisteIcona = ImageDownloader.imageExists(info.advBannerImage);
       				if (!esisteIcona) {
       					Log.d(logTag, "esisteIcona : non esiste l'immagine" +
       							info.advBannerImage + " quindi la scarico ...");
       					
       					// Runs synchronously on the background thread. Later runs find the file
       					// and skip the download.
       					ImageDownloader.downloadImage(info.advBannerImage);
       				}
       			}
       		}

            // Published even when the banner is unavailable, so onPostExecute still gets the flags
            // it needs to hide the view.
            publishProgress(info);
            return "OK";
		}
		catch(Exception e) {
			Log.d("Json excepiton", e.getMessage());
            return "ERROR"; 
		}
    }

	@Override
    public final void onProgressUpdate(AdvBannerInfo... progress) {
        // Only one info object is ever published, so index 0 is the whole payload.
        String status = "onProgressUpdate status " + progress[0].advBannerId;
        Log.d(logTag, status);
        activity.advBannerInfo = progress[0];
    }

    // fine esecuzione
    @Override
    public final void onPostExecute(String result) {
    	
    	// An "ERROR" result leaves the logo view exactly as it was.
    	if (result.equals("OK")) {
    		
    		// Relies on onProgressUpdate having stored the info on the activity before this runs.
    		String advBannerId = activity.advBannerInfo.advBannerId;
    		String advBannerAvailable = activity.advBannerInfo.advBannerAvailable;
    		String advBannerImage = activity.advBannerInfo.advBannerImage;
    		String advBannerIsLink = activity.advBannerInfo.advBannerIsLink;

        	Log.d(activity.logTag, "***");
        	Log.d("id_advbanner", advBannerId);
        	Log.d("available_advbanner", advBannerAvailable);
        	Log.d("image_advbanner", advBannerImage);
        	Log.d("is_link", advBannerIsLink);
        	
           	// Se c'è il banner ed è disponibile l'immagine la visualizzo,
   			// altrimenti nascondo il banner
           	if (advBannerAvailable.equals("TRUE") && !advBannerImage.equals("NULL")) {
	       			// visualizzo l'immagine solo se è già stata scaricata
	       			boolean esisteIcona = isInsideAppFolder(activity.advBannerInfo.advBannerImage)
	       					&& ImageDownloader.imageExists(activity.advBannerInfo.advBannerImage);
	       			// If the image is missing on disk, for example because the download failed,
	       			// the view is neither shown nor hidden.
	       			if (esisteIcona) {
	       				
	       	            // Uses the same base folder that isInsideAppFolder checks against, so the
	       	            // decoded file is the one that check approved.
	       	            String fileName = "/data/data/it.rentalix.rentalix/" +
	       	            		activity.advBannerInfo.advBannerImage;
	       				Bitmap bitmap = BitmapFactory.decodeFile(fileName);
	       				activity.logoImage.setImageBitmap(bitmap);
	       				activity.logoImage.setVisibility(View.VISIBLE);
	       				if (advBannerIsLink.equals("TRUE")) {
	       					
		    	    		activity.logoImage.setOnClickListener(new BannerClickListener(activity, 2, advBannerId));
	       				}
	       				else {
	       					// Clears any listener from an earlier banner so a banner that is not a
	       					// link does not stay clickable.
	       					activity.logoImage.setOnClickListener(null);
	       				}
	       			}
           	}
           	else {
        		activity.logoImage.setImageBitmap(null);
				activity.logoImage.setVisibility(View.GONE);
           	}
   		} 
    }

    // verifica che il nome dell'immagine resti nella cartella dell'app
    private static boolean isInsideAppFolder(String name) {
    	// A null name is rejected outright instead of reaching the File constructor.
    	if (name == null) {
    		return false;
    	}
    	try {
    		// Canonical paths resolve ".." and links. For example, "img/a.png" resolves under the
    		// base and passes, while "../other/a.png" resolves beside it and fails.
    		File base = new File("/data/data/it.rentalix.rentalix/").getCanonicalFile();
    		File target = new File(base, name).getCanonicalFile();
    		// Appending the separator rejects the base folder itself and any sibling folder whose
    		// name merely starts with the base name.
    		return target.getPath().startsWith(base.getPath() + File.separator);
    	} catch (IOException e) {
    		// A path that cannot be resolved counts as outside.
    		return false;
    	}
    }
    
}
