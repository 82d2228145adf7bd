/*
 * Hosts a CameraX PreviewView and, once initCamera is called, binds a preview use case and an
 * image-analysis use case to the lifecycle of the hosting AppCompatActivity. The lens and the
 * aspect ratio are fixed from XML attributes at construction. initCamera waits for the
 * ProcessCameraProvider future and then runs bindUseCases on the main thread. Analysed frames are
 * turned into bitmaps and passed to previewListener together with their rotation in degrees. Setup
 * failures reach the same listener as UserVisibleException values, and every listener call is
 * skipped while no listener is set.
 */
package com.ixnolin.faceet.core.app.custom_views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ExperimentalLensFacing;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.lorrilin.liveness.ActivityUtils;
import com.lorrilin.liveness.DeviceTypeParser;
import com.lorrilin.liveness.UserVisibleException;
import com.google.common.util.concurrent.ListenableFuture;
import com.ixnolin.faceet.core.R;
import com.ixnolin.faceet.core.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public final class CameraPreview extends FrameLayout{
    /**
     * First child of the inflated camera_preview layout; the cast in the constructor fails if that
     * first view is not a PreviewView. It receives the preview surface and may be mirrored in
     * bindUseCases.
     */
    public final PreviewView previewView;
    /**
     * A CameraSelector lens constant chosen once from the camera attribute; bindUseCases uses it
     * both to select the camera and to decide whether to mirror the preview.
     */
    public final int lensFacing;
    public final AspectRatioStrategy aspectRatioStrategy;
    /**
     * May be null. Frame callbacks arrive on an AsyncTask pool thread, while error reports come on
     * the thread that called initCamera or, when bindUseCases runs from initCamera's listener, on
     * the main thread.
     */
    public PreviewListener previewListener;

    public CameraPreview(@NonNull Context context) {
        this(context, null);
    }

    public CameraPreview(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraPreview(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * The camera attribute maps 1 to the back lens, 0 or an absent attribute to the front lens,
     * and any other value to an external lens. The aspect_ratio attribute maps 1 or absent to 16:9
     * and anything else to 4:3, each with automatic fallback when the camera lacks that ratio.
     */
    @OptIn(markerClass = ExperimentalLensFacing.class)
    public CameraPreview(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        ActivityUtils.checkActivity(ActivityUtils.findActivity(getContext()));
        final TypedArray typedArray = context
                .getTheme()
                .obtainStyledAttributes(attrs, R.styleable.CameraPreview, defStyleAttr, defStyleRes);
        try {
            if (typedArray.getInteger(R.styleable.CameraPreview_camera, 0) == 1) {
                lensFacing = CameraSelector.LENS_FACING_BACK;
            } else if (typedArray.getInteger(R.styleable.CameraPreview_camera, 0) == 0) {
                lensFacing = CameraSelector.LENS_FACING_FRONT;
            } else {
                lensFacing = CameraSelector.LENS_FACING_EXTERNAL;
            }
            aspectRatioStrategy = typedArray.getInteger(R.styleable.CameraPreview_aspect_ratio, 1) == 1? AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY : AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY;
        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            typedArray.recycle();
        }

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this FrameLayout and
        // getChildAt(0) below can find them.
        inflater.inflate(R.layout.camera_preview, this, true);
        previewView = (PreviewView) getChildAt(0);
    }

    public final void initCamera() {
        try {
            // The cast throws ClassCastException for any activity that is not an
            // AppCompatActivity, which the catch below handles; a null result needs its own check
            // because casting null succeeds.
            final AppCompatActivity appCompatActivity = (AppCompatActivity) ActivityUtils.findActivity(getContext());
            if (appCompatActivity == null) {
                if (previewListener != null) {
                    previewListener.reportError(new UserVisibleException("Activity could not be null.", null, 0));
                }
                return;
            }
            final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(appCompatActivity);
            // bindUseCases runs only after the provider future has completed, so its get() call
            // returns without blocking the main thread.
            cameraProviderFuture.addListener(() -> bindUseCases(cameraProviderFuture, appCompatActivity), ContextCompat.getMainExecutor(appCompatActivity));
        } catch (ClassCastException e) {
            if (previewListener != null) {
                previewListener.reportError(new UserVisibleException("Activity must be type of AppCompatActivity", e, 0));
            }
        }
    }

    public final void bindUseCases(ListenableFuture<ProcessCameraProvider> cameraProviderFuture, AppCompatActivity appCompatActivity) {
        try {
            // Any failure from here on, including an exception carried by the future, falls to the
            // general catch and is reported with code 1.
            cameraProvider = cameraProviderFuture.get();
            ResolutionSelector.Builder builder = new ResolutionSelector.Builder()
                    .setAspectRatioStrategy(aspectRatioStrategy);
            // The resolution filter below is applied only when DeviceTypeParser.parseDeviceType
            // returns 1 for this string.
            if (DeviceTypeParser.parseDeviceType("smartphone".toUpperCase()) == 1) {
                builder.setResolutionFilter((sizeList, rotation) -> {
                    List<Size> filteredList = new ArrayList<>();
                    for (Size size: sizeList) {
                        // skip sizes whose shorter side squared is not above 0.3 megapixels
                        if (Math.min(size.getHeight(), size.getWidth()) * Math.min(size.getHeight(), size.getWidth()) / 1E6 <= 0.3f) {
                            continue;
                        }
                        filteredList.add(size);
                    }
                    return filteredList;
                });
            }
            // The same selector is reused for the analysis use case, so preview and analysis
            // follow the same aspect ratio and size rules.
            ResolutionSelector resolutionSelector = builder.build();
            Preview preview = new Preview.Builder()
                    .setResolutionSelector(resolutionSelector)
                    .build();

            CameraSelector cameraSelector = new CameraSelector.Builder()
                    .requireLensFacing(lensFacing)
                    .build();

            // If no camera matches the requested lens, nothing is bound and the listener receives
            // code 1.
            if (cameraProvider.hasCamera(cameraSelector)) {
                // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is still busy, so a
                // slow listener lowers the frame rate instead of building a queue.
                ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .setResolutionSelector(resolutionSelector)
                        .build();

                // The analyzer runs on the shared AsyncTask pool, so onPreviewFrame is called off
                // the main thread.
                imageAnalysis.setAnalyzer(AsyncTask.THREAD_POOL_EXECUTOR, image -> {
                    final android.media.Image mediaImage = image.getImage();
                    if (mediaImage != null) {
                        @SuppressLint("UnsafeOptInUsageError")
                        Bitmap bitmap = ImageUtils.imageToBitmap(mediaImage);
                        final int rotation =  image.getImageInfo().getRotationDegrees();
                        // The proxy is closed as soon as the bitmap and rotation have been read.
                        // CameraX delivers no new frame until it is closed, so closing it before
                        // the callback lets the next frame be produced while the listener works on
                        // this bitmap.
                        image.close();
                        if (previewListener != null) {
                            previewListener.onPreviewFrame(bitmap, rotation);
                        }
                    } else {
                        // A proxy without a media image must still be closed, or the analysis
                        // stream would stall.
                        image.close();
                    }
                });
                // For any lens other than the back lens, and only when the parser returns 1, the
                // preview is flipped horizontally through a negative X scale. COMPATIBLE mode
                // renders through a TextureView, which honours view transforms such as this scale.
                // Only the on-screen preview is mirrored; the bitmaps sent to the listener are
                // not.
                if (DeviceTypeParser.parseDeviceType("smartphone".toUpperCase()) == 1 && lensFacing != CameraSelector.LENS_FACING_BACK) {
                    previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
                    previewView.setScaleX(-1f);
                }
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                // Clearing earlier bindings lets initCamera be called again without stale use
                // cases staying bound. The camera then opens and closes with the activity's
                // lifecycle.
                cameraProvider.unbindAll();
                cameraProvider.bindToLifecycle(appCompatActivity, cameraSelector, preview, imageAnalysis);
            } else {
                if (previewListener != null) {
                    previewListener.reportError(new UserVisibleException("Device has not selectable camera", null, 1));
                }
            }
        } catch (Exception e) {
            if (previewListener != null) {
                previewListener.reportError(new UserVisibleException("Failed to start camera preview", e, 1));
            }
        }
    }

    /**
     * Null until bindUseCases has obtained the provider.
     */
    public ProcessCameraProvider cameraProvider;
    /**
     * Sets the listener that receives preview frames and camera errors.
     */
    public void setPreviewListener(PreviewListener previewListener) {
        this.previewListener = previewListener;
    }
}
