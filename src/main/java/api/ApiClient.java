package api;

import app.banner.Urls;

import http.HttpClientWrapper;

import java.io.IOException;
import java.net.URLEncoder;

// Servizio di verifica degli scontrini: per codice a barre o per il testo del QR code
public final class ApiClient {

    public static String verify(String game, String barcode) throws IOException {
        return call(Urls.TICKET_CHECK_URL + "?gioco=" + URLEncoder.encode(game, "UTF-8")
                + "&barcode=" + URLEncoder.encode(barcode, "UTF-8"));
    }

    public static String fetch(String query) throws IOException {
        return call(Urls.TICKET_QRCODE_URL + "?qrcode=" + URLEncoder.encode(query, "UTF-8"));
    }

    private static String call(String url) throws IOException {
        HttpClientWrapper client = new HttpClientWrapper();
        client.setUrl(url);
        return client.execute().body;
    }
}
