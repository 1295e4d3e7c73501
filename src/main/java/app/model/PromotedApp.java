/*
 * Other apps offered to the user, each with its package name plus title, description and icon
 * resource ids.
 */
package app.model;

import th.com.sentsms.messenger.R;

public enum PromotedApp {
    KEEP_MY_NOTES("co.caldeto.keepmynotes", R.string.keep_my_notes, R.string.keep_my_notes_description, R.drawable.keep_my_notes),
    QUICKEY_CALCULATOR("co.caldeto.quickeycalculator", R.string.quickey_calculator, R.string.quickey_calculator_description, R.drawable.quickey_calculator);

    private final String packageName;
    private final int titleRes;
    private final int descriptionRes;
    private final int iconRes;

    /**
     * All four values are fixed per constant and never change after construction; the getters only
     * return them.
     */
    PromotedApp(String packageName, int titleRes, int descriptionRes, int iconRes) {
        this.packageName = packageName;
        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
        this.iconRes = iconRes;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getDescriptionRes() {
        return descriptionRes;
    }

    public int getIconRes() {
        return iconRes;
    }
}
