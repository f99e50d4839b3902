/*
 * Routes clicks from MainActivity's buttons. Indexes 0 and 1 both start a scan. Any other index
 * resets the result views, shows resultLayout in place of startLayout and runs a TicketCheckTask
 * on a fixed code.
 */
package app.banner;

import android.view.View;

import it.rentalix.rentalix.MainActivity;

public final class MainButtonClickListener implements View.OnClickListener {
        public final MainActivity activity;
        public final int action;
        public MainButtonClickListener(MainActivity activity, int index) {
            this.action = index;
            this.activity = activity;
        }
        @Override
        public final void onClick(View v) {
            // Hard-coded 17-character code, used only by the default branch.
            String query = "0A069083201239480";
            switch (this.action) {
                case 0:
                    this.activity.startScan();
                    return;
                case 1:
                    this.activity.startScan();
                    return;
                default:
                    this.activity.resetResultViews();
                    this.activity.resultLayout.setVisibility(View.VISIBLE);
                    this.activity.startLayout.setVisibility(View.GONE);
                    new TicketCheckTask(this.activity, query).execute();
                    return;
            }
        }
    }
