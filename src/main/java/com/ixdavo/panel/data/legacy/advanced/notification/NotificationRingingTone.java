/*
 * Ringing sound setting whose preset, returned to loadDefaults, disables the custom sound, names
 * ringback.wav, marks nothing uploaded and leaves the URL empty.
 */
package com.ixdavo.panel.data.legacy.advanced.notification;

public class NotificationRingingTone extends AbstractNotificationSound {
    public static final NotificationSound DEFAULT = new NotificationRingingTone()
            .setCustomSoundEnabled(false)
            .setSoundName("ringback.wav")
            .setSoundUploaded(false)
            .setSoundUrl("")
            ;

    @Override
    public NotificationSound getDefault() {
        return DEFAULT;
    }
}
