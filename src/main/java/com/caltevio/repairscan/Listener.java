/*
 * One-method hook that ScanResultDialog runs when its negative button is pressed.
 */
package com.caltevio.repairscan;

public interface Listener {
    void onDecline();
}
