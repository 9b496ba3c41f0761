/*
 * Keeps the concierge settings as static state that is loaded from the XML file when the class is
 * first used and written back in full after each accepted change. addItem, editItem, deleteItems,
 * deleteAll and uploadCSVData change the in-memory list and then call save(), which writes the
 * flag, the code, the entry count and one dN block per entry. These methods, load and save are
 * synchronized on the class, so a change and its save run without another of them in between.
 */
package com.ixdavo.model;

import android.text.TextUtils;

import com.ixdavo.v700.dxml;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The concierge (management centre) ring group and its call code, kept in
 * /ixdavo/cfg/concierge.xml as /sys/enable, /sys/code, /sys/max and /sys/dN/{type,sipAccount,number}.
 */
public class SysConcierge {
    public static String url = "/ixdavo/cfg/concierge.xml";
    public static final int MAX = 10;

    public static int enable = 0;
    public static String call_code = "";
    public static ArrayList<ConciergeRingGroup> conciergeRingGroupList = new ArrayList<>();

    /** type: 1 = IP address, 2 = SIP address; sip: the SIP account (1 or 2). */
    public static class ConciergeRingGroup {
        public int type;
        public int sip;
        public String number;

        public ConciergeRingGroup(int type, int sip, String number) {
            this.type = type;
            this.sip = sip;
            this.number = number;
        }
    }

    static {
        // Runs once at class load, so the fields hold the file's values before any caller reads
        // them.
        load();
    }

    public static synchronized void load() {
        // The list is emptied before the file check, so a missing file leaves no entries while
        // enable and call_code keep their values.
        conciergeRingGroupList.clear();
        dxml p = new dxml();
        if (!p.load(url)) return;
        enable = p.getInt("/sys/enable", 0);
        call_code = p.getText("/sys/code", "");
        int max = p.getInt("/sys/max", 0);
        // Entries are read as d0 to d(max-1); a missing field falls back to type 1, account 1 and
        // an empty number.
        for (int i = 0; i < max; i++) {
            conciergeRingGroupList.add(new ConciergeRingGroup(p.getInt("/sys/d" + i + "/type", 1),
                    p.getInt("/sys/d" + i + "/sipAccount", 1), p.getText("/sys/d" + i + "/number", "")));
        }
    }

    public static synchronized void save() {
        dxml p = new dxml();
        p.setInt("/sys/enable", enable);
        p.setText("/sys/code", call_code);
        p.setInt("/sys/max", conciergeRingGroupList.size());
        for (int i = 0; i < conciergeRingGroupList.size(); i++) {
            ConciergeRingGroup g = conciergeRingGroupList.get(i);
            p.setInt("/sys/d" + i + "/type", g.type);
            p.setInt("/sys/d" + i + "/sipAccount", g.sip);
            p.setText("/sys/d" + i + "/number", g.number);
        }
        p.save(url);
    }

    public static boolean isMax() {
        return conciergeRingGroupList.size() >= MAX;
    }

    public static List<ConciergeRingGroup> getCenterRingGroup() {
        return conciergeRingGroupList;
    }

    public static synchronized void addItem(ConciergeRingGroup item) {
        if (isMax()) return;
        conciergeRingGroupList.add(item);
        save();
    }

    public static synchronized void editItem(int index, ConciergeRingGroup item) {
        if (index < 0 || index >= conciergeRingGroupList.size()) return;
        conciergeRingGroupList.set(index, item);
        save();
    }

    /** Deletes the entries at the ";"-separated indexes, e.g. "0;2". */
    public static synchronized void deleteItems(String indexes) {
        // Entries are gathered first and removed together, so each index refers to the list as it
        // was: "0;2" on [a, b, c] leaves [b]. Parts that are not numbers or are out of range are
        // skipped.
        ArrayList<ConciergeRingGroup> gone = new ArrayList<>();
        for (String s : indexes.split(";")) {
            try {
                int i = Integer.parseInt(s.trim());
                if (i >= 0 && i < conciergeRingGroupList.size()) gone.add(conciergeRingGroupList.get(i));
            } catch (NumberFormatException ignored) {
            }
        }
        conciergeRingGroupList.removeAll(gone);
        save();
    }

    public static synchronized void deleteAll() {
        conciergeRingGroupList.clear();
        save();
    }

    /**
     * Replaces the list with the rows of a CSV as exported (header, then type, number, SIP
     * account). 0 on success, -1 for an unreadable file or a bad row, -2 for more than MAX rows.
     */
    public static synchronized int uploadCSVData(String path) {
        // Rows go into a separate list, so a failing file leaves the current entries and the file
        // unchanged.
        ArrayList<ConciergeRingGroup> list = new ArrayList<>();
        try (BufferedReader b = new BufferedReader(new FileReader(path))) {
            String line = b.readLine(); // header
            while ((line = b.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                // Quotes are removed, and the limit -1 keeps empty trailing fields: "1,101," gives
                // three fields, and the empty third one means account 1.
                String[] f = line.replace("\"", "").split(",", -1);
                if (f.length < 2) return -1;
                int type = Integer.parseInt(f[0].trim());
                String number = f[1].trim();
                int sip = f.length > 2 && !TextUtils.isEmpty(f[2].trim()) ? Integer.parseInt(f[2].trim()) : 1;
                if (type < 1 || type > 3 || number.isEmpty()) return -1;
                list.add(new ConciergeRingGroup(type, sip, number));
                // Checked after adding, so exactly MAX rows pass and the eleventh returns -2.
                if (list.size() > MAX) return -2;
            }
        } catch (Exception e) {
            return -1;
        }
        // A file with only a header, or an empty file, passes with no rows and clears every entry.
        conciergeRingGroupList.clear();
        conciergeRingGroupList.addAll(list);
        save();
        return 0;
    }
}
