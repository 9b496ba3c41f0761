/*
 * Tone ids index NAMES, so the int constants must stay in step with the order of the array. play
 * first finds a path (a custom file when customKey names an item whose file exists, else the stock
 * wav for the id), then takes the volume from level and starts a MediaPlayer. One-shot players
 * release themselves when they finish; looping ones are returned so the caller can end them with
 * stop. Custom items are cached in customItems, built on the first lookup and rebuilt by
 * loadAlarmSoundPoolMap, both under the map's lock.
 */
package com.ixdavo.misc;

import android.media.MediaPlayer;
import android.text.TextUtils;

import com.ixdavo.v700.LogUtils;
import com.ixdavo.v700.sys;
import com.ixdavo.v700.utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Prompt tones and their volumes. Each tone is the file /ixdavo/data/prompt/NAME.wav, NAME being
 * the constant's name; a custom tone set for an event (sys.volume.custom_prompt_*) replaces it.
 * The volumes are kept in sys.volume and saved with sys.
 */
public class Sound {
    private static final String TAG = "Sound";
    public static final String PROMPT_DIR = "/ixdavo/data/prompt/";

    public static final int VOLUME_TYPE_PROMPT = 0;
    public static final int VOLUME_TYPE_ALARM = 1;
    public static final int VOLUME_TYPE_KEYPAD = 2;
    public static final int VOLUME_TYPE_INTERCOM = 3;

    /**
     * Position i is the file name for id i: for example, id 15 (alarm) plays PROMPT_DIR +
     * "alarm.wav".
     */
    private static final String[] NAMES = {"modify_success", "modify_failed", "OrderModifyFailed",
            "OrderCardFailed", "OrderCallFailed", "OrderPasswdErr", "OrderPress", "OrderCardSuccess",
            "call_err", "card_err", "defence_cancel", "AdminRelay", "add_relay2", "add_relay3", "del",
            "alarm", "ringback"};
    public static final int modify_success = 0;
    public static final int modify_failed = 1;
    public static final int OrderModifyFailed = 2;
    public static final int OrderCardFailed = 3;
    public static final int OrderCallFailed = 4;
    public static final int OrderPasswdErr = 5;
    public static final int OrderPress = 6;
    public static final int OrderCardSuccess = 7;
    public static final int call_err = 8;
    public static final int card_err = 9;
    public static final int defence_cancel = 10;
    public static final int AdminRelay = 11;
    public static final int add_relay2 = 12;
    public static final int add_relay3 = 13;
    public static final int del = 14;
    public static final int alarm = 15;
    public static final int ringback = 16;

    /**
     * Keyed by event name (VoicePromptItem's constants); play looks items up by customKey.
     */
    private static final Map<String, VoicePromptItem> customItems = new HashMap<>();

    public static void play(int id, int volumeType, String customKey) {
        play(id, false, volumeType, customKey);
    }

