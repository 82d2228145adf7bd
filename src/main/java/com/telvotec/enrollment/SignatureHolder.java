/*
 * Process-wide holder for one mutable Bitmap that stays null until a caller sets it.
 */
package com.telvotec.enrollment;

import android.graphics.Bitmap;

public final class SignatureHolder {
    public final static SignatureHolder instance = new SignatureHolder();
    public Bitmap bitmap;
}
