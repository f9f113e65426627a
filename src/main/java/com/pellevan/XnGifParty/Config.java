/*
 * Holds app-wide flags, the store selection, support and output folder names, and helpers that
 * build store page URIs from the running package name.
 */
package com.pellevan.XnGifParty;

import android.app.Activity;
import android.net.Uri;

public class Config
{
	/**
	 * isPro and isProBundle are mutable statics, unlike the final constants below.
	 */
	public static boolean isPro = false;
	public static boolean isProBundle = false;
    public static final int     Store = Config.STORE_GPLAY;
    public static final boolean hasPromo = true;
    public static final String  promoCode = "pellevan1234";
    public static final boolean otherPromo = true;
    public static final int STORE_GPLAY = 0;
    public static final int STORE_AMAZON = 1;
    public static final int STORE_SAMSUNG = 2;
    
    public static final String APP_SUPPORT = "GifParty Support";
    public static final String OUTPUT_FOLDER = "GifParty";

    final static public Uri marketUrlLink(Activity activity)
    {
        return Uri.parse("https://market.android.com/details?id=" + activity.getPackageName());
    }

    final static public Uri marketLink(Activity activity)
    {
        return Uri.parse("market://details?id=" + activity.getPackageName());
    }

    final static public Uri marketLinkForPro(Activity activity)
    {
        // Appends Pro to the package name, so a package p points to the store page of pPro.
        return Uri.parse("market://details?id=" + activity.getPackageName() + "Pro");
    }
}
