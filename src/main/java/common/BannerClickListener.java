package common;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.banner.Urls;

import it.rentalix.rentalix.MainActivity;

// Apre la pagina del banner pubblicitario
public final class BannerClickListener implements View.OnClickListener {
        public final MainActivity activity;
        public final String advBannerId;
        // index: the class index that the app's callers pass, as in its other callback classes; nothing reads it
        public BannerClickListener(MainActivity activity, int index, String advBannerId) {
            this.activity = activity;
            this.advBannerId = advBannerId;
        }
        @Override
        public final void onClick(View v) {
            this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Urls.BANNER_DEFAULT_URL + this.advBannerId)));
        }
    }
