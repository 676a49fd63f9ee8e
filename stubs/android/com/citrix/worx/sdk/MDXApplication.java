/*
 * Stand-in for the vendor's app-wrapping SDK, which can't be had here: an app that is not wrapped.
 */
package com.citrix.worx.sdk;

import android.content.Context;

public class MDXApplication {

    public static boolean isWrapped(Context context) {
        return false;
    }
}
