/*
 * A menu entry pairing an action and a display title with a visibility flag; the constructor takes
 * action first.
 */
package cn.dradavo.mapzone.config;

public class ConfigMenu {
    public String title;
    public String action;
    public boolean isShow;

    public ConfigMenu(String action, String title, boolean isShow) {
        this.action = action;
        this.title = title;
        this.isShow = isShow;
    }
}
