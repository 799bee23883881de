// Stand-in for the Facebook SDK's FacebookSdk (sign-in service not used): initialisation calls that do nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }

    public static void setApplicationId(String applicationId) {
    }
}
