package com.ixnolin.faceet.core.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import com.lorrilin.liveness.DeviceTypeParser;
import com.lorrilin.liveness.InvalidConfigurationException;
import com.lorrilin.liveness.LicenseValidator;
import com.lorrilin.liveness.PkiException;
import com.ixnolin.faceet.core.R;
import com.ixnolin.faceet.core.app.fragments.BaseAnalyzerFragment;
import com.ixnolin.faceet.core.app.fragments.FailureResultFragment;
import com.ixnolin.faceet.core.app.fragments.SuccessResultFragment;
import com.ixnolin.faceet.core.business.exceptions.BaseException;
import com.ixnolin.faceet.core.business.exceptions.DeviceRootedException;
import com.ixnolin.faceet.core.business.models.Configuration;
import com.ixnolin.faceet.core.business.models.LocalFailureError;
import com.ixnolin.faceet.core.business.models.Mode;
import com.ixnolin.faceet.core.utils.LoggerUtil;
import com.ixnolin.faceet.core.utils.RequestIdGenerator;
import com.ixnolin.faceet.core.utils.RootDetector;

import java.util.Objects;
import java.util.PriorityQueue;

/**
 * Base activity for the liveness flow. It reads the Configuration from the launching intent,
 * reports every failure to the caller as a cancelled result, and navigates to destinations whose
 * ids the subclasses supply.
 */
public abstract class FaceetBaseActivity extends AppCompatActivity {
    public static final String TAG = LoggerUtil.getTag(FaceetBaseActivity.class);

    public static final String ERROR_CODE = "ERROR_CODE";
    public static final String ERROR_MESSAGE = "ERROR_MESSAGE";
    public static final String CONFIGURATION = "CONFIGURATION";

