/*
 * Contract for a notification sound setting: chainable setters for its enabled flag, uploaded
 * flag, name and URL, a preset from getDefault, and loadDefaults to restore that preset.
 */
package com.ixdavo.panel.data.legacy.advanced.notification;

public interface NotificationSound {
    boolean isCustomSoundEnabled();

    NotificationSound setCustomSoundEnabled(boolean customSoundEnabled);

    boolean isSoundUploaded();

    NotificationSound setSoundUploaded(boolean soundUploaded);

    String getSoundName();

    NotificationSound setSoundName(String soundName);

    String getSoundUrl();

    NotificationSound setSoundUrl(String soundUrl);

    void loadDefaults();

    NotificationSound getDefault();

}
