package com.app.lgt.friends;

/**
 * A user shown in the friend and search lists. The flag is true for a confirmed friend.
 */
public class Friend {
    private final String name;
    private final boolean visible;

    public Friend(String name, boolean visible) {
        this.name = name;
        this.visible = visible;
    }

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }
}
