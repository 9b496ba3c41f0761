/*
 * Every access setting lives in static fields, read from the XML when the class first initialises
 * and written back by save. walk and pwds list each setting once with a read/write flag, so load
 * and save cannot drift apart. Relays are numbered 0 to RELAY_MAX - 1, of which the model shows
 * two or three, and the configured locks follow them as runtime_index RELAY_MAX + j. Opening a
 * relay sends a dmsg and stamps lock_ts, so onRelayEdge can tell a relay the app opened from one
 * opened by DTMF during a call. Reports reach the centre only when CMS is on.
 */
package com.ixdavo.misc;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixdavo.model.person.RelayResult;
import com.ixdavo.panel.R;
import com.ixdavo.port.bean.RelayItem;
import com.ixdavo.talkhelper.TalkHelper;
import com.ixdavo.v700.Constants;
import com.ixdavo.v700.DateUtils;
import com.ixdavo.v700.Model;
import com.ixdavo.v700.dmsg;
import com.ixdavo.v700.dxml;
import com.ixdavo.v700.sys;

import java.util.ArrayList;
import java.util.List;

/**
 * Relays and access control, kept in /ixdavo/cfg/sys_access.xml. Relays are opened by the device
 * over dmsg; the relay count comes from the model.
 */
public class SysAccess {
    public static String url = "/ixdavo/cfg/sys_access.xml";
    /**
     * Stays false while the file cannot be loaded; the settings then keep their initial values.
     */
    public static Boolean loadSuccess = false;
    /**
     * Sizes lock_ts and the per-relay arrays of lock, and is the first runtime_index given to the
     * locks.
     */
    public static final int RELAY_MAX = 3;

    /** Time each relay was last opened; 0 while closed. */
    public static long[] lock_ts = new long[RELAY_MAX];

    public static class admin {
        public static int enable = 0;
        public static String card = "123456";
    }

    public static class lock {
        public static final String[] default_dtmfs = {"#", "0", "*"};
        /**
         * Eight slots, so walk stores p_0 to p_7; slot 0 starts as "0000" and the others start as
         * "....".
         */
        public static String[] passwd = {"0000", "....", "....", "....", "....", "....", "....", "...."};
        public static int timeout = 3;
        public static int delay = 0;
        /**
         * The per-relay arrays below all have RELAY_MAX entries and are indexed by relay number.
         */
        public static int[] timeouts = {3, 3, 3};
        public static int[] delays = {0, 0, 0};
        public static String[] dtmfs = {"#", "0", "*"};
        public static String[] relayNames = {"", "", ""};
        /**
         * 1 = relay in use; checkRelayStatus drops relays whose status is 0.
         */
        public static int[] relayStatus = {1, 1, 1};

        /** True when data is one of the lock passwords; unused slots hold "....". */
        public static boolean verify(String data) {
            if (TextUtils.isEmpty(data)) return false;
            for (String p : passwd) {
                if (data.equals(p)) return true;
            }
            return false;
        }
    }

    public static class elev {
        /**
         * Sent as /params/to with every lift call.
         */
        public static int to = 1;
    }

    public static class security {
        public static int enable = 0;
    }

    public static class selectRelay {
        public static int enable = 0;
    }

    public static class externalModule {
        public static int enable = 0;
        public static String mode = "";
    }

    public static class LockItem {
        public int index;
        public int type; // 1 = electric lock
        public int status = 1;
        public String name = "";
        public String dtmf = "";
        public int timeout = 3;
        public int delay = 0;
        public int mode = 0;
        /** The index the lock is opened under, after the relays. */
        public int runtime_index;

        @Override
        public String toString() {
            return "LockItem{index=" + index + ", type=" + type + ", status=" + status + ", name=" + name + "}";
        }
    }

    /**
     * Rebuilt by load and returned live by getLockItemList, so changes callers make to it are what
     * save writes.
     */
    private static final ArrayList<LockItem> lockItemList = new ArrayList<>();

