/*
 * A FinalDialog that only swaps in the calibrated title and message.
 */
package dialogs;

import com.caltevio.repairscan.R;

public class CalibratedDialog extends FinalDialog {
    public CalibratedDialog() {
        title = R.string.calibrated_title;
        message = R.string.calibrated_text;
    }
}
