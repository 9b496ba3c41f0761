/*
 * Holds a custom-text flag and six prompt lines for the press notification, indexed 0 to 5. Unlike
 * the other text settings, it does not implement NotificationText and has no getDefault or
 * loadDefaults. Its setters return this so calls can chain.
 */
package com.ixdavo.panel.data.legacy.advanced.notification;

import java.util.Arrays;

public class NotificationPressText {
    public static final NotificationPressText DEFAULT = new NotificationPressText()
            .setCustomTextEnabled(false)
            .setText(0, "")
            .setText(1, "")
            .setText(2, "")
            .setText(3, "")
            .setText(4, "")
            .setText(5, "")
            ;

    private boolean isCustomTextEnabled;
    /**
     * Starts as six empty strings, so a new instance already has the same lines as DEFAULT. Any
     * index outside 0 to 5 makes setText and getText throw ArrayIndexOutOfBoundsException.
     */
    private String[] promptText = {"", "", "", "", "", ""};

    public boolean isCustomTextEnabled() {
        return isCustomTextEnabled;
    }

    public NotificationPressText setCustomTextEnabled(boolean customTextEnabled) {
        isCustomTextEnabled = customTextEnabled;
        return this;
    }
    public NotificationPressText setText(int line, String text) {
        promptText[line] = text;
        return this;
    }


    /**
     * Returns the internal array itself rather than a copy, so writes through it change this
     * object.
     */
    public String[] getTexts() {
        return promptText;
    }

    public String getText(int line) {
        return promptText[line];
    }

    @Override
    public String toString() {
        return "NotificationPressText{" +
                "isCustomTextEnabled=" + isCustomTextEnabled +
                ", promptText=" + Arrays.toString(promptText) +
                '}';
    }
}
