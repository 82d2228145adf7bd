/*
 * Shared base for the eID screens. onCreate reads a Parcelable Configuration from the launching
 * Intent, derives the API URL, key, domain and PIN from its token through LicenseParser,
 * initialises MelliCardRepository with them, and only then inflates the layout and sets the
 * subclass's navigation graph on the NavHostFragment. Fragments move forward through
 * navigateToAction. Every failure shown here (a missing configuration, an unreadable licence or
 * the repository's error callback) goes through handleError, which ends the activity with
 * RESULT_CANCELED plus the error code and message; onCancel ends it with no extras.
 */
package com.ixnolin.faceet.eid.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import com.liveness.LicenseParser;
import com.telvotec.enrollment.MelliCardRepository;
import com.ixnolin.faceet.eid.R;
import com.ixnolin.faceet.eid.business.exceptions.BaseException;

import java.util.Objects;

/**
 * Base of the eID screens: reads the {@link Configuration} the SDK puts in the Intent, sets up the eID server
 * client from what the licence carries and runs the screen's navigation graph.
 */
public abstract class EIDBaseActivity extends AppCompatActivity {
    public static final String TAG = "[SDK-eID - EIDBaseActivity]";

    /**
     * Result extras set by handleError: ERROR_CODE holds the code as a string and ERROR_MESSAGE
     * the text handleError chose. CONFIGURATION is the Intent key that onCreate reads.
     */
    public static final String ERROR_CODE = "ERROR_CODE";
    public static final String ERROR_MESSAGE = "ERROR_MESSAGE";
    public static final String CONFIGURATION = "CONFIGURATION";

    /**
     * The actions that move a graph on from one step to the next; a destination has at most one of them.
     */
    private static final int[] NEXT_ACTIONS = {
            R.id.action_scannerResultFragment_to_melliCardInformationFragment,
            R.id.action_melliCardInformationFragment_to_phoneNumberFragment,
            R.id.action_melliCardInformationFragment_to_faceRecognitionFragment,
            R.id.action_phoneNumberFragment_to_ticketFragment,
            R.id.action_ticketFragment_to_signatureFragment,
            R.id.action_signatureFragment_to_faceRecognitionFragment,
            R.id.action_faceRecognitionFragment_to_userInformationFragment,
            R.id.action_userInformationFragment_to_processFinishedActivity
    };

