package com.ixnolin.faceet.eid.app.activities;

public class EIDEnrollActivity extends EIDBaseActivity {
}
