package com.ixnolin.faceet.eid.app.activities;

public class EIDAuthenticateActivity extends EIDBaseActivity {
}
