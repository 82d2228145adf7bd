/*
 * The example: a host app, run under Robolectric, that calls the SDK's public entry points with what stubs/
 * provides (the backend on loopback, the key store, the TensorFlow Lite stand-in) and prints what comes back.
 * Run: mvn -B test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.ixnolin.example;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /** eID jobs 6-8: the enrolled state, isEnroll, getUser, getCertificate, sign, signPdf, logout. */
    @org.junit.Test
    public void eidSigning() throws Exception {
        EidSigningExample.run();
    }
}
