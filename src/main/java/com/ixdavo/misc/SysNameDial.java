/*
 * Directory of names mapped to an id and an ip, held in the fixed array mName, whose first mMax
 * slots are live, and stored in name.xml. set adds, updates or removes an entry by exact name.
 * When api is non-zero, set only stamps mTs, and process later writes the file once more than a
 * second has passed. search filters names with match, either by keypad digits or by
 * case-insensitive prefix, depending on mNameMode.
 */
package com.ixdavo.misc;

import com.ixdavo.v700.dxml;

import java.util.ArrayList;
import java.util.List;

public class SysNameDial {

	public static class __Name {
		public String id;
		public String name;
		public String ip;
		public int type;

		@Override
		public String toString() {
			return "__Name{" +
					"id='" + id + '\'' +
					", name='" + name + '\'' +
					", ip='" + ip + '\'' +
					'}';
		}
	}

	public final static int MAX = 2000;
	public static int mNameMode = 1;// 0:digit,1:word
	public static int mMax = 0;
	public static __Name mName[] = new __Name[MAX];

	private static long mTs = 0;
	private static String key_0_9[] = {"0","1.","2ABCabc","3DEFdef","4GHIghi","5JKLjkl","6MNOmno","7PQRSpqrs","8TUVtuv","9WXYZwxyz"};

	/**
	 * Returns a new array holding the first mMax references; the __Name objects themselves are
	 * shared with mName.
	 */
	public static __Name[] getData() {
		__Name[] dd = new __Name[mMax];
		for (int i = 0; i < mMax; i++) {
			dd[i] = mName[i];
		}
		return dd;
	}

	public static void load() {
		dxml p = new dxml();
		p.load("/ixdavo/cfg/name.xml");
		mMax = p.getInt("/sys/max", 0);
		for (int i = 0; i < mMax; i++) {
			mName[i] = new __Name();
			String s = "/sys/n" + i + "/id";
			mName[i].id = p.getText(s);
			s = "/sys/n" + i + "/name";
			mName[i].name = p.getText(s);
			s = "/sys/n" + i + "/ip";
			mName[i].ip = p.getText(s);
		}
	}

	public static void save() {
		dxml p = new dxml();
		p.setInt("/sys/max", mMax);
		for (int i = 0; i < mMax; i++) {
			String s = "/sys/n" + i + "/id";
			p.setText(s, mName[i].id);
			s = "/sys/n" + i + "/name";
			p.setText(s, mName[i].name);
			s = "/sys/n" + i + "/ip";
			p.setText(s, mName[i].ip);
			s = "/sys/n" + i + "/type";
			p.setInt(s, mName[i].type);
		}
		p.save("/ixdavo/cfg/name.xml");
	}

	/**
	 * Names are compared exactly and case-sensitively. The first match's id wins, and null means
	 * no match.
	 */
	public static String get(String name) {
		for (int i = 0; i < mMax; i++) {
			if (mName[i].name.equals(name) == true) {
				return mName[i].id;
			}
		}
		return null;
	}

	/**
	 * Only the count is reset; the old objects stay in the array until they are overwritten.
	 */
	public static void clear() {
		mMax = 0;
		save();
	}

	public static void set(String name, String id, String ip, int api) {
		if (name == null) {
			return;
		}
		for (int i = 0; i < mMax; i++) {
			if (mName[i].name.equals(name) == true) {
				if (id == null) {
					// Removal moves the last entry into slot i, so order is not kept; for example,
					// removing slot 0 of A,B,C leaves C,B.
					mName[i] = mName[mMax - 1];
					mMax--;
				} else {
					mName[i].id = id;
					mName[i].ip = ip;
				}
				if (api != 0) {
					mTs = System.currentTimeMillis();
				} else {
					save();
				}
				return;
			}
		}
		// An unknown name with a null id does nothing, and a new name is ignored once 2000 entries
		// exist.
		if (id == null) {
			return;
		} else if (mMax >= MAX) {
			return;
		}
		mName[mMax] = new __Name();
		mName[mMax].id = id;
		mName[mMax].name = name;
		mName[mMax].ip = ip;
		mMax++;
		if (api != 0) {
			mTs = System.currentTimeMillis();
		} else {
			save();
		}
	}

	public static boolean match(String key, String s) {
		boolean r = false;
		if (mNameMode == 0){// digit
			r = true;
			// In digit mode, a key that holds a non-digit or is longer than s does not match. Each
			// digit is checked against the character at the same position.
			for (int i = 0; i < key.length(); i++) {
				int n = key.charAt(i) - 0x30;
				// For example, key "26" matches "Bob", since 'B' is in "2ABCabc" and 'o' is in
				// "6MNOmno".
				if (i >= s.length() || n < 0 || n > 9 || key_0_9[n].indexOf(s.charAt(i)) < 0) {
					r = false;
					break;
				}
			}
		} else {
		    // word
			if (s.toLowerCase().startsWith(key.toLowerCase())) {
				r = true;
			} else {
				r = false;
			}
		}
		return r;
	}

	// 返回匹配的名字
	public static List<__Name> search(String key) {
		List<__Name> list= new ArrayList<>();
		for (int i = 0; i < mMax; i++) {
			if (match(key, mName[i].name)) {
				// The copies carry only name and id; ip and type keep their defaults.
				__Name n = new __Name();
				n.name = mName[i].name;
				n.id = mName[i].id;
				list.add(n);
			}
		}
		return list;
	}

	// 延迟保存：修改超过1秒后写入文件
	public static void process() {
		long timer = System.currentTimeMillis();
		// Math.abs also triggers the save when the clock has moved back by more than a second.
		if (mTs != 0 && Math.abs(timer - mTs) > 1000) {
			mTs = 0;
			save();
		}
	}

}
