/*
 * Stand-in for the eID backend's card scan, mounted on StubServer: scan/v1/scanIdentificationCard.
 * It reads the national card from the two images it is sent (base64 JPEG, frontImage and rearImage) by a plain
 * rule: the rear of the card carries a barcode (read with ZXing) holding "nationalCode;serial;birthDate"
 * (birth date as yyyyMMdd, Jalali). A barcode on the rear answers its three fields; a barcode only on the front
 * means the two sides were swapped (CardSideMismatchException); no barcode, or an image that is not one, is a
 * card that was not detected (CardNotDetectedException).
 */
package com.ixnolin.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Collections;

import javax.imageio.ImageIO;

public final class CardScanEndpoint {

    public static final String SCAN = "scan/v1/scanIdentificationCard";

    private CardScanEndpoint() {
    }

    public static void mount(StubServer server) {
        server.route(SCAN, (body, headers) -> scan(body));
    }

    private static Object scan(JsonObject body) throws StubServer.Refusal {
        String rear = readBarcode(body.get("rearImage"));
        if (rear == null) {
            if (readBarcode(body.get("frontImage")) != null)
                throw new StubServer.Refusal(400, "CardSideMismatchException", "the barcode is on the front image");
            throw new StubServer.Refusal(400, "CardNotDetectedException", "no card barcode on the rear image");
        }
        String[] fields = rear.split(";");
        if (fields.length != 3)
            throw new StubServer.Refusal(400, "CardNotDetectedException", "the barcode is not a national card's");
        JsonObject answer = new JsonObject();
        answer.addProperty("nationalCode", fields[0]);
        answer.addProperty("nationalCardSerial", fields[1]);
        answer.addProperty("birthDate", fields[2]);
        return answer;
    }

    /** The text of the barcode in a base64 image, or null when there is no image or no barcode in it. */
    private static String readBarcode(JsonElement image) {
        if (image == null || !image.isJsonPrimitive()) return null;
        BufferedImage picture;
        try {
            picture = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(image.getAsString())));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
        if (picture == null) return null;
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = picture.getRGB(0, 0, width, height, null, 0, width);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return new MultiFormatReader().decode(bitmap,
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }
}