    static {
        // The first use of the class reads the file, so the settings are filled before any getter
        // runs.
        load();
    }

    public static void load() {
        dxml p = new dxml();
        // When the file cannot be loaded nothing changes, including the lock list and the PIN
        // list.
        if (!p.load(url)) return;
        walk(p, false);
        pwds(p, false);
        // Cleared only after the file has loaded, so a failed reload keeps the old locks; a
        // missing count gives an empty list.
        lockItemList.clear();
        int count = p.getInt("/access/lockList/count", 0);
        for (int j = 0; j < count; j++) {
            LockItem item = new LockItem();
            walk(p, false, "/access/lockList/item_" + j + "/", item, j);
            // The locks follow the relays: with RELAY_MAX 3, lock 0 opens as index 3 and lock 1 as
            // index 4.
            item.runtime_index = RELAY_MAX + j;
            lockItemList.add(item);
        }
        loadSuccess = true;
    }

    /** Writes the live values over the file, keeping its other entries. */
    public static void save() {
        dxml p = new dxml();
        // The result is ignored: with no file, the save starts from an empty document and writes
        // every setting.
        p.load(url);
        walk(p, true);
        pwds(p, true);
        // The whole list is removed first so items past the new size do not remain; an empty list
        // leaves no lockList node, which load reads as count 0.
        p.removeElement("/access/lockList");
        if (!lockItemList.isEmpty()) {
            p.setInt("/access/lockList/count", lockItemList.size());
            for (int j = 0; j < lockItemList.size(); j++) {
                walk(p, true, "/access/lockList/item_" + j + "/", lockItemList.get(j), j);
            }
        }
        p.save(url);
    }

    /**
     * Reads (w false; a missing entry gives its factory value) or writes (w true) each setting, so
     * one list serves load and save.
     */
    private static void walk(dxml p, boolean w) {
        // Each line both reads and writes; on a read a missing entry gives the default in its last
        // argument.
        admin.enable = num(p, w, "/access/admin/enable", admin.enable, 0);
        admin.card = text(p, w, "/access/admin/card", admin.card, "123456");
        lock.timeout = num(p, w, "/access/lock/timeout", lock.timeout, 3);
        lock.delay = num(p, w, "/access/lock/delay", lock.delay, 0);
        for (int i = 0; i < RELAY_MAX; ++i) {
            lock.timeouts[i] = num(p, w, "/access/lock/timeouts_" + i, lock.timeouts[i], 3);
            lock.delays[i] = num(p, w, "/access/lock/delays_" + i, lock.delays[i], 0);
            lock.dtmfs[i] = text(p, w, "/access/lock/dtmfs_" + i, lock.dtmfs[i], lock.default_dtmfs[i]);
            lock.relayNames[i] = text(p, w, "/access/lock/relay_name_" + i, lock.relayNames[i], "");
            lock.relayStatus[i] = num(p, w, "/access/lock/relay_status_" + i, lock.relayStatus[i], 1);
        }
        for (int i = 0; i < lock.passwd.length; ++i) {
            lock.passwd[i] = text(p, w, "/access/lock/p_" + i, lock.passwd[i], "....");
        }
        elev.to = num(p, w, "/access/elev/to", elev.to, 1);
        security.enable = num(p, w, "/access/security/enable", security.enable, 0);
        selectRelay.enable = num(p, w, "/access/selectRelay/enable", selectRelay.enable, 0);
        externalModule.enable = num(p, w, "/access/external_module/enable", externalModule.enable, 0);
        // The mode is trimmed both on save and on load.
        if (w) p.setText("/access/external_module/mode", normalizeExternalMode(externalModule.mode));
        else externalModule.mode = normalizeExternalMode(p.getText("/access/external_module/mode", ""));
    }

