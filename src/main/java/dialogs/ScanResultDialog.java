/*
 * Asks what to do about the scan's problems. The positive button calls the Callback's onConfirm
 * and the negative button calls the Listener's onDecline. Both must be set through the setters
 * before either button is pressed.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.caltevio.repairscan.Callback;
import com.caltevio.repairscan.Listener;
import com.caltevio.repairscan.R;

public class ScanResultDialog extends DialogFragment {
    /**
     * Kept only in plain fields, so they are not saved with the fragment's state; an instance the
     * system recreates has neither until they are set again.
     */
    private Callback callback;
    private Listener listener;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.problems_title)
                .setMessage(R.string.problems_text)
                .setPositiveButton(R.string.fix, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // As with any AlertDialog button, the dialog is also dismissed after this
                        // runs.
                        callback.onConfirm();
                    }
                })
                .setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        listener.onDecline();
                    }
                })
                .create();
    }
}
