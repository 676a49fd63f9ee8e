/*
 * Stand-in for the vendor's app-wrapping SDK (see MDXApplication): an unwrapped app has no policies.
 */
package com.citrix.worx.sdk;

import android.content.Context;

public class MDXPolicies {

    public static String getPolicyValue(Context context, String name) {
        return null;
    }
}