    /**
     * The public PIN codes (PwdAccess.pwdList) as /access/lock/pw_i, pd_i and el_i, the entries
     * SysBackup reads: empty ones are skipped on load, and a save drops those past the list's end.
     */
    private static void pwds(dxml p, boolean w) {
        // The live list of PwdAccess: a load clears it and refills it from the file.
        List<PwdData> list = PwdAccess.INSTANCE.getPwdList();
        // The lock column is only read and written on models with an electric lock; elsewhere
        // loaded PINs get 0.
        boolean el = Model.INSTANCE.supportElectricLock();
        if (!w) list.clear();
        for (int i = 0; i < Model.INSTANCE.getMaxPwdNum(); i++) {
            String pw = "/access/lock/pw_" + i, pd = "/access/lock/pd_" + i, lock = "/access/lock/el_" + i;
            // Empty slots are skipped, so list positions close up: pw_0 empty and pw_1 "1234" give
            // list[0] = "1234", which the next save writes as pw_0.
            if (!w && !TextUtils.isEmpty(p.getText(pw, ""))) {
                list.add(new PwdData(p.getText(pw), p.getText(pd, ""), el ? p.getInt(lock, 0) : 0));
            } else if (w && i < list.size()) {
                p.setText(pw, list.get(i).getPwd());
                p.setText(pd, list.get(i).getRelays());
                if (el) p.setInt(lock, list.get(i).getElectricLock());
            } else if (w) {
                p.removeElement(pw);
                p.removeElement(pd);
                p.removeElement(lock);
            }
        }
    }

    private static void walk(dxml p, boolean w, String prefix, LockItem item, int j) {
        // A missing index falls back to the item's position j.
        item.index = num(p, w, prefix + "index", item.index, j);
        item.type = num(p, w, prefix + "type", item.type, 1);
        item.status = num(p, w, prefix + "status", item.status, 1);
        item.name = text(p, w, prefix + "name", item.name, "");
        item.dtmf = text(p, w, prefix + "dtmf", item.dtmf, "");
        item.timeout = num(p, w, prefix + "timeout", item.timeout, 3);
        item.delay = num(p, w, prefix + "delay", item.delay, 0);
        item.mode = num(p, w, prefix + "mode", item.mode, 0);
    }

    /**
     * On a write v is stored and returned unchanged, so the caller's assignment keeps its value;
     * on a read the file's value or def comes back.
     */
    private static int num(dxml p, boolean w, String path, int v, int def) {
        if (w) p.setInt(path, v);
        return w ? v : p.getInt(path, def);
    }

    private static String text(dxml p, boolean w, String path, String v, String def) {
        if (w) p.setText(path, v);
        return w ? v : p.getText(path, def);
    }

    /** Factory values (SysBackup.SysAccess.reset gives the same). */
    public static void reset() {
        admin.enable = 0;
        admin.card = "123456";
        lock.timeout = 3;
        lock.delay = 0;
        for (int i = 0; i < RELAY_MAX; ++i) {
            lock.timeouts[i] = 3;
            lock.delays[i] = 0;
            lock.dtmfs[i] = lock.default_dtmfs[i];
            lock.relayNames[i] = "";
            lock.relayStatus[i] = 1;
        }
        for (int i = 0; i < lock.passwd.length; ++i) lock.passwd[i] = "....";
        lock.passwd[0] = "0000";
        elev.to = 1;
        security.enable = 0;
        selectRelay.enable = 0;
        externalModule.enable = 0;
        externalModule.mode = "";
    }

    /**
     * Returns RELAY_MAX, whatever the model; getVisibleRelayCount gives the ones the model shows.
     */
    public static int getTotalRelayCount() {
        return RELAY_MAX;
    }

    public static int getVisibleRelayCount() {
        return Model.INSTANCE.isThreeRelays() ? 3 : 2;
    }

    public static boolean isRelayIndexSupported(int index) {
        return index >= 0 && index < getVisibleRelayCount();
    }

    /** The index when it is a visible relay, else -1. */
    public static int normalizeRelayIndex(int index) {
        // For example, relay 2 on a two-relay model gives -1.
        return isRelayIndexSupported(index) ? index : -1;
    }

