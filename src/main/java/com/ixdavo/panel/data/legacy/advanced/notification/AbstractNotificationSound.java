/*
 * Holds the four settings of one notification sound and lets each concrete subclass reset them
 * from its own preset. The setters return this so calls can chain, and the subclasses use that
 * chaining to build their DEFAULT constants. loadDefaults copies every field from whatever
 * getDefault() returns, so a subclass only has to supply that preset object.
 */
package com.ixdavo.panel.data.legacy.advanced.notification;

public abstract class AbstractNotificationSound implements NotificationSound {
    private boolean customSoundEnabled;
    private boolean isSoundUploaded;
    private String soundName;
    private String soundUrl;

    @Override
    public boolean isCustomSoundEnabled() {
        return customSoundEnabled;
    }

    @Override
    public NotificationSound setCustomSoundEnabled(boolean customSoundEnabled) {
        this.customSoundEnabled = customSoundEnabled;
        return this;
    }

    @Override
    public boolean isSoundUploaded() {
        return isSoundUploaded;
    }

    @Override
    public NotificationSound setSoundUploaded(boolean soundUploaded) {
        isSoundUploaded = soundUploaded;
        return this;
    }

    @Override
    public String getSoundName() {
        return soundName;
    }

    @Override
    public NotificationSound setSoundName(String soundName) {
        this.soundName = soundName;
        return this;
    }

    @Override
    public String getSoundUrl() {
        return soundUrl;
    }

    @Override
    public NotificationSound setSoundUrl(String soundUrl) {
        this.soundUrl = soundUrl;
        return this;
    }

    /**
     * Calls getDefault() once per field and copies the flags and strings. A subclass whose
     * getDefault() returns null makes the first line throw NullPointerException.
     */
    @Override
    public void loadDefaults() {
        this.customSoundEnabled = this.getDefault().isCustomSoundEnabled();
        this.isSoundUploaded = this.getDefault().isSoundUploaded();
        this.soundName = this.getDefault().getSoundName();
        this.soundUrl = this.getDefault().getSoundUrl();
    }

    @Override
    public String toString() {
        return "AbstractNotificationSound{" +
                "customSoundEnabled=" + customSoundEnabled +
                ", isSoundUploaded=" + isSoundUploaded +
                ", soundName='" + soundName + '\'' +
                ", soundUrl='" + soundUrl + '\'' +
                '}';
    }
}
