/*
 * Checks the ticket flow on a launched MainActivity and the results the stub servers send back.
 * Tickets come from the sample button, from scans fed back as activity results, from codes typed
 * in the dialog, and from TicketCheckTask and ResultTask run directly. Assertions read the result
 * views, the drawable each view's background was created from, and the raw sounds AppHost
 * recorded. Because boot() makes AsyncTasks run inline, execute() finishes the background work and
 * idle() then delivers the result to the views.
 */
package it.rentalix.rentalix;

import static it.rentalix.rentalix.AppHost.idle;
import static it.rentalix.rentalix.AppHost.launch;
import static it.rentalix.rentalix.AppHost.played;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.banner.CodeInputDialogFragment;
import app.banner.ResultTask;
import app.banner.TicketCheckTask;

import com.google.zxing.client.android.Intents;

import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

// Scan, type or sample a ticket's code, check it and show the result
@RunWith(RobolectricTestRunner.class)
public class TicketTest {

    private MainActivity activity;

    @Before
    public void start() throws Exception {
        AppHost.boot();
        activity = launch();
    }

    @After
    public void restoreStubData() {
        // dataDir is static, so the folder swap in failedCheckEndsTheProgressWithoutACrash must be
        // undone for later tests.
        StubServer.dataDir = Path.of("stubs", "data");
    }

