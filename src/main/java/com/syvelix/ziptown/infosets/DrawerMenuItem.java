package com.syvelix.ziptown.infosets;

/**
 * One drawer row: its title and the drawable id of its icon.
 */
public class DrawerMenuItem {

    private String title;
    private int icon;

    public DrawerMenuItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
