/*
 * Alert dialog fragment with a title, a message and an OK button that only closes it. Subclasses
 * swap the two resource fields in their constructors.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.caltevio.repairscan.R;

public class FinalDialog extends DialogFragment {
    /**
     * Read only in onCreateDialog, so a subclass must set both fields before the dialog is built.
     */
    int title = R.string.final_title;
    int message = R.string.final_text;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
