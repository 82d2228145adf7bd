package com.ixnolin.cardscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;

import com.ixnolin.cardscanner.models.Recognition;
import com.ixnolin.cardscanner.models.RecognitionType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardScannerUnitTest {

    private String number;

    private List<Recognition> recognitions;

    @Before
    public void runTasksInPlace() {
        // AsyncTasks run at once on the calling thread, so the scan's work is done before the
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void scanReadsTheCardNumber() {
        scan(card("6037991155300076"));

        assertEquals("6037991155300076", number);
        assertEquals(1, recognitions.size());
        assertEquals(RecognitionType.NUMBER, recognitions.get(0).getType());
        // The band spans x 40 to 444 (40 + 26 * 15 + 14) and y 170 to 210, the blocks marks draws.
        assertTrue(recognitions.get(0).getLocation().contains(new RectF(40, 170, 444, 210)));
    }

    @Test
    public void numbersFailingLuhnOrIinAreEmpty() {
        // Only the last digit differs from the valid number. The next number's first six digits
        // are not among the IINs given. Both give "", not null.
        scan(card("6037991155300077"));
        assertEquals("", number);

        scan(card("5892104422681197"));
        assertEquals("", number);
    }

    /** Another number region after the valid number (below it on the card) leaves the number read. */
    @Test
    public void aValidNumberIsKeptWhenAnotherNumberRegionFollows() {
        Bitmap card = card("6037991155300076");
        // A second band from y 240, below the number band that starts at 170.
        marks(card, "1404", 240);
        scan(card);

        assertEquals(2, recognitions.size());
        assertEquals("6037991155300076", number);
    }

    @Test
    public void bitmapOfAnotherSizeFails() {
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> scan(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
        // The detector accepts the 500 by 300 card and rejects 400 by 300. The message is on the
        // cause, not on the thrown exception.
        assertEquals("Bitmap size for TensorflowObjectDetectionAPI is not correct.", e.getCause().getMessage());
    }

    private void scan(Bitmap card) {
        new CardScannerUnit.Builder(RuntimeEnvironment.getApplication())
                .banksIIN(new String[]{"603799", "610433"})
                .build()
                .scan(card, (cardNumber, found) -> {
                    number = cardNumber;
                    recognitions = found;
                });
        // Results are posted to the main looper. Idling delivers the callback before the
        // assertions read number and recognitions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A dark card with a chip and the number band: one grey block per digit, 0.55 + 0.05 * digit bright. */
    private static Bitmap card(String digits) {
        Bitmap card = Bitmap.createBitmap(500, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(card);
        canvas.drawColor(Color.rgb(20, 40, 90));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(230, 190, 60));
        canvas.drawRect(50, 60, 110, 110, paint);
        marks(card, digits, 170);
        return card;
    }

    /** Draws the digits' grey blocks, 40 pixels high, from the given top. */
    private static void marks(Bitmap card, String digits, int top) {
        Canvas canvas = new Canvas(card);
        Paint paint = new Paint();
        for (int i = 0; i < digits.length(); i++) {
            // Digit 0 gives round(255 * 0.55) = 140 and digit 9 gives 255, so each digit has its
            // own grey.
            int level = Math.round(255 * (0.55f + 0.05f * (digits.charAt(i) - '0')));
            paint.setColor(Color.rgb(level, level, level));
            // Blocks are 14 pixels wide and 26 apart, leaving a 12-pixel gap between digits.
            canvas.drawRect(40 + 26 * i, top, 54 + 26 * i, top + 40, paint);
        }
    }
}
