/*
 * Downloads a banner image by file name into a fixed folder of the app's private data directory,
 * and checks whether such a file is already there. downloadImage appends the name to the banner
 * base URL, reads the whole response into memory, then writes it to the file in one go.
 * imageExists only tests whether the file is present, not its size or content.
 */
package app.banner;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public abstract class ImageDownloader {

    public static void downloadImage(String fileName) {
        URL url = null;

        try {
            url = new URL(Urls.BANNER_BASE_URL + fileName);
            // imageExists builds the same path prefix, and both must match for a cached file to be
            // found.
            File file = new File("/data/data/it.rentalix.rentalix/" + fileName);
            long startTime = System.currentTimeMillis();
            Log.d("ImageManager", "download begining");
            Log.d("ImageManager", "download url:" + url);
            Log.d("ImageManager", "downloaded file name:" + fileName);

            URLConnection ucon = url.openConnection();
            //Define InputStreams to read from the URLConnection.
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            try (InputStream is = ucon.getInputStream();
                 BufferedInputStream bis = new BufferedInputStream(is)) {
                //Read bytes to the Buffer until there is nothing more to read(-1).
                int current;
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }
            }

            // The file is opened only after the whole body has been read, so a failed read leaves
            // any existing file unchanged. A failure while writing can leave a truncated file.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(baf.toByteArray());
            }
            // Integer division, so any download under one second is logged as 0.
            Log.d("ImageManager", "download ready in"
                    + ((System.currentTimeMillis() - startTime) / 1000)
                    + " sec");

        } catch (IOException e) {
            // IO errors are only logged. Callers learn of a failure only through imageExists.
            Log.d("ImageManager", "Error: " + e);
        }
    }

    public static boolean imageExists(String fileName) {
        String fullPath = "/data/data/it.rentalix.rentalix/" + fileName;
        File fileCacheItem = new File(fullPath);
        boolean fileExists = false;
        if (fileCacheItem.exists()) {
            fileExists = true;
            Log.d("ImageManager", "Il file " + fileName + " esiste");
        } else {
            Log.d("ImageManager", "Il file " + fileName + " non esiste");
        }

        return fileExists;
    }
}
