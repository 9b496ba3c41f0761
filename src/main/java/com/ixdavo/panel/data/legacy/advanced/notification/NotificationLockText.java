/*
 * Lock text setting whose preset, returned to loadDefaults, disables custom text and empties the
 * text.
 */
package com.ixdavo.panel.data.legacy.advanced.notification;

public class NotificationLockText extends AbstractNotificationText {
    public static final NotificationText DEFAULT = new NotificationLockText()
            .setCustomTextEnabled(false)
            .setText("");

    @Override
    public NotificationText getDefault() {
        return DEFAULT;
    }
}
