/*
 * Runs the face recognition step. A button click builds a Configuration from two sources: the
 * PersonName that MelliCardInformationFragment posted into the shared RegistrationViewModel, and
 * the host activity's license, commission token and service type. It then starts
 * AuthenticationActivity through an activity-result launcher. The result comes back to
 * onActivityResult, which either passes a reference token onward or turns the returned error code
 * into a toast or into an exception for the host's handleError. The launcher is registered in
 * onCreate, before any click can use it.
 */
package com.ixnolin.faceet.eid.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.telvotec.enrollment.CameraPreviewException;
import com.telvotec.enrollment.CommissionTokenException;
import com.telvotec.enrollment.CommissionTokenExpiredException;
import com.telvotec.enrollment.DuplicateStepException;
import com.telvotec.enrollment.PersonName;
import com.telvotec.enrollment.RegistrationViewModel;
import com.telvotec.enrollment.UserInfoProvider;
import com.ixnolin.faceet.app.activities.AuthenticationActivity;
import com.ixnolin.faceet.core.app.activities.FaceetBaseActivity;
import com.ixnolin.faceet.core.business.models.Configuration;
import com.ixnolin.faceet.core.utils.RequestIdGenerator;
import com.ixnolin.faceet.eid.R;
import com.ixnolin.faceet.eid.app.activities.EIDAuthenticateActivity;
import com.ixnolin.faceet.eid.app.activities.EIDBaseActivity;
import com.ixnolin.faceet.eid.app.custom_views.ProgressButtonView;
import com.ixnolin.faceet.eid.business.exceptions.DeviceRootedException;

import java.util.Objects;

