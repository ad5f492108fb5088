package com.ralvalor.safeclient.certcreation.util;

import android.net.Uri;

import com.ralvalor.safeclient.certcreation.cache.ImageCache;

import java.io.File;

/** Where the camera app writes the selfie and the ID photo: the ImageCache files. */
public class CamUtil {
    public static final Uri URI_SELFIE = Uri.fromFile(new File(ImageCache.PATH_SELFIE));
    public static final Uri URI_ID_IMG = Uri.fromFile(new File(ImageCache.PATH_ID_IMG));
}
