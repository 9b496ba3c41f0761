/*
 * Lock sound setting whose preset, returned to loadDefaults, disables the custom sound, names
 * unlock.wav, marks nothing uploaded and leaves the URL empty.
 */
package com.ixdavo.panel.data.legacy.advanced.notification;

public class NotificationLockSound extends AbstractNotificationSound {
    public static final NotificationSound DEFAULT = new NotificationLockSound()
            .setCustomSoundEnabled(false)
            .setSoundUploaded(false)
            .setSoundName("unlock.wav")
            .setSoundUrl("");

    @Override
    public NotificationSound getDefault() {
        return DEFAULT;
    }
}