    /** "0;2", "0,2" or "0;;2;" give "0;2": visible relay indices only, each once, in order. */
    public static String normalizeRelayList(String relays) {
        if (TextUtils.isEmpty(relays)) return "";
        ArrayList<String> out = new ArrayList<>();
        // Both separators are accepted; empty or non-numeric pieces fail to parse and are dropped.
        // For example, "2;0;2" on a three-relay model gives "2;0": input order is kept, not
        // sorted.
        for (String s : relays.split("[;,]")) {
            s = s.trim();
            try {
                int i = Integer.parseInt(s);
                if (isRelayIndexSupported(i) && !out.contains(s)) out.add(s);
            } catch (NumberFormatException e) {
                // not a relay index
            }
        }
        return TextUtils.join(";", out);
    }

    public static String normalizeExternalMode(String mode) {
        return mode == null ? "" : mode.trim();
    }

    public static String getRelayDisplayName(int index) {
        // Relay names are numbered from 1: index 0 without a name gives "Relay1".
        if (index >= 0 && index < RELAY_MAX && !TextUtils.isEmpty(lock.relayNames[index])) {
            return lock.relayNames[index];
        }
        return "Relay" + (index + 1);
    }

    public static String getRelayDisplayName(Context context, int index) {
        if (index >= 0 && index < RELAY_MAX && !TextUtils.isEmpty(lock.relayNames[index])) {
            return lock.relayNames[index];
        }
        // Same rule as above, with the localised word for relay.
        return context.getString(R.string.relay) + (index + 1);
    }

    public static String formatRelayNameForUi(String name) {
        return name == null ? "" : name.trim();
    }

    public static List<LockItem> getLockItemList() {
        return lockItemList;
    }

    /** The first lock of type 1 on models that have one, else null. */
    public static LockItem getElectricLock() {
        if (!Model.INSTANCE.supportElectricLock()) return null;
        for (LockItem item : lockItemList) {
            // Type 1 marks an electric lock, so the first such item in list order is returned.
            if (item.type == 1) return item;
        }
        return null;
    }

    public static String getElectricLockDisplayName() {
        LockItem item = getElectricLock();
        // An unnamed or missing lock falls back to the fixed English name.
        return item != null && !TextUtils.isEmpty(item.name) ? item.name : "Electric lock";
    }

    public static String getElectricLockDisplayName(Context context) {
        return getElectricLockDisplayName();
    }

    /** Names of the locks, ";"-joined (display names when display is set, else indices). */
    public static String getRelayLockStr(List<LockItem> list, boolean display) {
        if (list == null || list.isEmpty()) return "";
        ArrayList<String> out = new ArrayList<>();
        for (LockItem item : list) {
            // A lock without a name shows as the electric lock's display name.
            out.add(display ? (TextUtils.isEmpty(item.name) ? getElectricLockDisplayName() : item.name) : String.valueOf(item.index));
        }
        return TextUtils.join(";", out);
    }

    public static String getRelayLockRuntimeIndexStr(List<LockItem> list) {
        if (list == null || list.isEmpty()) return "";
        ArrayList<String> out = new ArrayList<>();
        // Runtime indices, as openRelay receives them: for example, two locks give "3;4".
        for (LockItem item : list) out.add(String.valueOf(item.runtime_index));
        return TextUtils.join(";", out);
    }

    /** Relays indices whose flag is "1" in a "1"/"0" array. */
    public static List<Integer> getUnlockRelayIndices(String[] indexes) {
        ArrayList<Integer> out = new ArrayList<>();
        if (indexes == null) return out;
        for (int i = 0; i < indexes.length; i++) {
            // The position in the array is the relay index: {"1", "0", "1"} gives [0, 2].
            if ("1".equals(indexes[i])) out.add(i);
        }
        return out;
    }

