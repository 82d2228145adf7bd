/*
 * Empty package-private class with only a public no-argument constructor.
 */
package com.lorvelix.utils.faceet;

class PKCS7 {
    public PKCS7() {
    }
}
