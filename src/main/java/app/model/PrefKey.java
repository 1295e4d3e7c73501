/*
 * Rows of the settings page, each tying a view id to title, summary and icon resources. Summary
 * and icon are boxed Integers, so a row can carry null for either.
 */
package app.model;

import th.com.sentsms.messenger.R;

public enum PrefKey {
    NIGHT_MODE(R.id.night_mode_preference, R.string.night_mode, null, R.drawable.night_mode),
    COLOR_SCHEME(R.id.color_scheme_preference, R.string.color_scheme, null, R.drawable.color_scheme),
    FONT_SIZE(R.id.font_size_preference, R.string.font_size, 436437, R.drawable.font_size),
    FONT(R.id.font_preference, R.string.font, 436437, R.drawable.font),
    TEXT_COLOR(R.id.text_color_preference, R.string.text_color, null, R.drawable.text_color),
    MESSAGE_NOTIFICATION_RINGTONE(R.id.message_notification_ringtone_preference, R.string.message_notification_ringtone, 436437, R.drawable.ringtone),
    MAXIMUM_MMS_SIZE(R.id.maximum_mms_size_preference, R.string.maximum_mms_size, 436437, R.drawable.mms_size),
    REVERT_TO_DEFAULTS(R.id.revert_to_defaults_preference, R.string.revert_to_defaults, null, R.drawable.revert_to_defaults),
    SHARE_WITH_FRIENDS(R.id.share_with_friends_preference, R.string.share_with_friends, null, R.drawable.share),
    ABOUT(R.id.about_preference, R.string.about, null, R.drawable.about);

    private final int viewId;
    private final int titleRes;
    private final Integer summaryRes;
    /**
     * Every constant passes a drawable, so iconRes is non-null for all shown rows even though the
     * type allows null.
     */
    private final Integer iconRes;

    PrefKey(int viewId, int titleRes, Integer summaryRes, Integer iconRes) {
        this.viewId = viewId;
        this.titleRes = titleRes;
        this.summaryRes = summaryRes;
        this.iconRes = iconRes;
    }

    public int getViewId() {
        return viewId;
    }

    public int getTitleRes() {
        return titleRes;
    }

    /** null hides the summary; 436437 keeps the summary the page fills in itself. */
    public Integer getSummaryRes() {
        return summaryRes;
    }

    public Integer getIconRes() {
        return iconRes;
    }

    /**
     * Same value as getIconRes(); both read iconRes.
     */
    public Integer getIconResId() {
        return iconRes;
    }
}
