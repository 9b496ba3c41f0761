/*
 * Error sound setting whose preset, returned to loadDefaults, disables the custom sound, names
 * card_err.wav, marks nothing uploaded and leaves the URL empty.
 */
package com.ixdavo.panel.data.legacy.advanced.notification;

public class NotificationErrorSound extends AbstractNotificationSound {
    public static final NotificationSound DEFAULT = new NotificationErrorSound()
            .setCustomSoundEnabled(false)
            .setSoundName("card_err.wav")
            .setSoundUploaded(false)
            .setSoundUrl("");

    @Override
    public NotificationSound getDefault() {
        return DEFAULT;
    }
}