public final class FaceRecognitionFragment extends Fragment implements ActivityResultCallback<ActivityResult> {
    public RegistrationViewModel viewModel;
    public ActivityResultLauncher<Intent> launcher;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_face_recognition, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to the activity rather than to this fragment, so the PersonName posted by the
        // earlier information screen is visible here.
        viewModel = new ViewModelProvider(requireActivity()).get(RegistrationViewModel.class);
        initViews(view);
    }

    public void initViews(View view) {
        ProgressButtonView faceRecognitionButton = view.findViewById(R.id.face_recognition_button);
        faceRecognitionButton.setOnClickListener(this::onFaceRecognitionClick);
    }

    public void onFaceRecognitionClick(final View v) {
        // Seeds RequestIdGenerator with the user's uuid and timestamp before each authentication
        // launch.
        RequestIdGenerator.init(UserInfoProvider.getInstance().uuid, UserInfoProvider.getInstance().timestamp);
        // Requires personNameResult to already hold a ResultState whose data is a PersonName; with
        // no value, requireNonNull throws NullPointerException.
        String nationalCode = ((PersonName) Objects.requireNonNull(viewModel.repository.personNameResult.getValue()).data).getMelliCode();
        String serialNumber = ((PersonName) viewModel.repository.personNameResult.getValue().data).serial;
        // A missing serial becomes an empty string, so Configuration never receives null for it.
        if (serialNumber == null)
            serialNumber = "";
        Intent intent = new Intent(requireActivity(), AuthenticationActivity.class);
        intent.putExtra(FaceetBaseActivity.CONFIGURATION, new Configuration(
                nationalCode,
                serialNumber,
                ((EIDBaseActivity) requireActivity()).license,
                ((EIDBaseActivity) requireActivity()).commissionToken,
                ((EIDBaseActivity) requireActivity()).serviceType));
        // The outcome arrives asynchronously in onActivityResult below.
        launcher.launch(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate because result launchers must be registered before the fragment
        // reaches STARTED; registering later throws IllegalStateException.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this);
    }

    @Override
    public void onActivityResult(final ActivityResult result) {
        // A result with no data Intent ends in the generic unknown-error toast, whatever its
        // result code.
        if (result.getData() != null) {
            // A result that carries data but has a code other than RESULT_OK or RESULT_CANCELED
            // falls through both branches and does nothing.
            if (result.getResultCode() == Activity.RESULT_OK) {
                boolean isAuthenticated = result.getData().getBooleanExtra(AuthenticationActivity.IS_AUTHENTICATED, false);
                String referenceToken = result.getData().getStringExtra(AuthenticationActivity.AUTHENTICATION_REFERENCE_TOKEN);
                // IS_AUTHENTICATED defaults to false, so a missing extra is treated as a failed
                // match.
                if (isAuthenticated) {
                    Bundle bundle = new Bundle();
                    bundle.putString("ARG_AUTHENTICATION_REFERENCE_TOKEN", referenceToken);
                    // navigateToAction receives the reference token under
                    // ARG_AUTHENTICATION_REFERENCE_TOKEN. When it returns false, the flow ends by
                    // passing true and the token to finishAuthentication, which needs the host to
                    // be an EIDAuthenticateActivity.
                    if (!((EIDBaseActivity) requireActivity()).navigateToAction(bundle)) {
                        ((EIDAuthenticateActivity) requireActivity()).finishAuthentication(true, referenceToken);
                    }
                } else {
                    Toast.makeText(requireContext(), R.string.not_authenticated, Toast.LENGTH_SHORT).show();
                }
            } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
                String errorCode = result.getData().getStringExtra(AuthenticationActivity.ERROR_CODE);
                String errorMessage = result.getData().getStringExtra(AuthenticationActivity.ERROR_MESSAGE);
                // Logs the returned error message, writing the literal text null when it is
                // absent.
                Log.e("[SDK-eID - FaceRecognitionFragment]", errorMessage == null ? "null" : errorMessage);
                // Codes 0, 1, 12, 16, 17 and 18 become exceptions handed to the host's
                // handleError. Codes 4, 6, 7, 13 and 15 only show a toast and leave this screen in
                // place. Any other code shows the unknown-error toast.
                switch (errorCode) {
                    case "17":
                        ((EIDBaseActivity) requireActivity()).handleError(new DuplicateStepException());
                        break;
                    case "6":
                        Toast.makeText(requireContext(), R.string.http_exception_general, Toast.LENGTH_SHORT).show();
                        break;
                    case "4":
                        Toast.makeText(requireContext(), R.string.camera_permission_needed, Toast.LENGTH_SHORT).show();
                        break;
                    case "15":
                        Toast.makeText(requireContext(), R.string.civil_registration_out_of_service_error, Toast.LENGTH_SHORT).show();
                        break;
                    case "16":
                        ((EIDBaseActivity) requireActivity()).handleError(new CommissionTokenException());
                        break;
                    case "18":
                        ((EIDBaseActivity) requireActivity()).handleError(new CommissionTokenExpiredException());
                        break;
                    case "1":
                        ((EIDBaseActivity) requireActivity()).handleError(new CameraPreviewException("Face recognition camera preview failed"));
                        break;
                    case "13":
                        Toast.makeText(requireContext(), R.string.melli_code_and_serial_not_match_error, Toast.LENGTH_SHORT).show();
                        break;
                    case "7":
                        Toast.makeText(requireContext(), R.string.face_recognition_low_resolution_error, Toast.LENGTH_SHORT).show();
                        break;
                    // Code 0 is handled exactly like code 1, with the same camera preview message.
                    case "0":
                        ((EIDBaseActivity) requireActivity()).handleError(new CameraPreviewException("Face recognition camera preview failed"));
                        break;
                    case "12":
                        ((EIDBaseActivity) requireActivity()).handleError(new DeviceRootedException());
                        break;
                    default:
                        Toast.makeText(requireContext(), R.string.face_recognition_unknown_error, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        } else {
            Toast.makeText(requireContext(), R.string.face_recognition_unknown_error, Toast.LENGTH_SHORT).show();
        }
    }
}
