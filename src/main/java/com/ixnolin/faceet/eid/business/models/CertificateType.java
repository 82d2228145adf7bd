/*
 * Names the two certificate kinds that IssueCertificateRequestDto can ask for.
 */
package com.ixnolin.faceet.eid.business.models;

public enum CertificateType {
    NAMAD, ETEMAD
}
