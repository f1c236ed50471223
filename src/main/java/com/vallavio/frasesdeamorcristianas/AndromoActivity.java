package com.vallavio.frasesdeamorcristianas;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens. onCreate inflates the screen's own layout through the
 * setContentView() hook, so a subclass can look its views up right after super.onCreate.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }

    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    public static class ThemeHelper {
        /**
         * True when the name of the application's theme contains the given name, ignoring case.
         */
        public boolean usesTheme(Context context, String name) {
            int theme = context.getApplicationInfo().theme;
            return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase()
                    .contains(name.toLowerCase());
        }
    }
}
