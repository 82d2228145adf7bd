/*
 * Runs card number recognition off the main thread. A detector model finds regions in a fixed-size
 * bitmap. Each NUMBER region is cropped, letterboxed to the digit classifier's input size, scored
 * step by step and decoded greedily into text. A decoded number is kept only if it has 16
 * characters, passes the Luhn check and, when a bank IIN list is given, starts with one of its
 * prefixes. The detector and classifier own the input buffers, pixel arrays and interpreters, and
 * each run rewinds and refills them in place before the result array goes to the listener on the
 * main thread.
 */
package com.ixnolin.cardscanner;

import inference.DigitsClassifier;
import inference.ObjectDetector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.ixnolin.cardscanner.models.Recognition;
import com.ixnolin.cardscanner.models.RecognitionType;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class CardRecognitionTask extends AsyncTask<Bitmap, Void, Object[]> {

    public final ObjectDetector objectDetector;

    public final DigitsClassifier cardNumberClassifier;

    public final CardScannerUnit.Listener listener;

    /**
     * Six-character IIN prefixes accepted for a number; null turns the prefix check off, while an
     * empty array rejects every number.
     */
    public final String[] banksIIN;

    public CardRecognitionTask(ObjectDetector objectDetector, DigitsClassifier cardNumberClassifier,
                               LoggingListener listener, String[] banksIIN) {
        this.objectDetector = objectDetector;
        this.cardNumberClassifier = cardNumberClassifier;
        this.listener = listener;
        this.banksIIN = banksIIN;
    }

    @Override
    public final Object[] doInBackground(Bitmap... bitmaps) {

        // Detect card regions
        Bitmap bitmap = bitmaps[0];
        // The detector's input layout depends on these exact dimensions, so any other size ends
        // the task before the detector's buffers are touched.
        if (bitmap.getWidth() != ObjectDetector.INPUT_WIDTH || bitmap.getHeight() != ObjectDetector.INPUT_HEIGHT) {
            throw new IllegalArgumentException("Bitmap size for TensorflowObjectDetectionAPI is not correct.");
        }
        // Rewinding resets the buffer position so the puts start at index 0 on every run; without
        // it the writes would continue from the previous run and overflow.
        if (objectDetector.imgData != null) {
            ((Buffer) objectDetector.imgData).rewind();
            bitmap.getPixels(objectDetector.pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            int pixelIndex = 0;
            for (int i = 0; i < ObjectDetector.INPUT_WIDTH; i++) {
                for (int j = 0; j < ObjectDetector.INPUT_HEIGHT; j++) {
                    int pixel = objectDetector.pixels[pixelIndex];
                    // Each pixel becomes three bytes (red, green, blue) and alpha is dropped;
                    // pixelIndex walks the getPixels array in its own row-major order, so i and j
                    // only set the count to width times height.
                    objectDetector.imgData.put((byte) (pixel >> 16 & 0xff));
                    objectDetector.imgData.put((byte) (pixel >> 8 & 0xff));
                    objectDetector.imgData.put((byte) (pixel & 0xff));
                    pixelIndex++;
                }
            }
        }
        Object[] inputs = {objectDetector.imgData};
        HashMap<Integer, Object> outputs = new HashMap<>();
        // Keys are the model's output tensor indices: box locations, class ids, scores and the
        // detection count, each filled in place by the interpreter.
        outputs.put(0, objectDetector.outputLocations);
        outputs.put(1, objectDetector.outputClasses);
        outputs.put(2, objectDetector.outputScores);
        outputs.put(3, objectDetector.numDetections);
        objectDetector.interpreter.runForMultipleInputsOutputs(inputs, outputs);

        List<Recognition> recognitions = new ArrayList<>((int) objectDetector.numDetections[0]);
        for (int i = 0; i < objectDetector.numDetections[0]; i++) {
            // Detections scoring below 0.3 are dropped and never reach the listener.
            if (objectDetector.outputScores[0][i] >= 0.3) {
                // Widen the box by 5% horizontally and 10% vertically on each side, clamped to the image
                float[] box = objectDetector.outputLocations[0][i];
                // Box values are normalized as top, left, bottom, right and are scaled to pixels
                // here; a box spanning x 100 to 300 gets marginX 10, giving 90 to 310 before
                // clamping.
                float left = box[1] * ObjectDetector.INPUT_WIDTH;
                float marginX = (box[3] * ObjectDetector.INPUT_WIDTH - left) * 0.05f;
                float marginY = (box[2] * ObjectDetector.INPUT_HEIGHT - box[0] * ObjectDetector.INPUT_HEIGHT) * 0.1f;
                RectF location = new RectF(
                        Math.max(0.0f, left - marginX),
                        Math.max(0.0f, box[0] * ObjectDetector.INPUT_HEIGHT - marginY),
                        Math.min(box[3] * ObjectDetector.INPUT_WIDTH + marginX, ObjectDetector.INPUT_WIDTH),
                        Math.min(ObjectDetector.INPUT_HEIGHT, box[2] * ObjectDetector.INPUT_HEIGHT + marginY));
                // The detector's class id is shifted by one, so class 0 maps to NUMBER and -1 to
                // OTHER; any other id makes valueOf throw and ends the task.
                recognitions.add(new Recognition(
                        RecognitionType.valueOf((int) objectDetector.outputClasses[0][i] + 1),
                        objectDetector.outputScores[0][i],
                        location));
            }
        }

        StringBuilder cardNumber = new StringBuilder();

        // Number regions are tried in detection order, and the first whose decoded text passes
        // every check ends the loop; a failing region resets cardNumber, so an empty string is
        // returned when none passes.
        for (Recognition recognition : recognitions) {
            if (recognition.getType() == RecognitionType.NUMBER) {

                // Prepare bitmap
                int width = (int) (recognition.getLocation().right - recognition.getLocation().left);
                int height = (int) (recognition.getLocation().bottom - recognition.getLocation().top);
                Bitmap numberBitmap = Bitmap.createBitmap(bitmaps[0],
                        (int) recognition.getLocation().left,
                        (int) recognition.getLocation().top,
                        width,
                        height);

                // Scale bitmap to needed width and height with auto aspect
                int desiredWidth = DigitsClassifier.INPUT_WIDTH;
                int desiredHeight = DigitsClassifier.INPUT_HEIGHT;
                int scaledWidth, scaledHeight, dx, dy;
                float widthRatio = (float) numberBitmap.getWidth() / (float) numberBitmap.getHeight();
                float desiredRatio = (float) desiredWidth / desiredHeight;
                // The crop is fitted inside the target with its aspect ratio kept: with a 200x40
                // target (ratio 5), a 100x50 crop (ratio 2) is narrower, so height becomes 40 and
                // width 80, leaving dx 120 and dy 0.
                if (desiredRatio > widthRatio) {
                    scaledHeight = desiredHeight;
                    scaledWidth = (int) (scaledHeight * widthRatio);
                } else {
                    scaledWidth = desiredWidth;
                    scaledHeight = (int) (scaledWidth / widthRatio);
                }
                dx = desiredWidth - scaledWidth;
                dy = desiredHeight - scaledHeight;
                Bitmap scaledNumberBitmap = Bitmap.createScaledBitmap(numberBitmap, scaledWidth, scaledHeight, true);

                // Copy scaled bitmap to calculated canvas and center scaled bitmap on it
                Bitmap outputBitmap = Bitmap.createBitmap(scaledNumberBitmap.getWidth() + dx,
                        scaledNumberBitmap.getHeight() + dy, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(outputBitmap);
                // Opaque black fills the padding around the centred crop.
                canvas.drawARGB(255, 0, 0, 0);
                // Half the padding goes on each side; with dx 120 the crop is drawn at x 60.
                canvas.drawBitmap(scaledNumberBitmap, (float) dx / 2.0f, (float) dy / 2.0f, null);

                // Recognize digits
                if (outputBitmap.getWidth() != DigitsClassifier.INPUT_WIDTH || outputBitmap.getHeight() != DigitsClassifier.INPUT_HEIGHT) {
                    throw new IllegalArgumentException("Bitmap size for DigitsClassifier is not correct.");
                }
                // One sequence of 57 time steps, each with 13 class scores.
                float[][][] output = new float[1][57][13];
                if (cardNumberClassifier.imgData != null) {
                    ((Buffer) cardNumberClassifier.imgData).rewind();
                    outputBitmap.getPixels(cardNumberClassifier.pixels, 0, outputBitmap.getWidth(), 0, 0,
                            outputBitmap.getWidth(), outputBitmap.getHeight());
                    // Grayscale input, column by column from the bottom row up
                    for (int x = 0; x < DigitsClassifier.INPUT_WIDTH; x++) {
                        // The order of the putFloat calls fixes how the classifier sees the image;
                        // each value is luminance from 0 to 1, weighted 0.2989 red, 0.587 green
                        // and 0.114 blue.
                        for (int y = DigitsClassifier.INPUT_HEIGHT - 1; y >= 0; y--) {
                            int pixel = cardNumberClassifier.pixels[y * DigitsClassifier.INPUT_WIDTH + x];
                            cardNumberClassifier.imgData.putFloat((pixel & 0xff) / 255.0f * 0.114f
                                    + ((pixel >> 8 & 0xff) / 255.0f * 0.587f + (pixel >> 16 & 0xff) / 255.0f * 0.2989f));
                        }
                    }
                }
                cardNumberClassifier.interpreter.run(cardNumberClassifier.imgData, output);

                // Most probable class for each time step
                int[][] bestClasses = new int[output.length][output[0].length];
                for (int i = 0; i < bestClasses.length; i++) {
                    for (int j = 0; j < bestClasses[0].length; j++) {
                        float[] scores = output[i][j];
                        // Argmax over the class scores; on a tie the lower index wins.
                        float bestScore = scores[0];
                        int bestIndex = 0;
                        for (int k = 1; k < scores.length; k++) {
                            if (scores[k] > bestScore) {
                                bestIndex = k;
                                bestScore = scores[k];
                            }
                        }
                        bestClasses[i][j] = bestIndex;
                    }
                }

                // Collapse repeated classes
                List<List<Integer>> collapsedClasses = new ArrayList<>();
                for (int[] classes : bestClasses) {
                    List<Integer> collapsed = new ArrayList<>();
                    for (int classIndex : classes) {
                        // Only consecutive repeats merge: classes 3, 3, 5, 3 become 3, 5, 3, so a
                        // class separated by another keeps both occurrences.
                        if (collapsed.isEmpty() || collapsed.get(collapsed.size() - 1) != classIndex) {
                            collapsed.add(classIndex);
                        }
                    }
                    collapsedClasses.add(collapsed);
                }

                // Map classes to labels, skipping the blank class
                List<String> decoded = new ArrayList<>();
                for (List<Integer> collapsed : collapsedClasses) {
                    StringBuilder text = new StringBuilder();
                    for (int classIndex : collapsed) {
                        // Indexes at or beyond labels.length have no label and add nothing to the
                        // text.
                        if (classIndex < DigitsClassifier.labels.length) {
                            text.append(DigitsClassifier.labels[classIndex]);
                        }
                    }
                    decoded.add(text.toString());
                }

                // Only the first sequence is read, matching the single-item batch in output.
                cardNumber.append(decoded.get(0));

                String number = cardNumber.toString();
                boolean luhnValid = false;
                boolean iinAccepted = false;
                // Any length other than 16 leaves both flags false, and the number is rejected.
                if (number.length() == 16) {
                    // Luhn checksum
                    int sum = 0;
                    boolean doubled = false;
                    // Starting from the rightmost digit, every second digit is doubled and the
                    // digits of the result are summed (7 doubles to 14 and adds 1 + 4 = 5); the
                    // total must be a multiple of 10.
                    for (int i = number.length() - 1; i >= 0; i--) {
                        int digit = number.charAt(i) - '0';
                        if (doubled) {
                            digit *= 2;
                        }
                        sum += digit / 10 + digit % 10;
                        doubled = !doubled;
                    }
                    luhnValid = sum % 10 == 0;
                    // The first six characters must equal one entry exactly; the prefix list is
                    // checked only after the Luhn check passes.
                    if (luhnValid && banksIIN != null) {
                        String iin = number.substring(0, 6);
                        for (String bankIIN : banksIIN) {
                            if (bankIIN.equals(iin)) {
                                iinAccepted = true;
                                break;
                            }
                        }
                    }
                }

                // A null prefix list accepts any Luhn-valid number of 16 characters.
                if (number.length() == 16 &&
                        luhnValid &&
                        (banksIIN == null || iinAccepted)) {
                    break;
                } else {
                    cardNumber = new StringBuilder();
                }

            }
        }

        // Index 0 holds the accepted number or an empty string, and index 1 holds every detection
        // above the threshold, OTHER regions included.
        return new Object[]{cardNumber.toString(), recognitions};
    }

    @Override
    public final void onPostExecute(Object[] result) {
        // Runs on the main thread after doInBackground; the casts rely on the order of the result
        // array built there.
        this.listener.onScanCompleted((String) result[0], (List<Recognition>) result[1]);
    }
}
