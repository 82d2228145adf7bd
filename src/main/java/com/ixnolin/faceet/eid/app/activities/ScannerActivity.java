/*
 * Captures one side of the national card with the camera and hands the picture to ApiRepository as
 * that side's image. onCreate picks the side from ARG_TYPE, shows the overlay for it and starts
 * the preview, first asking for the camera permission when it is not yet granted. A capture
 * request, from the camera button or from the preview through PreviewListener, takes a picture.
 * onImageCaptured decodes and rotates it, posts it to the front or rear image and ends with
 * RESULT_OK. A refused permission, a capture error or a runtime error while decoding ends the
 * screen through returnError with RESULT_CANCELED.
 */
package com.ixnolin.faceet.eid.app.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageProxy;
import androidx.core.content.ContextCompat;

import com.telvotec.enrollment.ApiRepository;
import com.telvotec.enrollment.CameraException;
import com.telvotec.enrollment.ImageCaptureException;
import com.telvotec.enrollment.JpegImageUtils;
import com.ixnolin.faceet.eid.R;
import com.ixnolin.faceet.eid.app.custom_views.CameraPreview;
import com.ixnolin.faceet.eid.app.custom_views.CardOverlayView;
import com.ixnolin.faceet.eid.app.custom_views.PreviewListener;
import com.ixnolin.faceet.eid.business.exceptions.BaseException;

/**
 * The card camera: shows the preview under a {@link CardOverlayView} for the side given as ARG_TYPE, takes the
 * picture and hands it back as the front or rear image of the scan.
 */
public class ScannerActivity extends AppCompatActivity implements PreviewListener {
    public static final String TAG = "[SDK-eID - ScannerActivity]";

    public CameraPreview cameraPreview;
    public CardSide cardSide;
    public ActivityResultLauncher<String> permissionLauncher;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        String type = getIntent().getStringExtra("ARG_TYPE");
        // Any value but "REAR" gives FRONT, including a missing extra, since the null-safe equals
        // is called on the constant.
        cardSide = CardSide.REAR.name().equals(type) ? CardSide.REAR : CardSide.FRONT;
        CardOverlayView overlay = findViewById(R.id.card_overlay_view);
        overlay.setType(cardSide);
        cameraPreview = findViewById(R.id.camera_preview);
        cameraPreview.setPreviewListener(this);
        findViewById(R.id.camera_button).setOnClickListener(v -> onCaptureRequested());
        // The launcher is registered in onCreate, before the activity starts, because
        // registerForActivityResult must not be called later.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            if (granted) cameraPreview.startCamera();
            else returnError(new CameraException("Camera permission is not granted"));
        });
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            cameraPreview.startCamera();
        else
            permissionLauncher.launch(Manifest.permission.CAMERA);
    }

    @Override
    public void onCaptureRequested() {
        ImageCapture imageCapture = cameraPreview.imageCapture;
        // The preview creates ImageCapture only once the camera has started, so a tap while the
        // permission is still pending is ignored.
        if (imageCapture == null) return;
        // Callbacks run on the main executor, so setResult and finish are called on the main
        // thread.
        imageCapture.takePicture(ContextCompat.getMainExecutor(this), new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(@NonNull ImageProxy image) {
                onImageCaptured(image);
            }

            @Override
            public void onError(@NonNull androidx.camera.core.ImageCaptureException exception) {
                returnError(new ImageCaptureException(exception));
            }
        });
    }

    @OptIn(markerClass = ExperimentalGetImage.class)
    public void onImageCaptured(ImageProxy image) {
        try {
            // The frame is rotated by the degrees the camera reports for it, so the stored bitmap
            // is upright.
            Bitmap bitmap = JpegImageUtils.rotate(JpegImageUtils.toBitmap(image.getImage()), image.getImageInfo().getRotationDegrees());
            ApiRepository repository = ApiRepository.getInstance();
            (cardSide == CardSide.REAR ? repository.rearImage : repository.frontImage).postValue(bitmap);
            setResult(Activity.RESULT_OK);
            finish();
        } catch (RuntimeException e) {
            returnError(new ImageCaptureException(e));
        } finally {
            image.close();
        }
    }

    /**
     * Ends the scanner with RESULT_CANCELED and the error's code and message.
     */
    public void returnError(BaseException e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
        Intent intent = new Intent();
        // The numeric code travels as text, e.g. a code of 1001 as "1001".
        intent.putExtra(EIDBaseActivity.ERROR_CODE, Integer.toString(e.getCode()));
        // Messages not meant for the user are replaced by the exception's default message.
        intent.putExtra(EIDBaseActivity.ERROR_MESSAGE, e.isEligibleToShowToUser() ? e.getMessage() : e.getDefaultMessage());
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }
}
