package com.ixnolin.faceet.core.app.custom_views;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.RenderMode;
import com.lorrilin.liveness.DeviceTypeParser;
import com.lorrilin.liveness.FaceBounds;
import com.lorrilin.liveness.Frame;
import com.lorrilin.liveness.LivenessInitializer;
import com.lorrilin.liveness.UserVisibleException;
import com.ixnolin.faceet.core.R;
import com.ixnolin.faceet.core.utils.ImageUtils;

import java.util.Objects;

/**
 * Stacks the camera preview, Lottie animation, face overlay and progress bar. It maps the overlay
 * oval into frame coordinates and forwards each frame with its face bounds.
 */
public final class CameraOvalView extends FrameLayout implements PreviewListener, OvalSizeListener {
    public final FaceOverlayView faceOverlayView;
    public final LottieAnimationView lottieAnimationView;
    public final CameraPreview cameraPreview;
    public final IndeterminateOvalProgressBar indeterminateProgressBar;
    public final int openOvalAnimationDuration;
    public final int cameraFadeAnimationDuration;
    public CameraOvalCallback cameraOvalListener;
    public RectF ovalRect;

    /**
     * The overlay goes back to a software layer while the camera is off; fadeInPreview switches it
     * to hardware. The provider stays null until the preview has set it.
     */
    public final void releaseCamera() {
        faceOverlayView.setLayerType(LAYER_TYPE_SOFTWARE, null);
        cameraPreview.setVisibility(GONE);
        ProcessCameraProvider cameraProvider = cameraPreview.cameraProvider;
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
    }

    public CameraOvalView(Context context) {
        this(context, null);
    }