    public static List<RelayItem> buildCurrentRelayItems(Context context, int[] checked, boolean electricLockChecked) {
        ArrayList<RelayItem> out = new ArrayList<>();
        // One entry per visible relay, checked when checked[i] is 1; the electric lock, if any,
        // follows at its runtime_index, marked as a lock by the last argument.
        for (int i = 0; i < getVisibleRelayCount(); i++) {
            out.add(new RelayItem(checked != null && i < checked.length && checked[i] == 1, i, getRelayDisplayName(context, i), false));
        }
        LockItem el = getElectricLock();
        if (el != null) {
            out.add(new RelayItem(electricLockChecked, el.runtime_index, getElectricLockDisplayName(context), true));
        }
        return out;
    }

    /**
     * Drops the relays and locks that are switched off (status 0) or not on this model. Null when
     * nothing is left to open.
     */
    public static RelayResult checkRelayStatus(RelayResult result) {
        if (result == null) return null;
        ArrayList<String> relays = new ArrayList<>();
        // Normalising first keeps only visible relays, so each index is within relayStatus; the
        // empty string that split gives for an empty list is skipped.
        for (String s : normalizeRelayList(result.getRelays()).split(";")) {
            if (!s.isEmpty() && lock.relayStatus[Integer.parseInt(s)] != 0) relays.add(s);
        }
        ArrayList<LockItem> locks = new ArrayList<>();
        if (result.getElectricLockList() != null) {
            for (LockItem item : result.getElectricLockList()) {
                // Null lock items are skipped along with locks whose status is 0.
                if (item != null && item.status != 0) locks.add(item);
            }
        }
        if (relays.isEmpty() && locks.isEmpty()) return null;
        // The electric-lock flag of the input is passed on unchanged.
        return new RelayResult(TextUtils.join(";", relays), result.getElectricLock(), locks);
    }

    /** Opens the relays flagged "1" and the given locks, and plays the unlock prompt once. */
    public static void unlockSoundOnce(String[] relays, boolean talking, boolean sound, ArrayList<LockItem> locks) {
        boolean opened = false;
        // Bounded by both the array and RELAY_MAX; flagged relays that the model does not show are
        // skipped.
        for (int i = 0; relays != null && i < relays.length && i < RELAY_MAX; i++) {
            if ("1".equals(relays[i]) && isRelayIndexSupported(i)) {
                openRelay(i, lock.timeouts[i], lock.delays[i]);
                opened = true;
            }
        }
        if (locks != null) {
            for (LockItem item : locks) {
                // Locks open by runtime_index with their own timeout and delay; they are not
                // checked against the model here.
                openRelay(item.runtime_index, item.timeout, item.delay);
                opened = true;
            }
        }
        // One tone at most, and only when something opened, sound is asked for, and no talk is in
        // progress.
        if (opened && sound && !talking) {
            // The custom key lets a configured unlock tone replace modify_success.
            Sound.play(Sound.modify_success, Sound.VOLUME_TYPE_PROMPT, "unlock_success");
        }
    }

    public static void unlockSoundOnce(String[] relays, boolean talking) {
        unlockSoundOnce(relays, talking, true, null);
    }

    /**
     * A relay switched (/ui/v170/relay). One that the app did not open, switching on during a call, was opened by the
     * far end's DTMF code (lock.dtmfs): the talk screen logs it as an intercom unlock (Constants.ACTION_UNLOCK_EVENT).
     */
    public static void onRelayEdge(int index, int onoff) {
        // Nothing is logged when the relay switches off, is out of range, has a live lock_ts stamp
        // (the app opened it), or no talk is running.
        if (onoff == 0 || index < 0 || index >= RELAY_MAX || lock_ts[index] != 0 || !TalkHelper.INSTANCE.isTalking()) return;
        Intent intent = new Intent(Constants.BROADCAST.ACTION_UNLOCK_EVENT);
        intent.putExtra(Constants.ACTION_KEY.ACTION_KEY_UNLOCK_RESULT, new SysUnlockLog.UnlockLog("", "", 0, SysUnlockLog.UNLOCK_TYPE_INTERCOM,
                TalkHelper.getCurrentPeerHost(), 0, String.valueOf(index), DateUtils.getTimeInMillisWithDST()));
        // SysTalk.mContext must be set before a relay edge arrives.
        SysTalk.mContext.sendBroadcast(intent);
    }

