/*
 * Runs the enrollment from the user information form to its end through the EidEnrollment helper.
 * The helper owns the server, the host activity, the licence and the register endpoint;
 * toUserInformation drives the earlier steps, and fill picks the province and city and looks up a
 * postal code. Each test calls FaceetEIDSDK.enroll on flow.host, then fills and sends the form and
 * answers the biometric prompt with answerBiometricPrompt. It then checks three things: the
 * activity result, what FaceetEIDSDK reports as stored, and the customer JSON the register
 * endpoint received. A new flow is built for each test and stopped after it.
 */
package com.ixnolin.faceet.eid.reg;

import static com.ixnolin.example.EidEnrollment.LANDLINE;
import static com.ixnolin.example.EidEnrollment.MOBILE;
import static com.ixnolin.example.EidEnrollment.NATIONAL_CODE;
import static com.ixnolin.example.EidEnrollment.POSTAL_CODE;
import static com.ixnolin.example.EidEnrollment.SERIAL;
import static com.ixnolin.example.EidEnrollment.answerBiometricPrompt;
import static com.ixnolin.example.EidEnrollment.form;
import static com.ixnolin.example.EidEnrollment.idle;
import static com.ixnolin.example.EidEnrollment.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.ixnolin.example.EidEnrollment;
import com.ixnolin.faceet.eid.R;
import com.ixnolin.faceet.eid.app.activities.EIDEnrollActivity;
import com.ixnolin.faceet.eid.app.activities.ProcessFinishedActivity;
import com.ixnolin.faceet.eid.app.fragments.UserInformationFragment;
import com.ixnolin.faceet.eid.business.exceptions.UserAlreadyExistsException;
import com.ixnolin.faceet.eid.business.models.CertificateType;
import com.ixnolin.faceet.eid.business.models.EtemadInformationDto;
import com.ixnolin.faceet.eid.business.models.NamadInformationDto;
import com.ixnolin.faceet.eid.business.models.UserInformation;
import com.ixnolin.faceet.eid.sdk.FaceetEIDSDK;
import com.ixnolin.stub.CertificateAuthority;
import com.ixnolin.stub.StubServer;
import com.telvotec.enrollment.UserInfoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 3 and 4 from the face recognition step to the end: FaceetEIDSDK.enroll starts the enrollment, the earlier
 * steps' session (the card's person, the signature) is in place, face recognition answers as AuthenticationActivity
 * would (a token the match stand-in issued), then the user information step: names from the stand-in, province,
 * city and address type picked, the postal code looked up, the form sent, the biometric prompt answered, the
 * customer registered, the certificate issued and imported, and the caller gets IS_ENROLLED.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnrollmentTest {
    /**
     * Created for each test in setUp and stopped in tearDown, so no server or state is shared
     * between tests.
     */
    private EidEnrollment flow;

    @Before
    public void setUp() throws Exception {
        flow = new EidEnrollment();
    }

    @After
    public void tearDown() {
        flow.stop();
    }

    @Test
    public void etemadEnrollmentEndsEnrolledWithWhatWasEntered() throws Exception {
        // The Etemad DTO passes no names, so the form fills them from the server; the check below
        // waits for them.
        FaceetEIDSDK.enroll(flow.host, flow.licence, new EtemadInformationDto(null, null, "ali@example.com", null, MOBILE, NATIONAL_CODE), MOBILE, false);
        EIDEnrollActivity activity = flow.toUserInformation();
        UserInformationFragment form = form(activity);
        waitFor(() -> "Ali".equals(form.firstNameInput.getText()));
        assertEquals("Rezaei", form.lastNameInput.getText());
        assertEquals("Hassan", form.fatherNameInput.getText());

        // With POSTAL_CODE the lookup succeeds and fills the address. For Etemad the address field
        // is then locked.
        UserInformationFragment filled = flow.fill(activity, "تهران", "شمیرانات", POSTAL_CODE);
        assertEquals("تهران، خیابان فتحی شقاقی، پلاک ۱۲", filled.addressInput.getText());
        assertFalse(filled.addressInput.editText.isEnabled());
        filled.sendButton.performClick();
        answerBiometricPrompt();
        // Biometric approval starts registration and certificate issuance over the network, so the
        // test polls until the activity finishes.
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(EIDEnrollActivity.IS_ENROLLED, false));
        // On success a ProcessFinishedActivity is started, carrying an authentication reference
        // token.
        Intent finished = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProcessFinishedActivity.class.getName(), finished.getComponent().getClassName());
        assertNotNull(finished.getStringExtra("ARG_AUTHENTICATION_REFERENCE_TOKEN"));
        assertTrue(FaceetEIDSDK.isEnroll(flow.host, CertificateType.ETEMAD));
        // Once the national code is enrolled, a second enroll call throws instead of starting an
        // activity.
        assertThrows(UserAlreadyExistsException.class, () -> FaceetEIDSDK.enroll(flow.host, flow.licence,
                new EtemadInformationDto(null, null, "ali@example.com", null, MOBILE, NATIONAL_CODE), MOBILE, false));
        UserInformation user = FaceetEIDSDK.getUser(flow.host);
        assertEquals(NATIONAL_CODE, user.getNationalCode());
        assertEquals(POSTAL_CODE, user.getPostalCode());
        // The stored phone number is LANDLINE, entered on the form, and not the MOBILE passed to
        // enroll.
        assertEquals(LANDLINE, user.getPhoneNumber());
        assertEquals(UserInfoProvider.getInstance().uuid, user.getTraceId());

        // register.customer returns the registration request body the server received for this
        // national code. The cityCode and stateCode below must match the province and city that
        // fill picked.
        JsonObject customer = flow.register.customer(NATIONAL_CODE);
        assertEquals("Ali", customer.get("foreignName").getAsString());
        assertEquals(SERIAL, customer.get("cardSerial").getAsString());
        JsonObject address = customer.getAsJsonArray("customerRegisterAddresses").get(0).getAsJsonObject();
        assertEquals("802", address.get("cityCode").getAsString());
        assertEquals("8", address.get("stateCode").getAsString());
        assertEquals("HOME", address.get("addressType").getAsString());
    }

    @Test
    public void namadEnrollmentKeepsTheCallersNamesAndUsesTheNamadKey() throws Exception {
        // The Namad DTO brings the names and the shahab code. The form shows the caller's names
        // locked, as the check below asserts.
        FaceetEIDSDK.enroll(flow.host, flow.licence, new NamadInformationDto("علی", "رضایی", "حسن", "ali@example.com",
                "1234567890123456", null, MOBILE, NATIONAL_CODE), MOBILE);
        EIDEnrollActivity activity = flow.toUserInformation();
        UserInformationFragment form = form(activity);
        assertEquals("علی", form.firstNameInput.getText());
        assertFalse(form.firstNameInput.editText.isEnabled());

        // For this enrollment, the address field stays editable after the postal code lookup.
        UserInformationFragment filled = flow.fill(activity, "اصفهان", "کاشان", "8174673441");
        assertTrue(filled.addressInput.editText.isEnabled());
        filled.sendButton.performClick();
        answerBiometricPrompt();
        waitFor(activity::isFinishing);

        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(EIDEnrollActivity.IS_ENROLLED, false));
        assertTrue(FaceetEIDSDK.isEnroll(flow.host, CertificateType.NAMAD));
        // A Namad enrollment must not make isEnroll true for ETEMAD, because each type keeps its
        // own key and certificate.
        assertFalse(FaceetEIDSDK.isEnroll(flow.host, CertificateType.ETEMAD));
        JsonObject customer = flow.register.customer(NATIONAL_CODE);
        assertEquals("رضایی", customer.get("foreignLastName").getAsString());
        assertEquals("1234567890123456", customer.get("shahabCode").getAsString());
    }

    @Test
    public void anUnrecognisedBiometricLeavesThePromptOpenForAnotherTry() throws Exception {
        FaceetEIDSDK.enroll(flow.host, flow.licence, new EtemadInformationDto(null, null, "ali@example.com", null, MOBILE, NATIONAL_CODE), MOBILE, false);
        EIDEnrollActivity activity = flow.toUserInformation();
        waitFor(() -> "Ali".equals(form(activity).firstNameInput.getText()));

        flow.fill(activity, "تهران", "تهران", POSTAL_CODE).sendButton.performClick();
        // idle() lets the prompt open before a single failed attempt is fed to it.
        idle();
        ShadowBiometricPrompt.failCurrentSessionOnce();
        idle();
        // One unrecognised biometric must not show biometric_failed_error; the same prompt is then
        // answered and enrollment still completes.
        assertNotEquals(activity.getString(R.string.biometric_failed_error), ShadowToast.getTextOfLatestToast());
        answerBiometricPrompt();
        waitFor(activity::isFinishing);

        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(EIDEnrollActivity.IS_ENROLLED, false));
    }

    @Test
    public void aWrongPostalCodeOrAMissingFieldKeepsTheUserOnTheForm() throws Exception {
        FaceetEIDSDK.enroll(flow.host, flow.licence, new EtemadInformationDto(null, null, "ali@example.com", null, MOBILE, NATIONAL_CODE), MOBILE, false);
        EIDEnrollActivity activity = flow.toUserInformation();
        waitFor(() -> "Ali".equals(form(activity).firstNameInput.getText()));

        UserInformationFragment form = flow.fill(activity, "تهران", "ری", "1111111111");
        // A postal code the server does not know shows postal_code_is_not_valid, marks the zip
        // field in error and leaves the address empty.
        assertEquals(activity.getString(R.string.postal_code_is_not_valid), ShadowToast.getTextOfLatestToast());
        assertTrue(form.zipCodeInput.errorShown);
        assertEquals("", form.addressInput.getText());

        form.zipCodeInput.setText(POSTAL_CODE);
        // The corrected code is looked up again through the inquiry button, and the address must
        // fill in.
        form.zipCodeInquiryButton.performClick();
        waitFor(() -> !form.addressInput.getText().isEmpty());
        form.agreementCheckBox.setChecked(false);
        form.sendButton.performClick();
        idle();
        // An unchecked agreement is refused before anything else.
        assertEquals(activity.getString(R.string.accept_agreements), ShadowToast.getTextOfLatestToast());
        form.agreementCheckBox.setChecked(true);
        form.marriageStatusSelector.clearCheck();
        form.sendButton.performClick();
        idle();
        assertEquals(activity.getString(R.string.check_items), ShadowToast.getTextOfLatestToast());
        // A cleared marriage status brings check_items. No biometric prompt is ever opened, so
        // checking the form happens before the prompt.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aServerErrorWhileIssuingKeepsTheUserOnTheFormNotEnrolled() throws Exception {
        // Certificate issuance is routed to a refusal with status 503, so registration succeeds
        // but issuance fails.
        flow.server.route(CertificateAuthority.ISSUE_CERTIFICATE, (body, headers) -> {
            throw new StubServer.Refusal(503, "SmartTrustOutOfServiceException", "Smart Trust is out of service");
        });
        FaceetEIDSDK.enroll(flow.host, flow.licence, new EtemadInformationDto(null, null, "ali@example.com", null, MOBILE, NATIONAL_CODE), MOBILE, false);
        EIDEnrollActivity activity = flow.toUserInformation();
        waitFor(() -> "Ali".equals(form(activity).firstNameInput.getText()));

        UserInformationFragment form = flow.fill(activity, "تهران", "تهران", POSTAL_CODE);
        form.sendButton.performClick();
        answerBiometricPrompt();
        String outOfService = activity.getString(R.string.smart_trust_out_of_service_error);
        waitFor(() -> outOfService.equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(activity.isFinishing());
        // After the error the form is usable again (blocking view gone). The customer is still
        // registered, but nothing is enrolled and no user is stored.
        assertEquals(View.GONE, form.blockingView.getVisibility());
        assertNotNull(flow.register.customer(NATIONAL_CODE));
        assertFalse(FaceetEIDSDK.isEnroll(flow.host, CertificateType.ETEMAD));
        assertNull(FaceetEIDSDK.getUser(flow.host));
    }
}
