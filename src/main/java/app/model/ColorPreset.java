/*
 * Named colours, each with a stored key, an ARGB int and a menu order. Each hex string is parsed
 * once in the constructor, so a malformed one makes Color.parseColor throw while the enum class
 * initializes. getColor and getColorValue return the same int.
 */
package app.model;

import android.graphics.Color;

import app.settings.AppState;

public enum ColorPreset implements Valued<String> {
    SKY_BLUE("sky_blue", "#2D9CDB", 1),
    OCEAN_BLUE("ocean_blue", "#1F5FA8", 2),
    GRAPE("grape", "#7B3FA0", 3),
    CHERRY_RED("cherry_red", "#C62836", 4),
    ORANGE("orange", "#E8731C", 5),
    FOREST_GREEN("forest_green", "#2E7D32", 6),
    CHOCOLATE("chocolate", "#6D4C33", 7),
    NIGHT("night", "#3A3A3A", 8),
    MAUVE("mauve", "#D9B8E0", 9),
    SEA_BLUE("sea_blue", "#A9D8EE", 10),
    MINT_GREEN("mint_green", "#B5E8CF", 11),
    LAWN_GREEN("lawn_green", "#C3E59A", 12),
    GOLD_GREEN("gold_green", "#DCE38C", 13),
    SUN_YELLOW("sun_yellow", "#F7E27A", 14),
    YELLOW("yellow", "#FFF3A6", 15),
    HONEY("honey", "#F4CF8E", 16),
    ROSE("rose", "#F5BFC8", 17),
    MILK_WHITE("milk_white", "#F6F3EA", 18),
    PLATINUM("platinum", "#E3E4E6", 19),
    SILVER("silver", "#C8CBCF", 20);

    private final String value;
    private final int colorValue;
    /**
     * A boxed Integer from 1 to 20, one per constant with no gaps or repeats, so sorting by it
     * gives a fixed sequence.
     */
    private final Integer order;

    ColorPreset(String value, String color, int order) {
        this.value = value;
        this.colorValue = Color.parseColor(color);
        this.order = order;
    }

    @Override
    public String value() {
        return value;
    }

    public int getColorValue() {
        return colorValue;
    }

    public int getColor() {
        return colorValue;
    }

    public Integer getOrder() {
        return order;
    }

    /** Text drawn on this colour: dark gray on the light palette presets, white on the others. */
    public int getDefaultTextColor() {
        // The result depends on membership in the theme palette, not on the colour itself: any
        // preset outside that palette gets white.
        return AppState.getThemePalette().contains(this) ? Color.parseColor("#5D5D5D") : Color.WHITE;
    }
}
