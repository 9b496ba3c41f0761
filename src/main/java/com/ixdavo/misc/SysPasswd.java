/*
 * Keeps up to MAX password records, each tied to building, unit and room numbers, in a fixed array
 * where null marks a free slot. The records are stored as text lines of the form "password b-u-r".
 * load rebuilds the array from the file, add and del change it and rewrite the whole file, and
 * verify looks up a password ignoring case. wxLogger sends the password to "/wx/logger" as a dmsg
 * request.
 */
package com.ixdavo.misc;

import com.ixdavo.v700.dmsg;
import com.ixdavo.v700.dxml;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class SysPasswd {

	public static class d {
		public String passwd;
		public int b;//楼
		public int u;//单元
		public int r;//户
	}

	public static int MAX = 100;// 标记系统能记录密码的最大个数
	public static d[] mData = new d[MAX];
	private static String url = "/ixdavo/cfg/sys_passwd.txt";// 记录密码文件

	/**
	 * 第一步，清空之前内存数据
	 * 第二步，开始从sys_passwd.txt文件中每一行解析 密码+楼-单元-户
	 */
	public static void load() {
		// The array is cleared first, so entries gone from the file do not linger from an earlier
		// load.
		for (int i = 0; i < MAX; i++) {
			mData[i] = null;
		}

		try {
			// 1. 通过文件路径  创建文件输入流
			FileInputStream in = new FileInputStream(url);
			// 2. 创建 缓冲字符输入流
			BufferedReader r = new BufferedReader(new InputStreamReader(in));
			String s;
			// 3. 读取每一行数据
			while ((s = r.readLine()) != null) {
				//密码+楼-单元-户，类似 erdd 00-02-03
				if (s.length() > 8) {
					// Lines of 8 characters or fewer are skipped, so a line like "ab 0-0-0" is
					// never loaded.
					loadPasswd(s);
				}
			}
			// 4. 关闭 输入流
			r.close();
			in.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * 把内存中密码数据 写到文件里面
	 */
	public static void save() {
		try {
			// 创建 文件输出流
			FileOutputStream out = new FileOutputStream(url);
			for (int i = 0; i < MAX; i++) {
				if (mData[i] != null) {
					// Numbers are written without padding, so 00-02-03 is saved as 0-2-3; parseInt
					// reads both forms alike.
					String s = String.format(Locale.ENGLISH, "%s %d-%d-%d\n",
							mData[i].passwd, mData[i].b, mData[i].u, mData[i].r);
					out.write(s.getBytes());
				}
			}
			out.flush();
			// sync pushes the written bytes to the storage device before the stream is closed.
			out.getFD().sync();
			out.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * 解析 erdd 00-02-03  从文件中读到每一行数据ss
	 */
	private static void loadPasswd(String ss) {
		try {
			// A line missing a field, or holding a non-numeric part, throws, and the catch below
			// skips that line.
			StringTokenizer tk = new StringTokenizer(ss, " ");
			// erdd
			String passwd = tk.nextToken();
			// 00-02-03
			String s = tk.nextToken();
			if (passwd == null || s == null) {
				return;
			}
			tk = new StringTokenizer(s, "-");
			// 00
			String b = tk.nextToken();
			// 02
			String u = tk.nextToken();
			// 03
			String r = tk.nextToken();
			if (b == null || u == null || r == null) {
				return;
			}
			// The record goes into the first free slot; when all 100 slots are taken, the line is
			// dropped.
			for (int i = 0; i < MAX; i++) {
				if (mData[i] == null) {
					d entry = new d();
					entry.passwd = passwd;
					entry.b = Integer.parseInt(b);
					entry.u = Integer.parseInt(u);
					entry.r = Integer.parseInt(r);
					mData[i] = entry;
					return;
				}
			}
		} catch (NoSuchElementException | NumberFormatException e) {
		}
	}

	/**
	 * 把密码+楼号+单元+户号 涮新到内存+写入文件
	 */
	public static void add(String passwd, int b, int u, int r) {
		Boolean ok = false;
		// Matching records are removed first, so each password, compared ignoring case, has one
		// record.
		for (int i = 0; i < MAX; i++) {// delete the same user
			if (mData[i] != null) {
				if (mData[i].passwd.equalsIgnoreCase(passwd)) {
					mData[i] = null;
				}
			}
		}
		for (int i = 0; i < MAX; i++) {// seach an empty entry
			if (mData[i] == null) {
				mData[i] = new d();
				mData[i].passwd = passwd;
				mData[i].b = b;
				mData[i].u = u;
				mData[i].r = r;
				ok = true;
				break;
			}
		}
		// With no free slot, the whole table is wiped and only the new record is kept, in slot 0.
		if (ok == false) {
			for (int i = 0; i < MAX; i++) {
				mData[i] = null;
			}
			mData[0] = new d();
			mData[0].passwd = passwd;
			mData[0].b = b;
			mData[0].u = u;
			mData[0].r = r;
		}
		save();
	}

	/**
	 * 查找匹配密码 从内存删除
	 * @param passwd 密码
	 */
	public static void del(String passwd) {
		Boolean ok = false;

		for (int i = 0; i < MAX; i++) {// delete the same user
			if (mData[i] != null) {
				if (mData[i].passwd.equalsIgnoreCase(passwd)) {
					mData[i] = null;
					ok = true;
				}
			}
		}
		// The file is rewritten only when at least one record was removed.
		if (ok == true) {
			save();
		}
	}

	/**
	 * 根据密码 查询 对应呼叫信息
	 * @param passwd 密码
	 */
	public static d verify(String passwd) {
		// Returns the stored record itself, so changes made by the caller alter the table.
		for (int i = 0; i < MAX; i++) {
			if (mData[i] != null) {
				if (mData[i].passwd.equalsIgnoreCase(passwd)) {
					return mData[i];
				}
			}
		}
		return null;
	}

	public static void wxLogger(String passwd) {
		dxml p = new dxml();
		dmsg req = new dmsg();
		p.setInt("/params/mode", 0);
		p.setText("/params/passwd", passwd);
		req.to("/wx/logger", p.toString());
	}

}
