/*
 * Does for the card's rear side what the front listener does for the front. A scanner request
 * closes the sheet and opens the scanner activity with the stored bundle. A picked bitmap goes
 * into the scanner repository's rearImage.
 */
package com.ixnolin.faceet.eid.app.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.navigation.Navigation;

import com.ixnolin.faceet.eid.R;
import com.ixnolin.faceet.eid.app.custom_views.ImageSelectorBottomSheet;
import com.ixnolin.faceet.eid.app.custom_views.ImageSelectorListener;

public final class ScannerResultRearImageListener implements ImageSelectorListener {

    public final ScannerResultFragment fragment;
    public final ImageSelectorBottomSheet sheet;
    public final Bundle bundle;

    public ScannerResultRearImageListener(ScannerResultFragment fragment, ImageSelectorBottomSheet sheet, Bundle bundle) {
        this.fragment = fragment;
        this.sheet = sheet;
        this.bundle = bundle;
    }

    @Override
    public void onScannerRequested() {
        // Closing the sheet before navigating keeps it from staying over the scanner screen.
        sheet.dismiss();
        Navigation.findNavController(fragment.requireActivity(), R.id.fragment_container)
                .navigate(R.id.action_scannerResultFragment_to_scannerActivity, bundle);
    }

    @Override
    public void onImageSelected(Bitmap bitmap) {
        // Posting rather than setting lets this run off the main thread; when posts come in quick
        // succession, only the latest bitmap is delivered.
        fragment.scannerViewModel.repository.rearImage.postValue(bitmap);
    }
}
