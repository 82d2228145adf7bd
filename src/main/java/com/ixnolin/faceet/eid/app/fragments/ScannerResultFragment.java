/*
 * Lets the user supply front and rear images of a card, shows them, and sends both for scanning.
 * The images are LiveData in the repository of the activity-scoped AuthViewModel. Picking an image
 * goes either through navigation to a scanner activity or through an image selector bottom sheet,
 * each given the matching FRONT or REAR bundle; clearing an image posts null. Each image change
 * refreshes its card and enables submit only while both cards hold an image. Submitting encodes
 * both bitmaps and sends them through the card repository's API to a ScanResultCallback, and the
 * repository's scanState then locks or unlocks the screen.
 */
package com.ixnolin.faceet.eid.app.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.telvotec.enrollment.ApiRepository;
import com.telvotec.enrollment.AuthViewModel;
import com.telvotec.enrollment.JpegImageUtils;
import com.telvotec.enrollment.MelliCardRepository;
import com.telvotec.enrollment.ResultState;
import com.telvotec.enrollment.ScanResultCallback;
import com.ixnolin.faceet.eid.R;
import com.ixnolin.faceet.eid.app.custom_views.ImageSelectorBottomSheet;
import com.ixnolin.faceet.eid.app.custom_views.ProgressButtonView;
import com.ixnolin.faceet.eid.app.custom_views.ScannerCardView;
import com.ixnolin.faceet.eid.business.models.DeviceType;
import com.ixnolin.faceet.eid.business.models.network.ScanMelliCardRequestDto;

import io.reactivex.android.schedulers.AndroidSchedulers;

public final class ScannerResultFragment extends Fragment {
    public ScannerCardView frontCard;
    public ScannerCardView rearCard;
    public ProgressButtonView submitButton;
    public AuthViewModel scannerViewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With this fragment as owner, the back callback is active only while the fragment is
        // started and is removed when it is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new ScannerResultBackCallback(this));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scanner_result, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        // Observers are attached after binding because they write to the card views and the submit
        // button.
        observeViewModel();
    }

    public void onSubmitClick(View view) {
        ApiRepository repository = scannerViewModel.repository;
        MelliCardRepository melliCardRepository = MelliCardRepository.getInstance();
        // Submit is enabled only when both cards are non-empty, so both bitmaps are expected here;
        // each is encoded to Base64 with a quality argument of 90.
        Bitmap frontImage = repository.frontImage.getValue();
        Bitmap rearImage = repository.rearImage.getValue();
        ScanMelliCardRequestDto request = new ScanMelliCardRequestDto(
                JpegImageUtils.toBase64(frontImage, 90), JpegImageUtils.toBase64(rearImage, 90));
        // Results are delivered on the main thread, so ScanResultCallback runs there.
        melliCardRepository.api.scanMelliCard(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ScanResultCallback(repository));
    }

    public void bindViews(@NonNull View view) {
        frontCard = view.findViewById(R.id.front_scanner_card_view);
        rearCard = view.findViewById(R.id.rear_scanner_card_view);
        submitButton = view.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(this::onSubmitClick);

        // Each card has its own bundle, FRONT or REAR under ARG_TYPE, which is passed to the
        // scanner activity or to the picker listener so the side being captured is known.
        Bundle frontStartBundle = new Bundle();
        frontStartBundle.putString("ARG_TYPE", "FRONT");
        frontCard.setOnClickListener(v -> openFrontImagePicker(frontStartBundle, v));
        frontCard.setOnClearButtonClickListener(this::clearFrontImage);


        Bundle rearStartBundle = new Bundle();
        rearStartBundle.putString("ARG_TYPE", "REAR");
        rearCard.setOnClickListener(v -> openRearImagePicker(rearStartBundle, v));
        rearCard.setOnClearButtonClickListener(this::clearRearImage);

    }

    public void observeViewModel() {
        scannerViewModel = new ViewModelProvider(requireActivity()).get(AuthViewModel.class);
        scannerViewModel.repository.rearImage.observe(getViewLifecycleOwner(), this::onRearImageChanged);
        scannerViewModel.repository.frontImage.observe(getViewLifecycleOwner(), this::onFrontImageChanged);
        scannerViewModel.repository.scanState.observe(getViewLifecycleOwner(), this::onScanStateChanged);
    }

    public void openFrontImagePicker(Bundle frontStartBundle, View view) {
        // The upper-cased name resolves to SMARTPHONE, not CASHLESS, so the bottom sheet branch
        // runs.
        DeviceType deviceType = DeviceType.valueOf("smartphone".toUpperCase());
        if (deviceType == DeviceType.CASHLESS) {
            Navigation.findNavController(requireActivity(), R.id.fragment_container)
                    .navigate(R.id.action_scannerResultFragment_to_scannerActivity, frontStartBundle);
        } else {
            ImageSelectorBottomSheet sheet = new ImageSelectorBottomSheet();
            sheet.listener = new ScannerResultFrontImageListener(this, sheet, frontStartBundle);
            // The front and rear sheets use different tags in the parent fragment manager.
            sheet.show(getParentFragmentManager(), "frontBottomSheet");
        }
    }

    public void openRearImagePicker(Bundle rearStartBundle, View view) {
        DeviceType deviceType = DeviceType.valueOf("smartphone".toUpperCase());
        if (deviceType == DeviceType.CASHLESS) {
            Navigation.findNavController(requireActivity(), R.id.fragment_container)
                    .navigate(R.id.action_scannerResultFragment_to_scannerActivity, rearStartBundle);
        } else {
            ImageSelectorBottomSheet sheet = new ImageSelectorBottomSheet();
            sheet.listener = new ScannerResultRearImageListener(this, sheet, rearStartBundle);
            sheet.show(getParentFragmentManager(), "rearBottomSheet");
        }
    }

    public void clearFrontImage(View view) {
        // postValue delivers the null on the main thread later; it then reaches
        // onFrontImageChanged, which re-evaluates the submit button.
        scannerViewModel.repository.frontImage.postValue(null);
    }

    public void clearRearImage(View view) {
        scannerViewModel.repository.rearImage.postValue(null);
    }

    public void onRearImageChanged(Bitmap bitmap) {
        rearCard.setImage(bitmap);
        // Both flags are read after this card's image is set, so the button reflects the new
        // state; for example, a set front and a cleared rear leave it disabled.
        submitButton.setEnabled(!frontCard.empty && !rearCard.empty);
    }

    public void onFrontImageChanged(Bitmap bitmap) {
        frontCard.setImage(bitmap);
        submitButton.setEnabled(!frontCard.empty && !rearCard.empty);
    }

    public void onScanStateChanged(ResultState state) {
        // A null state leaves the screen unchanged.
        if (state == null) {
            return;
        }
        // 2: request in progress
        if (state.code == 2) {
            // While a scan is running, the cards ignore clicks so neither image can be replaced
            // mid-request. Observation then moves to a ScannerResultStateObserver, and this method
            // receives no further states.
            submitButton.setInProgress(true);
            frontCard.setClickable(false);
            rearCard.setClickable(false);
            scannerViewModel.repository.scanState.removeObservers(getViewLifecycleOwner());
            scannerViewModel.repository.scanState.observe(getViewLifecycleOwner(), new ScannerResultStateObserver(this));
        } else {
            // Any other state restores the button and re-enables both cards.
            submitButton.setInProgress(false);
            frontCard.setClickable(true);
            rearCard.setClickable(true);
        }
    }
}
