/*
 * Holds one swipe-menu button's id, label, text color and background color, all fixed at
 * construction; the adapter's createMenuItem reads the title and both colors to style each button.
 */
package com.draderio.mapzone.swipelistview;

public class SwipeMenuItem {
    private int id;

    private String title;

    private int textColor;

    private int background;

    public SwipeMenuItem(int id, String title, int textColor, int background) {
        this.id = id;
        this.title = title;
        this.textColor = textColor;
        this.background = background;
    }

    public int getBackground() {
        return background;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getTextColor() {
        return textColor;
    }

}