    public CameraOvalView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraOvalView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CameraOvalView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        LivenessInitializer.init(LivenessInitializer.prepare(getContext()));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.camera_oval_view, this, true);
        openOvalAnimationDuration = getResources().getInteger(R.integer.open_oval_animation_duration);
        cameraFadeAnimationDuration = getResources().getInteger(R.integer.camera_fade_animation_duration);

        // Children are taken by index, so camera_oval_view must keep the order preview, Lottie,
        // overlay, progress bar.
        cameraPreview = (CameraPreview) getChildAt(0);
        lottieAnimationView = (LottieAnimationView) getChildAt(1);
        faceOverlayView = (FaceOverlayView) getChildAt(2);
        indeterminateProgressBar = (IndeterminateOvalProgressBar) getChildAt(3);

        cameraPreview.setPreviewListener(this);
        faceOverlayView.setOnOvalSizeChangedListener(this);
        lottieAnimationView.addAnimatorListener(new CameraOvalRepeatListener(this));
    }

    public final void fadeInPreview() {
        faceOverlayView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        cameraPreview.setAlpha(0f);
        cameraPreview.setVisibility(View.VISIBLE);
        ValueAnimator cameraFadeIn = ValueAnimator.ofFloat(0, 1f);
        cameraFadeIn.setDuration(cameraFadeAnimationDuration);
        cameraFadeIn.addUpdateListener(
                animation -> cameraPreview.setAlpha((float) animation.getAnimatedValue()));
        cameraFadeIn.addListener(new CameraOvalEndListener(this));
        cameraFadeIn.start();
        // The preview is already visible at alpha 0 and fading in when the camera starts.
        cameraPreview.initCamera();
    }

    public final void playLottieAnimation() {
        // On API 25 and below, Lottie is switched to software rendering.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            lottieAnimationView.setRenderMode(RenderMode.SOFTWARE);
        }
        lottieAnimationView.setVisibility(VISIBLE);
        lottieAnimationView.playAnimation();
    }

    public void setCameraOvalListener(CameraOvalCallback cameraOvalListener) {
        this.cameraOvalListener = cameraOvalListener;
    }

    public final void startOvalAnimation() {
        // The animation only runs from the initial ratio, so calls during or after opening are
        // ignored.
        if (faceOverlayView.currentRatio != faceOverlayView.initRatio) return;
        // The property names must match the currentRatio and currentDiameterRatio setters on
        // FaceOverlayView, because ObjectAnimator finds them by name.
        PropertyValuesHolder scale = PropertyValuesHolder.ofFloat("currentRatio", faceOverlayView.getInitRatio(), 0.97f);
        PropertyValuesHolder diameter = PropertyValuesHolder.ofFloat("currentDiameterRatio", faceOverlayView.getInitDiameterRatio(), 1.84f);
        ObjectAnimator ratioAnim = ObjectAnimator.ofPropertyValuesHolder(faceOverlayView, scale, diameter);
        ratioAnim.setInterpolator(new DecelerateInterpolator(1.5f));
        ratioAnim.setDuration(openOvalAnimationDuration);
        ratioAnim.addListener(new CameraOvalOpenEndListener(this));
        ratioAnim.start();
    }

    @Override
    public final void onPreviewFrame(Bitmap bitmap, int degrees) {
        // Frames that arrive before the overlay has reported its oval are dropped.
        if (ovalRect == null) {
            return;
        }

        int height, width;
        // At 90 or 270 degrees the bitmap sides are swapped to give the upright width and height.
        if (degrees == 90 || degrees == 270) {
            width = bitmap.getHeight();
            height = bitmap.getWidth();
            // For device type 1, a landscape upright frame is cropped to a centered square. For
            // example, a 720x1280 bitmap at 90 degrees keeps rows 280 to 1000, giving 720x720.
            if (DeviceTypeParser.parseDeviceType("smartphone".toUpperCase()) == 1 && width > height) {
                // Crop a centered square along the bitmap's height
                float centerY = bitmap.getHeight() / 2f;
                float halfSide = height / 2f;
                RectF rect = new RectF(0, centerY - halfSide, bitmap.getWidth(), centerY + halfSide);
                bitmap = ImageUtils.cropBitmap(bitmap, rect);
                width = height;
            }
        } else {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            // For example, a 1280x720 bitmap at 0 degrees keeps columns 280 to 1000, giving
            // 720x720.
            if (DeviceTypeParser.parseDeviceType("smartphone".toUpperCase()) == 1 && width > height) {
                // Crop a centered square along the bitmap's width
                float centerX = bitmap.getWidth() / 2f;
                float halfSide = height / 2f;
                RectF rect = new RectF(centerX - halfSide, 0, centerX + halfSide, bitmap.getHeight());
                bitmap = ImageUtils.cropBitmap(bitmap, rect);
                width = height;
            }
        }

        Size frameSize = new Size(width, height);
        RectF oval = ovalRect;
        Size viewSize = faceOverlayView.getViewSize();

        Objects.requireNonNull(viewSize);
        // The oval is scaled from view pixels to frame pixels. For example, left 100 in a
        // 1080-wide view becomes about 66.7 in a 720-wide frame.
        float bottom = oval.bottom * frameSize.getHeight() / viewSize.getHeight();
        float left = oval.left * frameSize.getWidth() / viewSize.getWidth();
        float right = oval.right * frameSize.getWidth() / viewSize.getWidth();
        float top = oval.top * frameSize.getHeight() / viewSize.getHeight();

        RectF rect = new RectF(left, top, right, bottom);
        boolean isMainFace;
        // The face counts as the main face only while the oval is still at its initial ratio.
        if (faceOverlayView.currentRatio != faceOverlayView.initRatio) {
            isMainFace = false;
        } else {
            isMainFace = true;
        }
        FaceBounds faceBound = new FaceBounds(rect, isMainFace);
        Frame frame = new Frame(bitmap, degrees);
        // setCameraOvalListener must be called before the first frame arrives.
        cameraOvalListener.onFrame(frame, faceBound);
    }

    @Override
    public void onOvalSizeChanged(RectF ovalRect) {
        this.ovalRect = ovalRect;
    }

    @Override
    public void reportError(UserVisibleException exception) {
        if (cameraOvalListener != null) {
            cameraOvalListener.onError(exception);
        }
    }

    @Override
    public void setInitRatio(float ratio) {
        faceOverlayView.setInitRatio(ratio);
    }

    @Override
    public float getInitRatio() {
        return faceOverlayView.getInitRatio();
    }

}