    private int resId(View view) {
        // getCreatedFromResId gives the resource id the background drawable was loaded from, so
        // icons and circles can be compared with R.mipmap ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    // the ticket's rows of number circles, below the title "La tua schedina"
    private ViewGroup row(int index) {
        // The index + 1 skips the title at child 0; inside each row, child 0 is the group that
        // holds the circles.
        return (ViewGroup) ((ViewGroup) activity.numberContainer.getChildAt(index + 1)).getChildAt(0);
    }

    private void check(String code) {
        // The views are reset first, so a result left over from the previous check cannot satisfy
        // the next assertion.
        activity.resetResultViews();
        new TicketCheckTask(activity, code).execute();
        idle();
    }

    private void scan(String contents) {
        // Tapping the animated image must start CustomScannerActivity for a result. A null content
        // is fed back as a cancelled scan with no data; any other value comes back as RESULT_OK
        // with the Intents.Scan.RESULT extra.
        activity.animatedImage.performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CustomScannerActivity.class.getName(), scan.getComponent().getClassName());
        Intent result = contents == null ? null : new Intent().putExtra(Intents.Scan.RESULT, contents);
        shadowOf(activity).receiveResult(scan, contents == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        idle();
    }

    @Test
    public void sampleButtonChecksTheSampleTicketAndShowsTheWin() {
        activity.actionButton.performClick();
        idle();
        assertEquals("50,00 Euro", activity.resultTitle.getText().toString());
        assertEquals(R.mipmap.esito_vincente, resId(activity.iconImage));
        assertTrue(played(R.raw.hai_vinto));
        assertEquals("Estrazione del 01/12/2026", activity.resultSubtitle.getText().toString());
        String[] drawn = {"5", "12", "23", "34", "45"};
        for (int i = 0; i < 5; i++) {
            assertEquals(drawn[i], ((TextView) activity.findViewById(
                    activity.getResources().getIdentifier("num" + (i + 1), "id", activity.getPackageName()))).getText());
        }
        // Played 5, 12, 23, 8, 9 against drawn 5, 12, 23, 34, 45: the first three match, so
        // circles 0 to 2 must be filled and circles 3 and 4 plain.
        String[] playedNumbers = {"5", "12", "23", "8", "9"};
        for (int i = 0; i < 5; i++) {
            TextView circle = (TextView) row(0).getChildAt(i);
            assertEquals(playedNumbers[i], circle.getText().toString());
            assertEquals(i < 3 ? R.mipmap.cerchio_pieno : R.mipmap.cerchio, resId(circle));
        }
        assertEquals("Data estrazione: 01/12/2026  ore 13:00\nScontrino: 0A069083201239480\nMillionDay - Classica\n"
                + "Hai giocato 1,00 Euro \nRicevitoria : Tabaccheria Roma 12\n", activity.resultMessage.getText().toString());
        // The result is expected to appear while startLayout stays visible and resultLayout stays
        // gone.
        assertEquals(View.VISIBLE, activity.startLayout.getVisibility());
        assertEquals(View.GONE, activity.resultLayout.getVisibility());
    }

    @Test
    public void eachOutcomeShowsItsIconSoundAndText() {
        // Each code gets a different stub answer. The losing code plays its own sound and shows no
        // retailer line. The not-drawn code leaves the subtitle empty, and the unknown code shows
        // the message icon with the server's text as title.
        check("1B000000000000001");
        assertEquals(R.mipmap.esito_perdente, resId(activity.iconImage));
        assertTrue(played(R.raw.biglietto_perdente));
        assertFalse(activity.resultMessage.getText().toString().contains("Ricevitoria"));

        check("2C000000000000002");
        assertEquals(R.mipmap.esito_scontrino_vecchio, resId(activity.iconImage));
        check("3D000000000000003");
        assertEquals(R.mipmap.esito_non_estratto, resId(activity.iconImage));
        assertEquals("", activity.resultSubtitle.getText().toString());

        check("9Z999999999999999");
        assertEquals(R.mipmap.esito_messaggio, resId(activity.iconImage));
        assertEquals("Scontrino non trovato", activity.resultTitle.getText().toString());
    }

    @Test
    public void ticketWithSeveralCinquineShowsEachRowAndTheSumOfTheWins() {
        // Three rows of numbers plus the title make four children. The title shows the total of
        // the wins, written with Italian separators.
        check("4E000000000000004");
        assertEquals("1.002,00 Euro", activity.resultTitle.getText().toString());
        assertEquals(4, activity.numberContainer.getChildCount());
        assertEquals(R.mipmap.cerchio_pieno, resId(row(1).getChildAt(1)));
        assertEquals(R.mipmap.cerchio, resId(row(2).getChildAt(0)));
        assertTrue(activity.resultMessage.getText().toString().contains("MillionDay - Plurima\nHai giocato 3,00 Euro \nNumero cinquine : 3\n"));
    }

    // with the device's font engine on a phone's screen: the app starts with its font, and each number fits its circle
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h800dp-xhdpi")
    public void ticketNumbersFitTheirCircles() {
        check("0A069083201239480");
        for (int i = 0; i < row(0).getChildCount(); i++) {
            TextView number = (TextView) row(0).getChildAt(i);
            // With native graphics on the given screen, each circle must be at least as wide as
            // its measured text and at least one line tall.
            assertTrue(number.getText().toString(), number.getWidth() >= number.getPaint().measureText(number.getText().toString())
                    && number.getHeight() >= number.getLineHeight());
        }
    }

    @Test
    public void scanOfABarcodeChecksItsTicket() {
        // A scanned barcode is checked like a typed code, and the scanned value must show in the
        // message.
        scan("1B000000000000001");
        assertEquals(R.mipmap.esito_perdente, resId(activity.iconImage));
        assertTrue(activity.resultMessage.getText().toString().contains("Scontrino: 1B000000000000001"));
    }

    @Test
    public void scanOfAMillionDayQrCodeChecksItsTicket() {
        // This QR text must lead to the same winning ticket as the 4E code, with four children and
        // the retailer line from the QR reply.
        scan("l8i.it/?4E000000000000004C0");
        assertEquals("1.002,00 Euro", activity.resultTitle.getText().toString());
        assertEquals(R.mipmap.esito_vincente, resId(activity.iconImage));
        assertEquals(4, activity.numberContainer.getChildCount());
        assertTrue(activity.resultMessage.getText().toString().contains("Ricevitoria : Edicola Milano 3"));
    }

    @Test
    public void scanOfAnotherCodeOrAFailedScanSaysSo() {
        // Three unaccepted scan texts and one cancelled scan each end in their own toast, with no
        // check started.
        scan("l8i.it/?4E000000000000004X1");
        assertEquals("Non \u00e8 una schedina del MillionDay.", ShadowToast.getTextOfLatestToast());
        scan("https://example.org/");
        assertEquals("Il QR code non \u00e8 del MillionDay", ShadowToast.getTextOfLatestToast());
        scan("l8i.it/?4E00");
        assertEquals("Non \u00e8 una schedina del MillionDay.", ShadowToast.getTextOfLatestToast());
        scan(null);
        assertEquals("Scansione fallita, prova ad utilizzare il codice a barre sul retro !", ShadowToast.getTextOfLatestToast());
    }

    private CodeInputDialogFragment openCodeDialog() {
        shadowOf(activity).clickMenuItem(R.id.itemImmettiCodice);
        idle();
        // The dialog is looked up by the tag the activity shows it under.
        return (CodeInputDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Scopri se hai vinto");
    }

    @Test
    public void typedCodeIsCheckedOnlyWhenItHas17Characters() {
        CodeInputDialogFragment dialog = openCodeDialog();
        // Sixteen characters are refused with a toast, and the dialog stays open so the code can
        // be corrected.
        dialog.codeInput.setText("1b00000000000000");
        dialog.confirmButton.performClick();
        assertEquals("Il codice deve essere di 17 cifre", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.getDialog().isShowing());

        // The spaces and the lower-case letter do not stop the check: the expected losing icon is
        // the one 1B000000000000001 gives, and the dialog closes.
        dialog.codeInput.setText(" 1b000000000000001 ");
        dialog.confirmButton.performClick();
        idle();
        assertEquals(R.mipmap.esito_perdente, resId(activity.iconImage));
        // getDialog() returns null once the fragment is dismissed, which also counts as closed.
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
    }

    @Test
    public void cancelClosesTheCodeDialog() {
        CodeInputDialogFragment dialog = openCodeDialog();
        dialog.cancelButton.performClick();
        idle();
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
    }

    @Test
    public void failedCheckEndsTheProgressWithoutACrash() {
        // With the data folder pointed at a missing path, the stub has nothing to serve. Both
        // tasks must still dismiss their progress dialogs and show their own error toasts, and the
        // two toasts differ in wording.
        StubServer.dataDir = Path.of("stubs", "absent");
        TicketCheckTask byCode = new TicketCheckTask(activity, "0A069083201239480");
        byCode.execute();
        idle();
        assertFalse(byCode.progressDialog.isShowing());
        assertEquals("Oops! Si \u00e8 verificato un errore ...", ShadowToast.getTextOfLatestToast());
        ResultTask byQrCode = new ResultTask(activity, "l8i.it/?0A069083201239480C0");
        byQrCode.execute();
        idle();
        assertFalse(byQrCode.progressDialog.isShowing());
        assertEquals("Oops!\r\nSi \u00e8 verificato un errore !", ShadowToast.getTextOfLatestToast());
    }
}
