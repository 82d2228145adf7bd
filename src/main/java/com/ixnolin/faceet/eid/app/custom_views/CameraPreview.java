/*
 * Hosts a CameraX PreviewView and binds a preview plus a still-capture use case to the enclosing
 * activity's lifecycle. The constructor reads the lens and aspect ratio from XML attributes and
 * inflates the layout whose first child becomes the preview surface. startCamera must be called
 * afterwards. It finds the AppCompatActivity behind the view's context, waits for the camera
 * provider on the main thread and binds the use cases, which leaves imageCapture ready for
 * callers. Failures along the way are reported through notifyError instead of being thrown.
 */
package com.ixnolin.faceet.eid.app.custom_views;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ExperimentalLensFacing;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.telvotec.enrollment.CameraException;
import com.google.common.util.concurrent.ListenableFuture;
import com.ixnolin.faceet.eid.R;
import com.ixnolin.faceet.eid.app.activities.ScannerActivity;
import com.ixnolin.faceet.eid.business.exceptions.BaseException;
import com.ixnolin.faceet.eid.business.models.DeviceType;

/**
 * Custom View to show Camera Preview
 */
public final class CameraPreview extends FrameLayout {

    public ProcessCameraProvider cameraProvider;
    /**
     * Static, so the rotation captured by the most recently started preview is shared by every
     * instance; it keeps its last value, initially 0, when the view has no display.
     */
    public static int displayRotation;
    public final PreviewView previewView;
    public final int lensFacing;
    /**
     * Null until startCamera finds a matching camera and builds the capture use case.
     */
    public ImageCapture imageCapture;
    public final AspectRatioStrategy aspectRatioStrategy;
    public AppCompatActivity activity;
    public PreviewListener previewListener;
    public final PreviewBroadcastListener broadcastListener = new PreviewBroadcastListener(this);

    public CameraPreview(Context context) {
        this(context, null);
    }

    public CameraPreview(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraPreview(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    @OptIn(markerClass = ExperimentalLensFacing.class)
    public CameraPreview(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray themedAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CameraPreview, defStyleAttr, defStyleRes);

        try {
            // A missing attribute yields 0, which is the value of LENS_FACING_FRONT, so the front
            // camera is the default; any value other than the back or front constants selects an
            // external camera, which is why the constructor opts into ExperimentalLensFacing.
            if (themedAttributes.getInteger(R.styleable.CameraPreview_camera, 0) == CameraSelector.LENS_FACING_BACK)
                lensFacing = CameraSelector.LENS_FACING_BACK;
            else if (themedAttributes.getInteger(R.styleable.CameraPreview_camera, 0) == CameraSelector.LENS_FACING_FRONT)
                lensFacing = CameraSelector.LENS_FACING_FRONT;
            else
                lensFacing = CameraSelector.LENS_FACING_EXTERNAL;

            // The default of 1 picks 16:9 and any other value picks 4:3; both fall back to
            // automatic selection when that ratio is unavailable.
            aspectRatioStrategy = themedAttributes.getInteger(com.ixnolin.faceet.core.R.styleable.CameraPreview_aspect_ratio, 1) == 1 ? AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY : AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY;

        } finally {
            // Recycled in finally so the styled attributes are returned even if reading one of
            // them throws.
            themedAttributes.recycle();
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.camera_preview, this, true);
        // Relies on the inflated layout's root being a PreviewView, attached as this layout's
        // first child.
        previewView = (PreviewView) this.getChildAt(0);
    }

    public void setPreviewListener(PreviewListener previewListener) {
        this.previewListener = previewListener;
    }

    /**
     * Actually starts the camera preview.
     */
    public final void startCamera() {
        try {
            Context context = this.getContext();
            Activity foundActivity = null;
            // A view's context may wrap the activity, so the ContextWrapper chain is unwrapped
            // until the first Activity is reached.
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    foundActivity = (Activity) context;
                    break;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            // A non-AppCompat activity makes this cast throw ClassCastException, handled by the
            // outer catch; a null result passes the cast and is handled just below.
            this.activity = (AppCompatActivity) foundActivity;

            if (this.activity == null) {
                notifyError(new CameraException("Activity could not be null."));
                return;
            }

            final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this.activity);
            // The listener runs on the main executor, so view access and lifecycle binding happen
            // on the UI thread.
            cameraProviderFuture.addListener(() -> {
                try {
                    if (this.getDisplay() != null) {
                        displayRotation = this.getDisplay().getRotation();
                    }

                    this.cameraProvider = cameraProviderFuture.get();
                    ResolutionSelector resolutionSelector = new ResolutionSelector.Builder()
                            .setAspectRatioStrategy(aspectRatioStrategy)
                            .build();

                    Preview preview = new Preview.Builder()
                            .setResolutionSelector(resolutionSelector)
                            .build();

                    CameraSelector cameraSelector = new CameraSelector.Builder()
                            .requireLensFacing(lensFacing)
                            .build();

                    // An unavailable lens is reported as an error here instead of failing later at
                    // bind time.
                    if (cameraProvider.hasCamera(cameraSelector)) {
                        imageCapture = new ImageCapture.Builder()
                                .setResolutionSelector(resolutionSelector)
                                .setTargetRotation(displayRotation)
                                .build();
                        // The preview is mirrored horizontally only when the device type resolved
                        // from this fixed name is CASHLESS; compatible mode renders through a
                        // TextureView, which honours view transforms such as the negative X scale.
                        if (DeviceType.valueOf("smartphone".toUpperCase()) == DeviceType.CASHLESS) {
                            previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
                            previewView.setScaleX(-1.0f);
                        }
                        preview.setSurfaceProvider(previewView.getSurfaceProvider());

                        // Unbinding first releases use cases bound earlier, so calling startCamera
                        // again does not bind the same camera twice.
                        cameraProvider.unbindAll();
                        cameraProvider.bindToLifecycle(this.activity, cameraSelector, preview, imageCapture);
                    } else
                        notifyError(new CameraException("Device has not selectable camera"));
                } catch (Exception e) {
                    // Covers failures from the provider future, the camera check and binding
                    // alike.
                    notifyError(new CameraException("Failed to start camera preview", e));
                }
            }, ContextCompat.getMainExecutor(this.activity));
        } catch (ClassCastException e) {
            notifyError(new CameraException("Activity must be type of AppCompatActivity"));
        }
    }

    /**
     * Errors are dropped when no listener is set; a listener that is set must be a
     * ScannerActivity, because it is cast to one to deliver the error.
     */
    public final void notifyError(BaseException exception) {
        if (this.previewListener != null)
            ((ScannerActivity) this.previewListener).returnError(exception);
    }
}
