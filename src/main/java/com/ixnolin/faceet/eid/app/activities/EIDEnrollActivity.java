/*
 * Enrollment screen built on the shared eID base. It takes a CertificateType from the Intent, runs
 * the enroll navigation graph, and when cancelled returns RESULT_CANCELED with IS_ENROLLED set to
 * false.
 */
package com.ixnolin.faceet.eid.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.ixnolin.faceet.eid.R;
import com.ixnolin.faceet.eid.business.models.CertificateType;

/**
 * Enrollment: card scan, card information, phone, ticket, signature, face recognition and user information
 * (eid_enroll_navigation_graph), for the certificate type the SDK asks for.
 */
public class EIDEnrollActivity extends EIDBaseActivity {
    public static final String CERTIFICATE_TYPE = "CERTIFICATE_TYPE";
    public static final String IS_ENROLLED = "IS_ENROLLED";

    public CertificateType certificateType;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Read before super.onCreate, as the base does for its configuration. A missing extra
        // leaves the field null.
        certificateType = (CertificateType) getIntent().getSerializableExtra(CERTIFICATE_TYPE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getNavigationGraphId() {
        return R.navigation.eid_enroll_navigation_graph;
    }

    @Override
    public void onCancel() {
        // Unlike the base onCancel, this result carries an Intent, so the caller can read
        // IS_ENROLLED as false.
        Intent intent = new Intent();
        intent.putExtra(IS_ENROLLED, false);
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }
}