    /** Plays the tone; returns the player (to stop a looping tone), or null when there is no file. */
    public static MediaPlayer play(int id, boolean loop, int volumeType, String customKey) {
        String path = path(id, customKey);
        if (path == null) return null;
        float v = level(volumeType);
        MediaPlayer player = null;
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            player.setLooping(loop);
            player.setVolume(v, v);
            // A one-shot player frees itself when done, so the caller need not keep it; a looping
            // one never completes and must be stopped.
            if (!loop) player.setOnCompletionListener(MediaPlayer::release);
            // prepare is synchronous, so the file is read before start, and a bad file ends in the
            // catch.
            player.prepare();
            player.start();
            return player;
        } catch (Exception e) {
            LogUtils.INSTANCE.e(TAG, "play " + path + ": " + e);
            // A player that failed after being created is released here, and the caller gets null
            // as it does when no file exists.
            if (player != null) player.release();
            return null;
        }
    }

    /** During a talk the tone plays once at prompt volume, without a custom replacement. */
    public static void playPromptInTalking(int id) {
        play(id, false, VOLUME_TYPE_PROMPT, null);
    }

    public static void stop(MediaPlayer player) {
        if (player == null) return;
        try {
            // stop throws IllegalStateException when the player is in a state that cannot stop;
            // that is ignored so release still runs.
            player.stop();
        } catch (IllegalStateException ignored) {
        }
        player.release();
    }

    /** Sets a volume in sys.volume; the caller saves sys. The intercom level is stored mirrored (5 - v, -1 = off). */
    public static void setVolume(int type, int vol) {
        switch (type) {
            case VOLUME_TYPE_KEYPAD:
                sys.volume.keypad = vol;
                break;
            case VOLUME_TYPE_ALARM:
                sys.volume.alarm = vol;
                break;
            case VOLUME_TYPE_INTERCOM:
                // For example, vol 2 is stored as 3 and vol 5 as 0, while -1 stays -1.
                sys.volume.talk = vol == -1 ? -1 : 5 - vol;
                // The stored (mirrored) value is also passed to utils.setTalkVolume at once; the
                // other types take effect on the next play.
                utils.setTalkVolume(sys.volume.talk);
                break;
            default:
                sys.volume.prompt = vol;
        }
    }

    public static int volume() {
        return sys.volume.sys;
    }

    /** Rebuilds the custom tone items from sys.volume, one per event name. */
    public static void loadAlarmSoundPoolMap() {
        synchronized (customItems) {
            customItems.clear();
            put(VoicePromptItem.CALLING, sys.volume.custom_prompt_calling_path, sys.volume.custom_prompt_calling_filename, "ringback");
            put(VoicePromptItem.CALL_NO_ANSWER, sys.volume.custom_prompt_call_no_answer_path, sys.volume.custom_prompt_call_no_answer_filename, "OrderCallFailed");
            put(VoicePromptItem.TAMPER_ALARM, sys.volume.custom_prompt_tamper_alarm_path, sys.volume.custom_prompt_tamper_alarm_filename, "alarm");
            put(VoicePromptItem.UNLOCK_FAILED, sys.volume.custom_prompt_unlock_failed_path, sys.volume.custom_prompt_unlock_failed_filename, "OrderCardFailed");
            put(VoicePromptItem.UNLOCK_SUCCESS, sys.volume.custom_prompt_unlock_success_path, sys.volume.custom_prompt_unlock_success_filename, "modify_success");
        }
    }

    private static void put(String event, String path, String name, String def) {
        // Each item keeps both the custom file and the stock file it replaces; hasCustom is true
        // only if path named an existing file when the map was built.
        customItems.put(event, new VoicePromptItem(event, path, PROMPT_DIR + def + ".wav", name, def + ".wav",
                !TextUtils.isEmpty(path) && new File(path).isFile()));
    }

    public static Map<String, VoicePromptItem> getCustomVoicePromptItemList() {
        synchronized (customItems) {
            if (customItems.isEmpty()) loadAlarmSoundPoolMap();
            // The live map is returned, not a copy, so callers see later rebuilds.
            return customItems;
        }
    }

    private static String path(int id, String customKey) {
        if (customKey != null) {
            VoicePromptItem item = getCustomVoicePromptItemList().get(customKey);
            // The file is checked again at play time, since it may have been removed after the map
            // was built; then the stock tone is used.
            if (item != null && item.getHasCustom() && new File(item.getCustomFilePath()).isFile()) {
                return item.getCustomFilePath();
            }
        }
        // An unknown id gives null, so play returns null without playing or logging.
        if (id < 0 || id >= NAMES.length) return null;
        File f = new File(PROMPT_DIR + NAMES[id] + ".wav");
        return f.isFile() ? f.getPath() : null;
    }

    private static float level(int type) {
        int max = sys.volume.MAX;
        int v;
        switch (type) {
            case VOLUME_TYPE_KEYPAD:
                v = sys.volume.keypad;
                break;
            case VOLUME_TYPE_ALARM:
                v = sys.volume.alarm;
                // Alarm levels are divided by MAX + 1, so an alarm level of MAX plays a little
                // below full volume.
                max = max + 1;
                break;
            case VOLUME_TYPE_INTERCOM:
                // The talk level is stored mirrored, so MAX - talk reads it back; -1 (off) gives
                // 0.
                v = sys.volume.talk < 0 ? 0 : max - sys.volume.talk;
                break;
            default:
                v = sys.volume.prompt;
        }
        // MediaPlayer.setVolume takes 0 to 1; for example, a prompt level equal to MAX gives 1.0,
        // and levels out of range are clamped.
        return Math.max(0f, Math.min(1f, v / (float) max));
    }
}
