/*
 * Builds a code-entry dialog from a custom layout and exposes its views through public fields that
 * ButtonClickListener reads. onCreateDialog inflates the layout, keeps the title, subtitle,
 * footer, logo, input and both buttons, applies a bundled condensed bold font and wraps the view
 * in an AlertDialog. onStart then attaches the click listeners.
 */
package app.banner;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import it.rentalix.rentalix.MainActivity;
import it.rentalix.rentalix.R;

public class CodeInputDialogFragment extends DialogFragment {
    public final String tag = getClass().getSimpleName();
    /**
     * Not assigned in this class. It must be set before the confirm button is pressed, because
     * ButtonClickListener hands it to TicketCheckTask.
     */
    public MainActivity activity;
    public TextView titleView, subtitleView, footerView;
    public ImageView logoView;
    public EditText codeInput;

    public ImageButton cancelButton, confirmButton;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        FragmentActivity requireActivity = requireActivity();

        LayoutInflater layoutInflater = requireActivity().getLayoutInflater();
        // Inflated without a parent because AlertDialog takes the view through setView.
        @SuppressLint("InflateParams") View view = layoutInflater.inflate(R.layout.layout_dialog_code_input, null, false);
        this.titleView = view.findViewById(R.id.titleTextView);
        this.subtitleView = view.findViewById(R.id.subtitleTextView);
        this.footerView = view.findViewById(R.id.footerTextView);
        this.logoView = view.findViewById(R.id.logoImageView);
        this.codeInput = view.findViewById(R.id.codeInput);


        cancelButton = view.findViewById(R.id.cancelButton);
        confirmButton = view.findViewById(R.id.confirmButton);


        // The font is loaded from assets each time the dialog is created and is applied to the
        // three labels and the input, not to the buttons.
        Typeface typeface = Typeface.createFromAsset(requireActivity().getAssets(),"fonts/Roboto-BoldCondensed.ttf");
        this.titleView.setTypeface(typeface);
        this.subtitleView.setTypeface(typeface);
        this.footerView.setTypeface(typeface);
        this.codeInput.setTypeface(typeface);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity);
        builder.setView(view);

        return builder.create();
    }
    @Override
    public final void onStart() {
        super.onStart();
        // Listeners are attached here, not in onCreateDialog, so that they receive the dialog
        // instance. getDialog can be null, for example when the fragment is not shown as a dialog,
        // and then no listeners are attached.
        DialogInterface callback = getDialog();
        if (callback != null) {
            // Index 0 wires cancel (dismiss only) and index 1 wires confirm (validate, then
            // check).
            this.cancelButton.setOnClickListener(new ButtonClickListener(this, callback, 0));
            this.confirmButton.setOnClickListener(new ButtonClickListener(this, callback, 1));
        }
    }
}
