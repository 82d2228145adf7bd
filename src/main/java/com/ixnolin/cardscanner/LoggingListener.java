/*
 * Wraps a scanner listener: it logs the time since the unit's startTime and the first recognition,
 * then forwards the result unchanged.
 */
package com.ixnolin.cardscanner;

import android.util.Log;

import com.ixnolin.cardscanner.models.Recognition;

import java.util.Date;
import java.util.List;

public final class LoggingListener implements CardScannerUnit.Listener {

    public final CardScannerUnit unit;

    public final CardScannerUnit.Listener delegate;

    public LoggingListener(CardScannerUnit unit, CardScannerUnit.Listener delegate) {
        this.unit = unit;
        this.delegate = delegate;
    }

    @Override
    public final void onScanCompleted(String cardNumber, List<Recognition> recognitions) {
        // Logging needs a first recognition, but the delegate is called even when the list is
        // empty.
        if (recognitions.size() > 0) {
            Log.d(CardScannerUnit.TAG, "Card scanner took: " + (new Date().getTime() - unit.startTime) + "ms" + ": " + recognitions.get(0).toString());
        }
        delegate.onScanCompleted(cardNumber, recognitions);
    }
}
