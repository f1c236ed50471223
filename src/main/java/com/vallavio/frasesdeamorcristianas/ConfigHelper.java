package com.vallavio.frasesdeamorcristianas;

import android.content.Context;

public final class ConfigHelper {
    private ConfigHelper() {
    }

    /**
     * The app's configuration value, from its resources.
     */
    public static int getConfigValue(Context context) {
        return context.getResources().getInteger(R.integer.config_value);
    }
}
