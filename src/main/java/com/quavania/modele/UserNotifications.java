/*
 * Holds the connected user's notification switches: three per-kind flags stored as 0 or 1 ints and
 * one global on/off boolean, each read and written through its own getter and setter.
 */
package com.quavania.modele;

/**
 * Notification settings of the connected user: 1 means on and 0 off for each kind.
 */
public class UserNotifications {

    /**
     * A new object starts with all three int flags at 0, that is off, and the boolean at false.
     */
    private int chatNotification;
    private int dailyNotification;
    private int customNotification;
    /**
     * Unlike the three per-kind flags, this one is a boolean rather than a 0 or 1 int.
     */
    private boolean globalsNotification;

    public UserNotifications() {
    }

    public int getChatNotification() {
        return chatNotification;
    }

    public void setChatNotification(int chatNotification) {
        this.chatNotification = chatNotification;
    }

    public int getDailyNotification() {
        return dailyNotification;
    }

    public void setDailyNotification(int dailyNotification) {
        this.dailyNotification = dailyNotification;
    }

    public int getCustomNotification() {
        return customNotification;
    }

    public void setCustomNotification(int customNotification) {
        this.customNotification = customNotification;
    }

    public boolean isGlobalsNotification() {
        return globalsNotification;
    }

    public void setGlobalsNotification(boolean globalsNotification) {
        this.globalsNotification = globalsNotification;
    }

    @Override
    public String toString() {
        // Prints the short labels chat, daily, custom and globals, for example "[chat=0, daily=0,
        // custom=1, globals=true]".
        return "UserNotifications [chat=" + chatNotification + ", daily=" + dailyNotification + ", custom="
                + customNotification + ", globals=" + globalsNotification + "]";
    }
}
