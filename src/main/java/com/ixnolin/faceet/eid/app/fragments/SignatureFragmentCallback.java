/*
 * A DrawerListener that keeps a reference to the signature fragment but declares no methods of its
 * own.
 */
package com.ixnolin.faceet.eid.app.fragments;

import com.ixnolin.faceet.eid.app.custom_views.DrawerListener;

public final class SignatureFragmentCallback implements DrawerListener {

    public final SignatureFragment fragment;

    public SignatureFragmentCallback(SignatureFragment fragment) {
        this.fragment = fragment;
    }
}
