/*
 * One-method hook that ScanResultDialog runs when its positive button is pressed.
 */
package com.caltevio.repairscan;

public interface Callback {
    void onConfirm();
}
