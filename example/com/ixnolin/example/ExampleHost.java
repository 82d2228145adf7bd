/*
 * The example: a host app, run under Robolectric, that calls the SDK's public entry points with what stubs/
 * provides (the backend on loopback, the key store, the TensorFlow Lite stand-in) and prints what comes back.
 * Run: mvn -B test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.ixnolin.example;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /** Job 9: scans a 500x300 card image (the number drawn as the card stand-in model reads it) for its number. */
    @org.junit.Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void cardScanner() throws InterruptedException {
        String digits = "6037991155300076";
        android.graphics.Bitmap card = android.graphics.Bitmap.createBitmap(500, 300, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(card);
        canvas.drawColor(android.graphics.Color.rgb(20, 40, 90));
        android.graphics.Paint paint = new android.graphics.Paint();
        for (int i = 0; i < digits.length(); i++) {
            int level = Math.round(255 * (0.55f + 0.05f * (digits.charAt(i) - '0')));
            paint.setColor(android.graphics.Color.rgb(level, level, level));
            canvas.drawRect(40 + 26 * i, 170, 54 + 26 * i, 210, paint);
        }
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        new com.ixnolin.cardscanner.CardScannerUnit.Builder(org.robolectric.RuntimeEnvironment.getApplication())
                .banksIIN(new String[]{"603799", "610433"})
                .build()
                .scan(card, (cardNumber, recognitions) -> {
                    System.out.println("card scanner: number '" + cardNumber + "', recognitions " + recognitions);
                    done.countDown();
                });
        for (int i = 0; i < 1000 && done.getCount() > 0; i++) {
            Thread.sleep(10);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        org.junit.Assert.assertEquals("card scanner answered", 0, done.getCount());
    }
}
