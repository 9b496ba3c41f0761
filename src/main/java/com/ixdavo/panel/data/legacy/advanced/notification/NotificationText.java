/*
 * Contract for a notification text setting with chainable setters, a preset from getDefault, and
 * loadDefaults to restore that preset.
 */
package com.ixdavo.panel.data.legacy.advanced.notification;

public interface NotificationText {
    boolean isCustomTextEnabled();

    NotificationText setCustomTextEnabled(boolean customTextEnabled);

    String getText();

    NotificationText setText(String text);

    void loadDefaults();

    NotificationText getDefault();

}