    /** Emergency door: rule 0 holds the relays open, rule 1 pulses them. */
    public static void urgentDoorSoundOnce(List<Integer> relayList, int rule) {
        if (relayList == null) return;
        for (Integer i : relayList) {
            if (i == null || !isRelayIndexSupported(i)) continue;
            dxml p = new dxml();
            p.setInt("/params/index", i);
            p.setInt("/params/rule", rule);
            new dmsg().to("/control/relay/urgent", p.toString());
            // Rule 0 stamps the relay as opened by the app, so onRelayEdge ignores the hold; no
            // timer clears that stamp. Rule 1 clears it.
            lock_ts[i] = rule == 0 ? System.currentTimeMillis() : 0;
        }
    }

    private static void openRelay(int index, int timeout, int delay) {
        dxml p = new dxml();
        p.setInt("/params/index", index);
        p.setInt("/params/timeout", timeout);
        p.setInt("/params/delay", delay);
        new dmsg().to("/control/relay/unlock", p.toString());
        // Only relays get stamps; lock runtime indices start at RELAY_MAX and would fall outside
        // lock_ts.
        if (index < RELAY_MAX) {
            final long ts = System.currentTimeMillis();
            lock_ts[index] = ts;
            new Thread(() -> {
                try {
                    // Waits the relay's whole cycle: for example, delay 0 and timeout 3 clear the
                    // stamp after 3000 ms.
                    Thread.sleep((delay + timeout) * 1000L);
                } catch (InterruptedException ignored) {
                }
                // The stamp is cleared only if no newer open has restamped the relay in the
                // meantime, so an early thread cannot cut short a later opening.
                if (lock_ts[index] == ts) lock_ts[index] = 0;
            }).start();
        }
    }

    /** Calls the lift to the given floor and room (mode 0). */
    public static void elev(int floor, int room) {
        // The device's own building and unit are used.
        elevWall(sys.talk.building, sys.talk.unit, floor, room);
    }

    /** Calls the lift for building, unit, floor and room (mode 1 wall station). */
    public static void elevWall(int building, int unit, int floor, int room) {
        dxml p = new dxml();
        p.setInt("/params/building", building);
        p.setInt("/params/unit", unit);
        p.setInt("/params/floor", floor);
        p.setInt("/params/family", room);
        p.setInt("/params/to", elev.to);
        new dmsg().to("/control/elev", p.toString());
    }

    /** Reports an access event to the management centre (CMS). */
    public static void logger(int b, int u, int f, int r, String card, int result) {
        toCenter("/msg/access/logger", b, u, f, r, card, result);
    }

    /** Disarms the room's security when its card opens the door. */
    public static void security(int b, int u, int f, int r, String card) {
        toCenter("/msg/access/security", b, u, f, r, card, 1);
    }

    /** Sends the tamper alarm to the management centre. */
    public static void sendTramp() {
        toCenter("/msg/alarm/tamper", sys.talk.building, sys.talk.unit, 0, 0, "", 1);
    }

    private static void toCenter(String event, int b, int u, int f, int r, String card, int result) {
        // Without CMS or a server address, the report is dropped without notice.
        if (sys.talk.cms_enable == 0 || TextUtils.isEmpty(sys.talk.server)) return;
        dxml p = new dxml();
        p.setText("/params/event_url", event);
        p.setText("/params/to", sys.talk.server);
        p.setInt("/params/building", b);
        p.setInt("/params/unit", u);
        p.setInt("/params/floor", f);
        p.setInt("/params/family", r);
        p.setText("/params/card", card);
        p.setInt("/params/result", result);
        // The centre is reached through /talk/center/to, which takes the event path and target
        // from the params.
        new dmsg().to("/talk/center/to", p.toString());
    }
}
