/*
 * Shows a promotion opened from a push: the intent's titolo_promo extra becomes the title, and its
 * url extra is loaded in a WebView.
 */
package it.rentalix.rentalix;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

// Promozione ricevuta con una push: titolo e pagina della promo
public class PushActivityPromo extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_promo);

        TextView titoloPromo = findViewById(R.id.titoloPromo);
        titoloPromo.setText(getIntent().getStringExtra("titolo_promo"));

        WebView webView = findViewById(R.id.webViewPromo);
        // JavaScript is enabled before loadUrl, so the promo page's scripts run from the first
        // load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
