/*
 * Progress sound setting whose preset, returned to loadDefaults, disables the custom sound, names
 * progress_sound.wav, marks nothing uploaded and leaves the URL empty.
 */
package com.ixdavo.panel.data.legacy.advanced.notification;

public class NotificationProgressTone extends AbstractNotificationSound {
    public static final NotificationSound DEFAULT = new NotificationProgressTone()
            .setCustomSoundEnabled(false)
            .setSoundName("progress_sound.wav")
            .setSoundUploaded(false)
            .setSoundUrl("");

    @Override
    public NotificationSound getDefault() {
        return DEFAULT;
    }
}
