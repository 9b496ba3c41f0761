/*
 * Press sound setting whose preset, returned to loadDefaults, disables the custom sound, names
 * press.wav, marks nothing uploaded and leaves the URL empty.
 */
package com.ixdavo.panel.data.legacy.advanced.notification;

public class NotificationPressSound extends AbstractNotificationSound {
    public static final NotificationSound DEFAULT = new NotificationPressSound()
            .setCustomSoundEnabled(false)
            .setSoundName("press.wav")
            .setSoundUploaded(false)
            .setSoundUrl("");

    @Override
    public NotificationSound getDefault() {
        return DEFAULT;
    }
}
