/*
 * Bottom sheet with two ways to get a card image. The camera button only tells the listener that a
 * scan is wanted. The gallery button opens the system content picker for any image type, decodes
 * the picked image to a Bitmap and passes it to the listener. The owner sets the listener as a
 * public field; if none is set, both outcomes are dropped.
 */
package com.ixnolin.faceet.eid.app.custom_views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ixnolin.faceet.eid.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bottom sheet that offers the card camera or the gallery for one side of the card.
 */
public class ImageSelectorBottomSheet extends BottomSheetDialogFragment {
    public ImageSelectorListener listener;
    public ActivityResultLauncher<String> galleryLauncher;

    public ImageSelectorBottomSheet() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens in onCreate because the Activity Result API must be registered
        // before the fragment starts. The launcher itself is launched only later, from the gallery
        // button.
        galleryLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), this::onImagePicked);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_image_selector, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.camera_button).setOnClickListener(v -> {
            if (listener != null) listener.onScannerRequested();
        });
        view.findViewById(R.id.gallery_button).setOnClickListener(v -> galleryLauncher.launch("image/*"));
    }

    public void onImagePicked(@Nullable Uri uri) {
        // A null Uri means the picker closed without a choice; returning here leaves the sheet
        // open.
        if (uri == null) return;
        Bitmap bitmap = null;
        // try-with-resources closes the stream. An IOException or a failed decode leaves bitmap
        // null, so the listener is not called, but the sheet is still dismissed.
        try (InputStream stream = requireContext().getContentResolver().openInputStream(uri)) {
            if (stream != null) bitmap = BitmapFactory.decodeStream(stream);
        } catch (IOException ignored) {
        }
        if (bitmap != null && listener != null) listener.onImageSelected(bitmap);
        dismiss();
    }
}
