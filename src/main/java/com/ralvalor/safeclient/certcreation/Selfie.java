package com.ralvalor.safeclient.certcreation;

/** Kinds of selfie image kept by ImageCache. */
public class Selfie {
    /** Taken with the camera. */
    public static final int CAMERA = 0;
}
