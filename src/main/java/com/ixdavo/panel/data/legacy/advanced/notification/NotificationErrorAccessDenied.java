/*
 * Sound setting whose preset, returned to loadDefaults, disables the custom sound, names
 * call_err.wav, marks nothing uploaded and leaves the URL empty.
 */
package com.ixdavo.panel.data.legacy.advanced.notification;

public class NotificationErrorAccessDenied extends AbstractNotificationSound {
    public static final NotificationSound DEFAULT = new NotificationErrorAccessDenied()
            .setCustomSoundEnabled(false)
            .setSoundName("call_err.wav")
            .setSoundUploaded(false)
            .setSoundUrl("");

    @Override
    public NotificationSound getDefault() {
        return DEFAULT;
    }
}
