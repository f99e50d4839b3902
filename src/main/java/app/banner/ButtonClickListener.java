/*
 * Handles the two buttons of CodeInputDialogFragment: index 0 only dismisses the dialog, and any
 * other index checks the typed code and, when it is exactly 17 characters, closes the dialog and
 * starts a TicketCheckTask for it. It reads the input and views through the fragment's public
 * fields, so it works only after the fragment's onCreateDialog has filled them.
 */
package app.banner;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import it.rentalix.rentalix.R;

    public final class ButtonClickListener implements View.OnClickListener {
        public final DialogInterface callback;
        public final CodeInputDialogFragment fragment;
        public final int action;
        public ButtonClickListener(CodeInputDialogFragment codeInputFragment, DialogInterface callback, int index) {
            this.action = index;
            this.fragment = codeInputFragment;
            this.callback = callback;
        }
        @Override
        public final void onClick(View v) {
            switch (this.action) {
                case 0:
                    this.callback.dismiss();
                    return;
                default:
                    // The trimmed upper-case form is written back so the user sees the value that
                    // is checked, e.g. " ab12" becomes "AB12".
                    String codice = this.fragment.codeInput.getText().toString().trim().toUpperCase();
                    this.fragment.codeInput.setText(codice);
                    // Only the length is checked, not the content, and it is counted after
                    // trimming. A wrong length keeps the dialog open, shows a toast and shakes
                    // both the logo and the input.
                    if (codice.length() != 17) {
                        Toast.makeText(this.fragment.requireActivity(), "Il codice deve essere di 17 cifre", Toast.LENGTH_LONG).show();

                        Animation animShake = AnimationUtils.loadAnimation(this.fragment.requireActivity(), R.anim.shake);
                        this.fragment.logoView.startAnimation(animShake);
                        this.fragment.codeInput.startAnimation(animShake);
                    } else {
                        Log.d(this.fragment.tag, "OK il codice è di 17 cifre");
                        Log.d(this.fragment.tag, "Il codice inserito è " + codice);
                        this.callback.dismiss();
                        new TicketCheckTask(this.fragment.activity, codice).execute();
                    }




                    return;
            }
        }
    }
