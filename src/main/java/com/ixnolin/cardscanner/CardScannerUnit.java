package com.ixnolin.cardscanner;

import inference.DigitsClassifier;
import inference.ObjectDetector;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.ixnolin.cardscanner.models.Recognition;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Holds the models loaded once by Builder and reused for every scan.
 */
public final class CardScannerUnit {

    public static String TAG = CardScannerUnit.class.getName();

    public ObjectDetector objectDetection;

    public DigitsClassifier cardNumberClassifier;

    public String[] banksIIN;

    /**
     * Each scan overwrites this value. LoggingListener reads it, so overlapping scans report time
     * from the latest start.
     */
    public long startTime;

    /**
     * Scans the given bitmap for a card number in the background and sends the result to the listener.
     *
     * @param bitmap   the card image, 500x300 pixels
     * @param listener the callback to receive the card number and the detected regions
     */
    public void scan(Bitmap bitmap, Listener listener) {

        startTime = new Date().getTime();

        // Each scan gets a new task on the thread pool, but all tasks share the same detector and
        // classifier instances.
        new CardRecognitionTask(objectDetection, cardNumberClassifier,
                new LoggingListener(this, listener), banksIIN)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
    }

    public interface Listener {
        void onScanCompleted(String cardNumber, List<Recognition> recognitions);
    }

    public static class Builder {
        public Context context;

        public String[] banksIIN;

        public Builder(Context context) {
            this.context = context;
        }

        public CardScannerUnit.Builder banksIIN(String[] banksIIN) {
            this.banksIIN = banksIIN;
            return this;
        }

        /**
         * An IOException while loading the models becomes an unchecked CardScannerException. A
         * null banksIIN means any IIN is accepted.
         */
        public CardScannerUnit build() {
            try {
                CardScannerUnit unit = new CardScannerUnit();
                unit.objectDetection = new ObjectDetector(context);
                unit.cardNumberClassifier = new DigitsClassifier(context);
                unit.banksIIN = banksIIN;
                return unit;
            } catch (IOException e) {
                throw new CardScannerException(e);
            }
        }
    }

}
