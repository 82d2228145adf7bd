package com.ixnolin.faceet.eid.app.activities;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.ixnolin.faceet.eid.R;

/**
 * The last screen of the enrollment graph: the process succeeded when the user information step hands it an
 * authentication reference token, and did not without one. Its button closes it.
 */
public class ProcessFinishedActivity extends AppCompatActivity {
    public static final String ARG_AUTHENTICATION_REFERENCE_TOKEN = "ARG_AUTHENTICATION_REFERENCE_TOKEN";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process_finished);
        // Any token counts as success, even an empty one. Only a missing extra shows the failure
        // views.
        boolean succeeded = getIntent().getStringExtra(ARG_AUTHENTICATION_REFERENCE_TOKEN) != null;
        // Exactly one of the two image-and-title pairs is visible.
        int success = succeeded ? View.VISIBLE : View.GONE;
        int failure = succeeded ? View.GONE : View.VISIBLE;
        findViewById(R.id.process_success_image).setVisibility(success);
        findViewById(R.id.process_success_title).setVisibility(success);
        findViewById(R.id.process_failure_image).setVisibility(failure);
        findViewById(R.id.process_failure_title).setVisibility(failure);
        findViewById(R.id.process_finished_button).setOnClickListener(v -> finish());
    }
}
