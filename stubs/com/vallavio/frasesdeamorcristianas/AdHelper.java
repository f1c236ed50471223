/*
 * Stand-in for the app's ad service, which is not rebuilt here: it shows no ad and leaves the
 * screen's ad area empty.
 */
package com.vallavio.frasesdeamorcristianas;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    public static void setupAds(Activity activity, LinearLayout adLayout) {
    }
}