    public Configuration configuration;
    public Mode mode;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Each early return still calls super.onCreate before sendError, because an Activity must
        // call through to it. The layout is inflated only after the configuration and license
        // checks pass.
        configuration = getIntent().getParcelableExtra(CONFIGURATION);
        if (configuration == null) {
            super.onCreate(savedInstanceState);
            sendError(TAG, new InvalidConfigurationException());
            return;
        }
        try {
            initConfigurations(configuration);
        } catch (InvalidConfigurationException e) {
            super.onCreate(savedInstanceState);
            sendError(TAG, e);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faceet);
        // The root check runs after setContentView, so on a rooted device the activity finishes
        // with DeviceRootedException before any nav graph is set.
        if (RootDetector.isDeviceRooted(this)) {
            sendError(TAG, new DeviceRootedException());
            return;
        }
        // The layout must contain a NavHostFragment with the id fragment_container, or
        // requireNonNull throws here.
        NavHostFragment host = (NavHostFragment) Objects.requireNonNull(getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container));
        host.getNavController().setGraph(getNavigationGraphId());
        initActionBar();
    }

    @Override
    public Resources.Theme getTheme() {
        Resources.Theme theme = super.getTheme();
        // The language code is upper-cased, so "fa" matches. Applying the style with force set to
        // true lets it override attributes of the base theme.
        String iso = getResources().getConfiguration().locale.getLanguage().substring(0, 2).toUpperCase();
        if (iso.equals("FA")) {
            theme.applyStyle(R.style.Theme_Faceet_FA, true);
        }
        return theme;
    }

    public abstract int getNavigationGraphId();

    /**
     * Sets mode from the device type. A failed license check and a PkiException both surface as
     * InvalidConfigurationException, which onCreate turns into an error result.
     */
    public final void initConfigurations(Configuration configuration) throws InvalidConfigurationException {
        try {
            String license = configuration.getLicense();
            if (!LicenseValidator.isValid(license)) throw new InvalidConfigurationException();
            if (!LicenseValidator.isValid(license)) {
                throw new IllegalArgumentException("License is not valid");
            }
            // A parsed device type of 1 selects 2D; any other value selects 3D.
            boolean is2D = DeviceTypeParser.parseDeviceType("smartphone".toUpperCase()) == 1;
            mode = is2D ? Mode.MODE_2D : Mode.MODE_3D;
        } catch (PkiException ignored) {
            throw new InvalidConfigurationException();
        }
    }

    /**
     * Messages not flagged for users are replaced by the default message with the numeric code
     * appended, for example "<default message>, CODE: 12". The code is then sent on as the string
     * "12".
     */
    public void sendError(String tag, BaseException e) {
        String message;
        if (e.isEligibleToShowToUser()) {
            message = e.getMessage();
        } else {
            message = e.getDefaultMessage() + ", CODE: " + e.getCode();
        }
        Log.e(tag, message != null ? message : "null");
        sendError(Integer.toString(e.getCode()), message);
    }

    /**
     * The result is always RESULT_CANCELED with both extras as strings. The finish override also
     * clears the request ids.
     */
    public final void sendError(String errorCode, String errorMessage) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(ERROR_CODE, errorCode);
        returnIntent.putExtra(ERROR_MESSAGE, errorMessage);
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
    }

    public abstract void sendResult(boolean success, String token);

    /**
     * The back arrow lives in the custom action bar view inflated just above it, so this lookup
     * needs that layout to be set first.
     */
    public void initActionBar() {
        if (getSupportActionBar() == null) return;
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.faceet_custom_action_bar);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.faceet_core_background_color)));
        getSupportActionBar().setElevation(0);
        findViewById(R.id.action_bar_arrow_button).setOnClickListener(view -> onBackPressed());
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Every exit path, sendError included, clears the RequestIdGenerator before finishing.
     */
    @Override
    public void finish() {
        RequestIdGenerator.getInstance().clear();
        super.finish();
    }

    public void changeBackButtonVisibility(int visibility) {
        if (getSupportActionBar() == null) return;
        ((AppCompatImageView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_arrow_button)).setVisibility(visibility);
    }

    /**
     * Colors and drawables are resolved from a context with night mode off, whatever the system
     * setting is. clearForceLightTheme resolves the same resources from this activity instead.
     */
    public void forceLightTheme() {
        if (getSupportActionBar() == null) return;
        Context noNightThemeContext = getNoNightContextConfiguration();
        ((AppCompatImageView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_arrow_button)).setColorFilter(
                ContextCompat.getColor(noNightThemeContext, R.color.faceet_core_action_bar_button_color));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(
                noNightThemeContext.getResources().getColor(R.color.faceet_core_background_color)));
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // This replaces all system UI flags with the light status bar flag alone, giving dark
        // icons on the light bar.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.setStatusBarColor(ContextCompat.getColor(noNightThemeContext, R.color.faceet_core_background_color));
        TypedValue outValue = new TypedValue();
        noNightThemeContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
        ((AppCompatImageView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_arrow_button)).setBackground(
                AppCompatResources.getDrawable(noNightThemeContext, outValue.resourceId));
        ((AppCompatImageView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title)).setImageDrawable(
                AppCompatResources.getDrawable(noNightThemeContext, R.drawable.ic_faceet_logo));
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
    }

    public final Context getNoNightContextConfiguration() {
        android.content.res.Configuration config = new android.content.res.Configuration(getResources().getConfiguration());
        // The whole uiMode is overwritten, so its mode-type bits are dropped along with the night
        // bits. Locale and the other fields come from the copy.
        config.uiMode = android.content.res.Configuration.UI_MODE_NIGHT_NO;
        return createConfigurationContext(config);
    }

    public void clearForceLightTheme() {
        if (getSupportActionBar() == null) return;
        ((AppCompatImageView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_arrow_button)).setColorFilter(
                ContextCompat.getColor(this, R.color.faceet_core_action_bar_button_color));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(
                getResources().getColor(R.color.faceet_core_background_color)));
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.faceet_core_background_color));
        boolean isNightModeOn = isNightMode();
        // In night mode the flags are reset to 0, which gives light status bar icons on the dark
        // background.
        window.getDecorView().setSystemUiVisibility(isNightModeOn ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
        ((AppCompatImageView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_arrow_button)).setBackground(
                AppCompatResources.getDrawable(this, outValue.resourceId));
        ((AppCompatImageView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title)).setImageDrawable(
                AppCompatResources.getDrawable(this, R.drawable.ic_faceet_logo));
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
    }

    public final boolean isNightMode() {
        return (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    public abstract int getVideoRecordedFinishedNavigationId();

    public abstract int getFailureResultNavigationId();

    public abstract int getSuccessResultNavigationId();

    public abstract int getRetryNavigationId();

    public abstract int getGuideNavigationId();

    /**
     * On success only the token is passed on. On failure the error queue is passed as a
     * Serializable.
     */
    public void onAnalyzeFinished(boolean isSuccess, String token,
                                  PriorityQueue<LocalFailureError> errors) {
        Bundle bundle = new Bundle(1);
        if (isSuccess) {
            bundle.putString(SuccessResultFragment.ARG_TOKEN, token);
            Navigation.findNavController(this, R.id.fragment_container).navigate(getSuccessResultNavigationId(), bundle);
        } else {
            bundle.putSerializable(FailureResultFragment.ARG_ERRORS, errors);
            Navigation.findNavController(this, R.id.fragment_container).navigate(getFailureResultNavigationId(), bundle);
        }
    }

    public void onVideoRecordFinished() {
        Bundle bundle = new Bundle(1);
        // The analyzer destination receives the same Configuration that was read in onCreate.
        bundle.putParcelable(BaseAnalyzerFragment.ARG_CONFIGURATION, configuration);
        Navigation.findNavController(this, R.id.fragment_container).navigate(getVideoRecordedFinishedNavigationId(), bundle);
    }

    /**
     * Clearing the ViewModelStore drops every activity-scoped ViewModel, so the next destination
     * starts without earlier state.
     */
    public void userGuideConfirmed() {
        getViewModelStore().clear();
        Navigation.findNavController(this, R.id.fragment_container).navigate(getGuideNavigationId());
    }

    public void retry() {
        getViewModelStore().clear();
        Navigation.findNavController(this, R.id.fragment_container).navigate(getRetryNavigationId());
    }
}
