/*
 * Holds an on/off flag and a message string for one notification text, with chainable setters.
 * loadDefaults restores both values from the subclass preset returned by getDefault().
 */
package com.ixdavo.panel.data.legacy.advanced.notification;

public abstract class AbstractNotificationText implements NotificationText {
    private boolean isCustomTextEnabled;
    private String text;

    @Override
    public boolean isCustomTextEnabled() {
        return isCustomTextEnabled;
    }

    @Override
    public NotificationText setCustomTextEnabled(boolean customTextEnabled) {
        isCustomTextEnabled = customTextEnabled;
        return this;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public NotificationText setText(String text) {
        this.text = text;
        return this;
    }

    /**
     * Overwrites both fields from getDefault(). A null preset makes this throw.
     */
    @Override
    public void loadDefaults() {
        this.text = this.getDefault().getText();
        this.isCustomTextEnabled = this.getDefault().isCustomTextEnabled();
    }
}