    /**
     * Set in onCreate and read by the screens. Nothing in this class assigns commissionToken; it
     * is passed to the repository as it stands.
     */
    public Configuration configuration;
    public String license;
    public String commissionToken;
    public String serviceType;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Read before super.onCreate, so the field is already set while super.onCreate runs and
        // may restore fragments.
        configuration = getIntent().getParcelableExtra(CONFIGURATION);
        super.onCreate(savedInstanceState);
        // Without a configuration there is no token to parse, so the activity ends with code -1
        // and returns before any layout or graph is set.
        if (configuration == null) {
            handleError(new BaseException("Configuration is missing", -1));
            return;
        }
        license = configuration.token;
        serviceType = configuration.serviceType;
        try {
            // handleError is also handed to the repository as its error callback. Only
            // IllegalArgumentException from the parsing or init is turned into a code -1 error
            // here; any other exception propagates out of onCreate.
            MelliCardRepository.init(LicenseParser.getApiUrl(license), LicenseParser.getApiKey(license),
                    LicenseParser.getDomain(license), LicenseParser.getPin(license), commissionToken, serviceType,
                    this::handleError);
        } catch (IllegalArgumentException e) {
            handleError(new BaseException("License is not readable", e, -1));
            return;
        }
        setContentView(R.layout.activity_eid);
        NavHostFragment host = (NavHostFragment) Objects.requireNonNull(getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container));
        // The graph comes from the subclass's getNavigationGraphId, so the same layout and
        // container serve every eID screen.
        host.getNavController().setGraph(getNavigationGraphId());
        initActionBar();
    }

    public abstract int getNavigationGraphId();

    public void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Returns quietly when there is no action bar.
        if (actionBar == null) return;
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.faceet_action_bar);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.faceet_background_color)));
        actionBar.setElevation(0);
        // The arrow button lives in the custom view set just above, so this lookup must come after
        // setCustomView. Tapping it goes through the back dispatcher, the same path as a system
        // back press.
        findViewById(R.id.action_bar_arrow_button).setOnClickListener(view -> getOnBackPressedDispatcher().onBackPressed());
    }

    /**
     * Moves the graph on from the current destination with its next action.
     *
     * @return false where the graph ends (the destination has no next action)
     */
    public boolean navigateToAction(@Nullable Bundle bundle) {
        NavController controller = Navigation.findNavController(this, R.id.fragment_container);
        NavDestination destination = controller.getCurrentDestination();
        if (destination == null) return false;
        // Tries NEXT_ACTIONS in array order and takes the first action the current destination
        // defines. For example, a destination defining action_ticketFragment_to_signatureFragment
        // navigates there with the bundle and returns true. The array order decides which action
        // wins if a destination defines more than one.
        for (int action : NEXT_ACTIONS) {
            if (destination.getAction(action) != null) {
                controller.navigate(action, bundle);
                return true;
            }
        }
        return false;
    }

    /**
     * Ends the screen with RESULT_CANCELED, the error's code and message, as the Faceet activity does.
     * May be called from the network threads (the server client's error handler).
     */
    public void handleError(BaseException e) {
        String message;
        // Errors flagged as showable keep their own message. Every other error gets the default
        // message with the code appended, so code 12 gives the default message followed by ",
        // CODE: 12".
        if (e.isEligibleToShowToUser()) {
            message = e.getMessage();
        } else {
            message = e.getDefaultMessage() + ", CODE: " + e.getCode();
        }
        // Log rejects a null message, so the text "null" is logged instead.
        Log.e(TAG, message != null ? message : "null", e);
        Intent returnIntent = new Intent();
        returnIntent.putExtra(ERROR_CODE, Integer.toString(e.getCode()));
        returnIntent.putExtra(ERROR_MESSAGE, message);
        // setResult and finish are posted to the UI thread because the repository's callback may
        // run on a network thread. runOnUiThread runs them at once when the call is already on the
        // UI thread.
        runOnUiThread(() -> {
            setResult(Activity.RESULT_CANCELED, returnIntent);
            finish();
        });
    }

    /**
     * The user gives up: the screen ends with RESULT_CANCELED.
     */
    public void onCancel() {
        // No data Intent is set, so the caller gets null data, unlike the code and message that
        // handleError adds.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        // With nothing focused, a new View is created only to supply a window token. For an
        // unattached view that token is null.
        if (view == null) view = new View(this);
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * What the host gives an eID screen: its token, the mobile number to offer and the service type.
     */
    public static final class Configuration implements Parcelable {
        public final String token;
        public final String defaultMobileNumber;
        public final String serviceType;

        public Configuration(String token, String defaultMobileNumber, String serviceType) {
            this.token = token;
            this.defaultMobileNumber = defaultMobileNumber;
            this.serviceType = serviceType;
        }

        private Configuration(Parcel in) {
            // Reads the three strings in the same order writeToParcel writes them (token,
            // defaultMobileNumber, serviceType). Changing one order without the other would shift
            // the values into the wrong fields.
            this(in.readString(), in.readString(), in.readString());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(token);
            dest.writeString(defaultMobileNumber);
            dest.writeString(serviceType);
        }

        /**
         * getParcelableExtra uses this CREATOR to rebuild the Configuration from the Intent.
         */
        public static final Creator<Configuration> CREATOR = new Creator<Configuration>() {
            @Override
            public Configuration createFromParcel(Parcel in) {
                return new Configuration(in);
            }

            @Override
            public Configuration[] newArray(int size) {
                return new Configuration[size];
            }
        };
    }
}
