/*
 * A runnable entry rather than a check: it boots AppHost, builds MainActivity with the stub
 * servers up, drains the main looper, and prints the visible views followed by the HTML the web
 * view was given.
 */
package it.rentalix.rentalix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start: launches MainActivity as Android would, with the stub servers up, and prints what the screen shows
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        AppHost.boot();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("\n=== Verifica MillionDay: schermata principale ===");
        print(activity.findViewById(R.id.rootlayout));
        System.out.println("=== pagina in webView ===\n" + shadowOf(activity.webView).getLastLoadDataWithBaseURL().data);
    }

    private static void print(View view) {
        // isShown() is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Only views with an id are printed, named by their resource entry name. A TextView adds
        // its text and an ImageView says whether it has a drawable; a Button also prints its text,
        // since it is a TextView.
        if (view.getId() != View.NO_ID) {
            String line = view.getResources().getResourceEntryName(view.getId());
            if (view instanceof TextView) {
                line += ": " + ((TextView) view).getText();
            } else if (view instanceof ImageView) {
                line += ((ImageView) view).getDrawable() != null ? ": immagine" : ": vuota";
            }
            System.out.println(line);
        }
        // Children are visited depth-first, in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
