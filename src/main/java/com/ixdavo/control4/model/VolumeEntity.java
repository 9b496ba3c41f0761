/*
 * Mutable pair of int volume levels, ringer and speaker, both 0 until set; setters accept any
 * value without range checks.
 */
package com.ixdavo.control4.model;

public class VolumeEntity {
    private int ringer;
    private int speaker;

    public int getRinger() {
        return ringer;
    }

    public void setRinger(int ringer) {
        this.ringer = ringer;
    }

    public int getSpeaker() {
        return speaker;
    }

    public void setSpeaker(int speaker) {
        this.speaker = speaker;
    }
}
