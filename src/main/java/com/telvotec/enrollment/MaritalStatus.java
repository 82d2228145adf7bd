package com.telvotec.enrollment;

/**
 * Passed as the user picked it through submitUserInformation to the issuance step.
 */
public enum MaritalStatus {
    SINGLE, MARRIED
}
