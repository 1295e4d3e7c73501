/*
 * One entry of AppState's nav item list: two strings and an icon resource id.
 */
package app.settings;

public class NavItem {
    public String title;
    public String detail;
    public int iconRes;
}
