/*
 * Emergency sound setting whose preset, returned to loadDefaults, disables the custom sound, names
 * alarm.wav, marks nothing uploaded and leaves the URL empty.
 */
package com.ixdavo.panel.data.legacy.advanced.notification;

public class NotificationEmergencySound extends AbstractNotificationSound {
    public static final NotificationSound DEFAULT = new NotificationEmergencySound()
            .setCustomSoundEnabled(false)
            .setSoundName("alarm.wav")
            .setSoundUploaded(false)
            .setSoundUrl("");

    @Override
    public NotificationSound getDefault() {
        return DEFAULT;
    }
}
