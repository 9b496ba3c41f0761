/*
 * Keeps the device phonebook as a static in-memory list of Item entries and persists it as an XML
 * file that save rewrites in full from the list. load parses that file into the list, normalises
 * room and SIP fields, runs a one-time import from the older name.xml, and saves again when
 * entries were changed. Entries with a non-empty roomId are cloud entries; those with an empty
 * roomId are local. Mutators either save at once or leave saving to the caller, and isLoad makes
 * addItem, deleteItems and deleteAll return -1 while a load is running. Lookups scan the shared
 * list, and CSV import validates every row before replacing the local entries.
 */
package com.ixdavo.misc;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.ixdavo.base.utils.LogUtil;
import com.ixdavo.cloud.sip.PhonebookItem;
import com.ixdavo.misc.cloud.CloudHelper;
import com.ixdavo.misc.contacts.Phonebook;
import com.ixdavo.v700.Constants;
import com.ixdavo.v700.FileEncodingUtil;
import com.ixdavo.v700.LogUtils;
import com.ixdavo.v700.dxml;
import com.ixdavo.v700.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

public class SysPhonebook {

	private static String TAG = SysPhonebook.class.getSimpleName();
	
	/**
	 * Capacity limit used by isMax, addItem, addItemNoSave and updateWithCloud; CSV import counts
	 * its accepted rows plus the existing cloud entries against it.
	 */
	private static final int MAX_CONTACTS = 2000;
	public static String file_name = "contacts.xml";
	/**
	 * load reads this path and save overwrites it; load also passes it with http_path to
	 * SysTalk.toSoftLink before parsing.
	 */
	public static String file_path = "/ixdavo/cfg/contacts.xml";
	public static String http_path = "/ixdavo/cfg/http/contacts.xml";
	/**
	 * Shared state for every method here; some methods lock on this list object, while the
	 * synchronized static methods lock on the class, which is a different monitor.
	 */
	public static List<Item> contactsList = new ArrayList<>();

	/**
	 * The whole trimmed name must match: ASCII letters, digits, the listed punctuation, space, or
	 * CJK ideographs U+4E00 to U+9FFF; for example "Li Lei 2" matches and "José" does not.
	 */
	private static final Pattern CSV_UPLOAD_NAME_ALLOWED =
			Pattern.compile("[A-Za-z0-9!@$%^&*()_+{}|:\"<>?`\\-=\\[\\]\\\\;'.~\\u4e00-\\u9fff ]+");
	
	/**
	 * Both settings are written as top-level <prePage> and <enable_search> elements; load, reset
	 * and deleteAll set them back to 1 and 0 before any other change.
	 */
	public static int prePage = 1;
	public static int enableSearch = 0;
	/**
	 * name is private so that every rename goes through setName, which keeps pinyin, the sort key,
	 * matching the name.
	 */
	public static class Item {
		private String name;
		//1：内部呼叫 2：SIP设备  0：室内机
		public int type;
		public int sipAccount;
		public String number;
		public String apartment;
		public String pinyin;
		/**
		 * Empty for local entries; a non-empty value marks a cloud entry for deleteWithCloud,
		 * updateWithCloud, getCloudSize, addItemsNoSave and deleteAll.
		 */
		public String roomId = "";
		/**
		 * Room text used by getPhonebookItemByType for type 0 lookups; it is filled only by the
		 * constructor.
		 */
		public String roomTemp = "";


		/**
		 * Argument order is name, sipAccount, type, number, apartment, so sipAccount comes before
		 * type; a null name is stored as "".
		 */
		public Item(String name, int sipAccount, int type, String number, String apartment) {
			if (name == null) {
				name = "";
			}
			if(name.isEmpty()) {
				name = "";
				Log.e(TAG, "name is empty");
			}
			this.type = type;
			this.name = name;
			this.pinyin = Constants.INSTANCE.getFirstLetter(name);
			// Derived from apartment once, here; assigning apartment later leaves roomTemp as it
			// was.
			if (type == 0){
				roomTemp = utils.getBuildingUnitRoom(apartment);
			}
			this.sipAccount = sipAccount;
			this.number = number;
			this.apartment = apartment;
		}
		public void setName(String name) {
			this.name = name;
			this.pinyin = Constants.INSTANCE.getFirstLetter(name);
		}
		public String getName() {
			return name;
		}
		@Override
		public String toString() {
			return "Item{" +
					"name='" + name + '\'' +
					", type=" + type +
					", sipAccount=" + sipAccount +
					", number='" + number + '\'' +
					", pinyin='" + pinyin + '\'' +
					'}';
		}
	}

	
	/**
	 * Copies the list under its lock so that sorting never reorders the shared list; the copy is
	 * sorted only when SysSpecial.contact.mode is 2.
	 */
	public static List<Item> getContactsList() {
		List<Item> cloneList;
		synchronized (contactsList) {
			cloneList = new ArrayList<>(contactsList);
		}
		if(SysSpecial.contact.mode == 2) {
			Collator cmp = Collator.getInstance(Locale.CHINA);
			cmp.setStrength(Collator.PRIMARY);//设置比较级别，PRIMARY：主要差异
			// Entries whose pinyin starts with a letter come first, then the Collator decides;
			// with PRIMARY strength "abc" and "ABC" compare equal, so their relative order stays
			// as in the list.
			Collections.sort(cloneList,(left,right) -> {
				// 获取每个Item的pinyin，若pinyin为null则视为空串
				String leftPinyin = left.pinyin == null ? "" : left.pinyin;
				String rightPinyin = right.pinyin == null ? "" : right.pinyin;

				// 判断每个pinyin是否以英文字母开头
				boolean leftStartsWithLetter = !leftPinyin.isEmpty() && Character.isLetter(leftPinyin.charAt(0));
				boolean rightStartsWithLetter = !rightPinyin.isEmpty() && Character.isLetter(rightPinyin.charAt(0));

				// 如果左侧的pinyin以字母开头，而右侧的pinyin不以字母开头，则左侧的Item排在前面
				if (leftStartsWithLetter && !rightStartsWithLetter) {
					return -1;
				} else if (!leftStartsWithLetter && rightStartsWithLetter) {
					return 1;
				} else {
					// 如果左右都以字母开头或都不是以字母开头，则按照正常字符串比较的逻辑进行比较
					return cmp.compare(leftPinyin, rightPinyin);
				}
			});
		}
		return cloneList;
	}
	
	/**
	 * While this runs, isLoad makes addItem, deleteItems and deleteAll return -1; if the file is
	 * missing it returns early, keeping the current list and skipping migration and save.
	 */
	public static void load() {
		Log.d(TAG,"start load");
		isLoad = true;
		SysTalk.toSoftLink(file_path, http_path);
		prePage = 1;
		enableSearch = 0;
		// Sets the default before parsing; an <enable_search> element in the file replaces it.
		if (CloudHelper.INSTANCE.oldUpgradeIsCloud()){
			LogUtil.INSTANCE.d("jamie","SysPhonebook oldUpgradeIsCloud");
			enableSearch = 1;
		}
		boolean needSave = false;
		FileInputStream fis = null;
		try {
			File file = new File(file_path);
			if( !file.exists() ) {
				isLoad = false;
				Log.d(TAG,"end load (file not exist)");
				return;
			}

			// Cleared only after the file is known to exist, so a missing file never empties the
			// list.
			contactsList.clear();
			XmlPullParser xmlParser = Xml.newPullParser();
			fis = new FileInputStream(file_path);
			xmlParser.setInput(fis, "UTF-8");

			String elementName = "";
			String contactName = "";
			int contactType = 1; // default type when the element is absent
			int contactSipAccount = -1;
			String contactNumber = "";
			String contactApartment = "";
			String contactRoomId = "";

			// True between a <dN> start tag and its end tag; child tags outside such a block are
			// read as top-level settings.
			boolean withinKnownElement = false;
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) { // loop until EOF
				elementName = xmlParser.getName();
				if (eventType == XmlPullParser.START_TAG) {
					// Resets every per-entry value so that an entry missing a child element gets
					// the default instead of the previous entry's value.
					if (isContactElement(elementName)) {
						// reset entry-scoped state when a new contact block begins
						contactType = 1;
						contactSipAccount = -1;
						contactName = "";
						contactNumber = "";
						contactApartment = "";
						contactRoomId = "";
						withinKnownElement = true;
					} else if (withinKnownElement) {
						switch (elementName) {
							case "name":
								contactName = safeParseText(xmlParser);
								break;
							case "number":
								contactNumber = safeParseText(xmlParser);
								break;
							case "type":
								contactType = safeParseInt(xmlParser, 1);
								break;
							case "sipAccount":
								contactSipAccount = safeParseInt(xmlParser, -1);
								break;
							case "apartment":
								contactApartment = safeParseText(xmlParser);
								break;
							case "roomId":
								contactRoomId = safeParseText(xmlParser);
			}
		} else {
						// Outside a contact block, tags other than these two, such as <max>, are
						// ignored; the entry count comes from the dN blocks actually present.
						switch (elementName) {
							case "prePage":
								prePage = safeParseInt(xmlParser, 1);
								break;
							case "enable_search":
								enableSearch = safeParseInt(xmlParser, 0);
								break;
						}
		}
			} else if (eventType == XmlPullParser.END_TAG) {
					// At the end of a contact block the collected values are normalised and turned
					// into one Item.
					if (isContactElement(elementName) && withinKnownElement) {
						withinKnownElement = false;
				// post-entry normalization
				if (contactType == 2 && contactSipAccount < 0) {
					// A SIP entry stored without sipAccount gets 2 when cloud or CMS is enabled,
					// otherwise 1.
					contactSipAccount = CloudHelper.INSTANCE.isCloudOrCMSEnable() ? 2 : 1;
				}
				try {
				// Unpacks a seven-or-more-digit room number: "12030101" gives building 12, unit
				// 1203 % 100 = 3, room 101, and apartment is rebuilt from these; values beyond int
				// range throw and are skipped by the catch.
				if (CloudHelper.INSTANCE.oldUpgradeIsCloud() && (contactNumber.length() >= 7 && TextUtils.isDigitsOnly(contactNumber) && Integer.parseInt(contactNumber) >= 1000000)) {
					int digits = Integer.parseInt(contactNumber);
					int building = digits / 1000000;
					int unit = (digits / 10000) % 100;
					int room = digits % 10000;
					if (building >= 1 && building <= 999 && unit >= 0 && room >= 0 && room <= 9899) {
						contactApartment = utils.getBuildingUnitRoomStrNo0(building, unit, room);
						needSave = true;
					}
				}
				} catch (NumberFormatException ignored) {
					// number too large for the packed form; keep the entry as stored
				}
				// A room entry with no apartment borrows its number, and the file is marked for
				// rewriting.
				if (contactType == 0 && contactApartment.isEmpty()) {
					contactApartment = contactNumber;
					needSave = true;
				}
				// roomId is set after construction because the constructor takes no roomId;
				// roomTemp was already derived from contactApartment.
				Item item = new Item(contactName, contactSipAccount, contactType, contactNumber, contactApartment);
				item.roomId = contactRoomId;
				contactsList.add(item);
					}
				}
				eventType = xmlParser.next();
			}
		} catch (Exception e) {
			// A parse failure ends the loop; entries added before it stay in the list, and the
			// migration and needSave steps below still run on them.
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ignored) {
				}
			}
		}
		// The migration flag is set and persisted whether or not anything was imported, so
		// name.xml is read at most once while the flag stays 1.
		if( SysSpecial.migrate.phonebook == 0 ) {
			if (contactsList.isEmpty()) {
				migratePhonebook();
			}
			SysSpecial.migrate.phonebook = 1;
			SysSpecial.save(false);
		}
		// Persists the apartment values that normalisation filled in or rebuilt.
		if (needSave){
			save();
		}
		isLoad = false;
		Log.d(TAG,"end load");
	}

	/**
	 * 判断当前元素名称是否为联系人条目（形如 d0、d1...），防止解析无关节点。
	 */
	private static boolean isContactElement(String elementName) {
		// Accepts 'd' followed by one or more digits: "d0" and "d17" pass; "d", "dx" and "data"
		// fail, as does a null name from non-tag events.
		if (elementName == null || elementName.length() < 2 || elementName.charAt(0) != 'd') {
			return false;
		}
		for (int i = 1; i < elementName.length(); i++) {
			if (!Character.isDigit(elementName.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 安全读取标签文本，null 会返回空字符串，避免调用方空指针。
	 */
	private static String safeParseText(XmlPullParser parser) {
		// nextText reads the element's text and moves the parser to its end tag; any exception
		// yields "".
		try {
			String text = parser.nextText();
			return text == null ? "" : text;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 安全读取整数文本，解析失败时回退默认值。
	 */
	private static int safeParseInt(XmlPullParser parser, int defaultValue) {
		// Text that is empty or not an integer, such as <type>abc</type>, yields defaultValue.
		try {
			return Integer.parseInt(parser.nextText());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * 兼容旧版 name.xml（/sys/max + /sys/n{i}）的联系人迁移入口。
	 *
	 * @note 只在首次初始化且主数据为空时触发，避免覆盖新版数据。
	 */
	public static void migratePhonebook() {
		// Appends to the current list; load calls this only when the list came out empty. A valid
		// IP becomes type 1 with sipAccount -1, a non-empty non-IP value becomes a SIP type 2
		// entry, and an entry without ip becomes a room entry from its id.
		Log.i(TAG, "migratePhonebook");
		// 迁移：旧版本 name.xml → 新版本 contacts.xml
		dxml p = new dxml();
		p.load("/ixdavo/cfg/name.xml");
		int mMax = p.getInt("/sys/max", 0);
		// Iterates over the count read from /sys/max, read with a default of 0.
		for (int i = 0; i < mMax; i ++) {
			String name = p.getText("/sys/n" + i + "/name");
			String ip = p.getText("/sys/n" + i + "/ip");
			if(!TextUtils.isEmpty(ip)) {
				if (utils.ipValidateIpAddress(ip)) {
					contactsList.add(new Item(name, -1, 1, ip, ""));
				} else {
					contactsList.add(new Item(name, CloudHelper.INSTANCE.isCloudOrCMSEnable() ? 2 : 1, 2, ip, ""));
				}
			} else {
				String id = p.getText("/sys/n" + i + "/id");
				int inta;
				String apartment = id;
				try {
					// A numeric id keeps only its last four digits: "12030101" becomes "101"; a
					// non-numeric id is kept unchanged.
					inta = Integer.parseInt(apartment);
					apartment = inta%10000+"";
				}catch (Exception e){
					//ignore
				}
				contactsList.add(new Item(name, 1, 0, apartment, apartment));
			}
		}
		if (!contactsList.isEmpty()) {
			save();
		}
	}
	
	/*
	 * 作用：将原电话簿列表中roomId与list一致的条目全部删除
	 * 存储:不保存，需调用save()
	 * 返回值：0 ok
	 */
	public static synchronized int deleteWithCloud(ArrayList<PhonebookItem> list) {
		synchronized (contactsList) {
			// Matches are collected first and removed afterwards, so the list is not changed while
			// it is being indexed; Item does not override equals, so removeAll matches by
			// identity.
			ArrayList<Item> deleteList = new ArrayList<>();
			for(int i=0; i <contactsList.size(); i++) {
				Item item = contactsList.get(i);
				for(int j=0; j <list.size(); j++) {
					if(item.roomId.equals(list.get(j).getId())) {
						deleteList.add(item);
					}
				}
			}
			contactsList.removeAll(deleteList);
		}
		return 0;
	}
	/*
	 * 作用：按roomId更新原电话簿中与list一致的条目名称，不存在的条目新增
	 * 存储:不保存，需调用save()
	 * 返回值：0 ok    -2 电话簿已满
	 */
	public static synchronized int updateWithCloud(ArrayList<PhonebookItem> list) {
		// The check counts every incoming item even if it only updates an existing one: 1990
		// entries plus 10 incoming gives 2000, so -2 is returned and nothing is changed.
		if (contactsList.size() + list.size() >= MAX_CONTACTS) {
			return -2;
		}
		for(int i=0; i <list.size(); i++) {
			PhonebookItem phonebookItem = list.get(i);
			String phonebookItemName = phonebookItem.getName();
			boolean isSameItem = false;
			// A roomId match renames the entry, falling back to the room when the cloud name is
			// empty; a local room entry with the same name and apartment counts as present and is
			// left unchanged, with no roomId.
			for(int j=0; j <contactsList.size(); j++) {
				Item item = contactsList.get(j);
				if(item.roomId.equals(phonebookItem.getId())) {
					if(phonebookItemName != null && !phonebookItemName.isEmpty()) {
						item.setName(phonebookItemName);
					}else {
						item.setName(phonebookItem.getRoom());
					}
					contactsList.set(j, item);
					isSameItem = true;
					break;
				} else if (item.type == 0 &&
						item.name.equals(phonebookItemName) &&
						item.apartment.equals(phonebookItem.getRoom())) {
					isSameItem = true;
					break;
				}
			}
			if (!isSameItem) {
				// New cloud entries are room entries with sipAccount 0, an empty number, the room
				// as apartment, and the cloud id as roomId.
				if (phonebookItemName == null || phonebookItemName.isEmpty()) {
					phonebookItemName = phonebookItem.getRoom();
				}
				Item item = new Item(phonebookItemName, 0, 0, "", phonebookItem.getRoom());
				item.roomId = phonebookItem.getId();
				Log.e("kevin", "updateWithCloud: "+item);
				contactsList.add(item);
			}
		}
		return 0;
	}

	public static synchronized void save() {
		Log.i(TAG, "save");
		final int capacity = 4096;
		String encoding = "UTF-8";
		StringBuilder buf = new StringBuilder(capacity);
		buf.append("<?xml version=\"1.0\" encoding=\""+encoding+"\"?>\n<sys>\n");
		// Elements are renumbered d0 to dN-1 from the current list order, and max records the
		// count.
		buf.append("  <max>").append(contactsList.size()).append("</max>\n");
	 	buf.append("  <prePage>").append(prePage).append("</prePage>\n");
	 	buf.append("  <enable_search>").append(enableSearch).append("</enable_search>\n");
		for(int i = 0; i < contactsList.size(); i ++) {
			Item item = contactsList.get(i);
			buf.append("  <d").append(i).append(">\n");
			buf.append("    <type>").append(item.type).append("</type>\n");
			// sipAccount is written only for SIP entries; on reload every other entry gets load's
			// default of -1.
			if(item.type == 2) {
				buf.append("    <sipAccount>").append(item.sipAccount).append("</sipAccount>\n");
			}
			buf.append("    <name>").append(encodeXml(item.name)).append("</name>\n");
			buf.append("    <number>").append(encodeXml(item.number)).append("</number>\n");
			buf.append("    <apartment>").append(encodeXml(item.apartment)).append("</apartment>\n");
			buf.append("    <roomId>").append(encodeXml(item.roomId)).append("</roomId>\n");
			buf.append("  </d").append(i).append(">\n");
		}
		buf.append("</sys>\n");
		try {
			FileOutputStream os = new FileOutputStream(file_path);
			os.write(buf.toString().getBytes(encoding));
			os.flush();
			// Forces the written bytes to storage before close; a failure is printed and not
			// reported to the caller.
			os.getFD().sync();
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将文本中的特殊字符转义，防止写入 XML 时节点结构被破坏。
	 */
	private static String encodeXml(String raw) {
		// Null and empty values are both written as empty elements. For example, "A&B" is written
		// as "A&amp;B".
		if (raw == null || raw.isEmpty()) {
			return "";
		}
		// Escapes the five predefined XML entities so that load, through nextText, reads back the
		// same text; a null value therefore comes back as "".
		StringBuilder sb = new StringBuilder(raw.length());
		for (int i = 0, len = raw.length(); i < len; i++) {
			char ch = raw.charAt(i);
			switch (ch) {
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				default:
					sb.append(ch);
					break;
			}
		}
		return sb.toString();
	}

	/*
	 * 作用：判断联系人是否已满
	 * 返回值：false 未满    true 已满
	 */
	public static boolean isMax() {
		// Returns true at 2000 entries or more.
		if (contactsList.size() >= MAX_CONTACTS) {
			Log.e(TAG,"contactsList.size:"+contactsList.size());
			return true;
		}
		return false;
	}
	
	/*
	 * 作用：新增一个条目，并保存
	 * 返回值：0 ok    -1 正在加载或房号不合法    -2 电话簿已满
	 */
	public static Boolean isLoad = false;
	public synchronized static int addItem(Item item) {
		Log.i(TAG,"addItem:"+item);
		if(isLoad) {
			return -1;
		}
		synchronized (contactsList) {
			if(contactsList.size() >= MAX_CONTACTS) {
				return -2;
			}
			// Only room entries are validated here, and a bad apartment returns -1, the same code
			// as the loading case.
			if (item.type == 0 && utils.isRightApartmentNo(item.apartment, false) < 0) {
				return -1;
			}
			contactsList.add(item);
			save();
			return 0;
		}
	}
	
	/*
	 * 作用：在内存中新增一个条目，不保存
	 * 存储:需调用save()
	 * 返回值：true 添加成功    false 电话簿已满
	 */
	public static boolean addItemNoSave(Item item) {
		// Takes no lock and does no apartment check; the caller must call save for the entry to
		// persist.
		Log.i(TAG,"addItemNoSave:"+item);
		if(contactsList.size() >= MAX_CONTACTS) {
			return false;
		}
		contactsList.add(item);
		return true;
	}

	/*
	 * 作用：将列表中roomId为空的本地条目全部删除，将items添加到列表中
	 * 返回值：true 添加成功    false 条目数超过上限
	 */
	public static  boolean addItemsNoSave(List<Item> items) {
		Log.i(TAG,"addItemsNoSave:"+items);
		// Only the incoming count is checked against the limit, not the count including the cloud
		// entries that stay; uploadPhonebookCSVData applies the combined limit before calling
		// this. Example: 5 local and 3 cloud entries plus 4 items leaves 3 cloud entries followed
		// by the 4 new ones.
		if (items.size() > MAX_CONTACTS) {
			return false;
		}
		List<Item> delItems = new ArrayList<>();
		for (Item item : contactsList) {
			if(item.roomId.isEmpty()) {
				delItems.add(item);
			}
		}
		contactsList.removeAll(delItems);
		contactsList.addAll(items);
		return true;
	}
	/*
	 * 作用：编辑联系人中的某一行
	 * index：需要修改的联系人行号
	 * item：数据内容
	 */
	public static void editItem(int index, Item item) {
		// index refers to contactsList order, not to the sorted copy from getContactsList; an
		// out-of-range index throws from ArrayList.set.
		Log.i(TAG,"editItem:"+item);
		synchronized (contactsList) {
			contactsList.set(index, item);
			save();
		}
	}
	
	/*
	 * 作用：从列表中删除条目
	 * index_str：需要删除的行下标，用分号分割
	 * 返回值：0 ok  	-1 参数错误 
	 */
	public static int deleteItems(String index_str) {
		Log.i(TAG,"deleteItems:"+index_str);
		try {
			if(isLoad) {
				return -1;
			}
			if(index_str == null || index_str.isEmpty()) {
				return -1;
			}
			// Example "0;3;5" on six entries keeps entries 1, 2 and 4; "1;;2" fails because the
			// empty part cannot be parsed, while a trailing ";" is dropped by split.
			String[] strIndex = index_str.split(";");
			int[] index = new int[strIndex.length];
			for(int i=0; i<strIndex.length; i++) {
				index[i] = Integer.parseInt(strIndex[i]);
			}
			synchronized (contactsList) {
				int size = contactsList.size();
				boolean[] deleteFlags = new boolean[size];
				for (int targetIndex : index) {
					// Every index is checked before anything is removed, so one bad index leaves
					// the list untouched and returns -1.
					if (targetIndex < 0 || targetIndex >= size) {
						throw new IndexOutOfBoundsException("index " + targetIndex + ", size " + size);
					}
					deleteFlags[targetIndex] = true;
				}
				List<Item> remaining = new ArrayList<>(size);
				for (int i = 0; i < size; i++) {
					if (!deleteFlags[i]) {
						remaining.add(contactsList.get(i));
					}
				}
				// Rebuilding from the kept entries preserves their order, and repeated indices
				// only set the same flag again.
				contactsList.clear();
				contactsList.addAll(remaining);
				save();
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	public static void reset() {
		Log.i(TAG,"reset");
		// Unlike deleteAll, this also removes cloud entries, and it does not check isLoad.
		synchronized (contactsList) {
			contactsList.clear();
			prePage = 1;
			enableSearch = 0;
			save();
		}
	}

	public static int deleteAll() {
		Log.i(TAG, "deleteAll");
		if (isLoad) {
			return -1;
		}
		synchronized (contactsList) {
			// Only local entries, those with an empty roomId, are removed; cloud entries remain.
			List<Item> delItems = new ArrayList<>();
			for (Item item : contactsList) {
				if(item.roomId.isEmpty()) {
					delItems.add(item);
				}
			}
			contactsList.removeAll(delItems);
			prePage = 1;
			enableSearch = 0;
			// Setting mode to 0 stops getContactsList from sorting, and SysSpecial is saved before
			// the phonebook.
			SysSpecial.contact.mode = 0;
			SysSpecial.save(false);
			save();
		}
		return 0;
	}

	/**
	 * 作用：搜索条件为姓名（名称）时，返回搜索集合
	 */
	public static List<Item> getSearchItemsByName(String name) {
		// Case-insensitive substring match on name; an empty query matches every entry, and a null
		// query throws.
		Log.i(TAG,"getSearchItemsByName:"+name);
		List<Item> result = new ArrayList<Item>();
		String lowerCaseName = name.toLowerCase();
		for(int i=0; i<contactsList.size(); i++) {
			Item item = contactsList.get(i);
			if ((item.name.toLowerCase()).contains(lowerCaseName)) {
				result.add(item);
			}
		}
		return result;
	}
	
	/**
	 * 作用：返回姓名与name相同（忽略大小写）的集合
	 */
	public static List<Item> getSearchItemsSameName(String name) {
		// Whole-name match ignoring case, so "Tom" matches "TOM" but not "Tommy".
		Log.i(TAG,"getSearchItemsSameName:"+name);
		List<Item> result = new ArrayList<>();
		for(int i=0; i<contactsList.size(); i++) {
			if(contactsList.get(i).name.equalsIgnoreCase(name)) {
				result.add(contactsList.get(i));
			}
		}
		return result;
	}

	/**
	 * Touch devices look up through Phonebook; otherwise the three-argument form below is used
	 * with no preferred name.
	 */
	public static Item getPhonebookItemByType(String url, int type) {
		Log.i(TAG, "getPhonebookItemByType url : " + url + " type:" + type);
		Item item;
		if (Constants.INSTANCE.isTouch()) {
			item = Phonebook.getPhonebookItemByType(url, type, "");
		} else {
			item = SysPhonebook.getPhonebookItemByType(url, type, "");
		}
		return item;
	}

	public static Item getPhonebookItemByType(String url, int type, String showName) {
		Log.i(TAG, "getPhonebookItemByType : " + url + " type:" + type + " showName:" + showName);
		if (url == null || TextUtils.isEmpty(url)) {
			return null;
		}
		Item returnItem = null;
		for (int i = 0; i < contactsList.size(); i++) {
			Item it = contactsList.get(i);
			// A malformed entry is skipped, and later entries are still examined.
			if (it.type < 0) {
				continue;
			}
			if (TextUtils.isEmpty(it.name)) {
				continue;
			}
			if (it.type == 0 && TextUtils.isEmpty(it.apartment)) {
				continue;
			} else if ((it.type == 1 || it.type == 2) && TextUtils.isEmpty(it.number)) {
				continue;
			}

			if (type == 0 && it.type == 0) {
				// 房号类型，匹配房号编号
				if (!TextUtils.isEmpty(url) && TextUtils.equals(url, it.roomTemp)) {
					if (!TextUtils.isEmpty(showName) && TextUtils.equals(showName, it.name)) {
						return it;
					} else {
						if (returnItem == null) {
							returnItem = it;
						}
					}
				}
			} else {
				if (it.number.equals(url)) {
					if (!TextUtils.isEmpty(showName) && TextUtils.equals(showName, it.name)) {
						return it;
					} else {
						if (returnItem == null) {
							returnItem = it;
						}
					}
				}
			}
		}
		return returnItem;
	}

	/**
	 * Counts cloud entries, those with a non-empty roomId; the CSV import uses this count in its
	 * capacity check.
	 */
	public static int getCloudSize() {
		int cloudSize = 0;
		for(int i=0;i<contactsList.size();i++){
			Item it = contactsList.get(i);
			if(!it.roomId.isEmpty()){
				cloudSize++;
			}
		}
		return cloudSize;
	}
	/*
	 * 作用：按姓名、号码或房号搜索，返回搜索集合
	 */
	public static List<Item> getPhonebooksWithSearch(String searchStr) {
		// Case-insensitive substring match on name, number or apartment; a null searchStr throws.
		Log.i(TAG,"getPhonebooksWithSearch:"+searchStr);
		List<Item> result = new ArrayList<>();
		for(Item item : contactsList) {
			if (item.name.toLowerCase().contains(searchStr.toLowerCase()) ||
					item.number.toLowerCase().contains(searchStr.toLowerCase()) ||
					item.apartment.toLowerCase().contains(searchStr.toLowerCase())) {
				result.add(item);
			}
		}
		return result;
	}
	/**
	 * 上传CSV文件数据解析到本地联系人库中
	 * @param filePath 临时文件存放路径
	 * @return 上传CSV文件数据解析结果
	 */
	public static int uploadPhonebookCSVData(String filePath){
		// All-or-nothing: the first invalid row stops the scan with -1 and nothing is imported. It
		// returns 0 after replacing local entries and saving, -2 when capacity is reached, and -1
		// on read errors. A file with only a header row returns -1, because ret becomes 0 only
		// when a data row is accepted.
		Log.i(TAG,"uploadPhonebookCSVData:"+filePath);
		int ret = -1;
		try {
			// 支持中文编码，防止读取CSV文件内容为乱码
			String encoding = FileEncodingUtil.getFileEncoding(filePath);

			InputStreamReader isr = new InputStreamReader(new FileInputStream(filePath), encoding);
			BufferedReader br = new BufferedReader(isr);
			int lineCount = 1;

			String lineTxt;
			String[] item;
			List<Item> tempList = new ArrayList<>();
			List<String> tempNames = new ArrayList<>();
			while ((lineTxt = br.readLine()) != null) {
				LogUtils.INSTANCE.d("phonebook","readLine = " + lineTxt);
				// Checked before each line, the header included, against the rows accepted so far
				// plus the existing cloud entries.
				if(tempList.size() + getCloudSize() >= MAX_CONTACTS){
					//达到本地联系人库上限值，最多添加MAX_CONTACTS个联系人
					ret = -2;
					break;
				}
				//判断按照某一字节分割CSV文件数据，split(",")无元素还是null，此处注意
				item = lineTxt.split(",");
				// split drops trailing empty strings, so a line such as ",,," gives length 0; a
				// blank line gives one empty field and fails later at item[1].
				if(item.length == 0) {
					ret = -1;
					break;
				}
				// 校验方式：
				// 1.第一行为表头，跳过校验；
				// 2.从第二行开始，先校验Name：①是否为空 ②长度是否超过30个字符 ③是否重复 ④是否只含允许的字符
				// 3.Type：必须是0，1，2
				// 4.SipAccount：类型为SIP（2）时必须是1或2，开启云服务时必须是2
				// 5.Number：①若类型为房号（0）须为合法房号 ②若类型为IP（1）须为合法IP地址
				if(lineCount > 1 ){
					String name;
					int type;
					int sipAccount = -1;
					String number = "";
					try {
						// The name must be non-blank, at most 30 characters long with spaces
						// counted, and not identical to an earlier name in this file; only the
						// character check trims it.
						name = item[0];
						type = Integer.parseInt(item[1].trim());
						try {
							// SipAccount 无法解析时保持 -1
							sipAccount = Integer.parseInt(item[3].trim());
						}catch (Exception ignored){}
						if(item.length > 4){
							//列数大于4时号码在第4列，否则在第3列
							if(item[3] != null && item[3].startsWith("\"") && item[3].endsWith("\"")){
								// A quoted value loses its surrounding quotes: "\"101\"" becomes
								// 101.
								number = item[3].substring(1,item[3].length()-1).trim();//去掉两端的双引号
							}else{
								number = item[3].trim();
							}
						}else{
							if(item[2] != null && item[2].startsWith("\"") && item[2].endsWith("\"")){
								number = item[2].substring(1,item[2].length()-1).trim();//去掉两端的双引号
							}else{
								number = item[2].trim();
							}
						}
						// 不能为空 长度不能超过30个字符和本次导入中已有的名称不能相同
						if(name.trim().isEmpty() || name.length() > 30 || tempNames.contains(name)){
							ret = -1;// 数据不合理 各行都需按照同一格式写入参数
							break;
						}else
						// 只允许英文（含标点和符号）、数字、中文
						if (!CSV_UPLOAD_NAME_ALLOWED.matcher(name.trim()).matches()) {
							Log.d(TAG, "name contains invalid characters:" + name);
							ret = -1;
							break;
						} else if(type == 2 && CloudHelper.INSTANCE.isCloudOrCMSEnable() && sipAccount != 2){
							// 开启云服务且类型为SIP时，SipAccount必须为2
							ret = -1;
							break;
						}else
						//Type:必须是0,1,2
						if(type == 2 && (sipAccount != 1 && sipAccount != 2)){
							// 类型为SIP时 SipAccount 只能为1或2
							ret = -1;
							break;
						} else if(type != 0 && type != 1 && type != 2){
							// 不符合规格
							ret = -1;
							break;
						}else
						//Number：①若类型为IP类型 须为合法IP地址 ②若类型为房号 须为合法房号
						if(type == 1 && !utils.isCorrectIp(number)) {// IP地址格式校验
							ret = -1;
							break;
						}else{
							// Computed for every type but applied only to room entries; its return
							// code chooses how the room text is split below.
							int rightApartmentNo = utils.isRightApartmentNo(number, true);
							if(type == 0 && rightApartmentNo < 0){
								ret = -1;
								break;
							}
							String numberStr = "";
							LogUtils.INSTANCE.d(TAG, "uploadPhonebookCSVData: numberStr:"+numberStr);
							if(type == 0){
								numberStr = number;
								int buildNo = -1;
								int unitNo = -1;
								int roomNo = -1;
								// Code 4 is a packed number: "12030101" gives building 12, unit 3,
								// room 101; rule type 3 formats building and room, rule type 2
								// adds the unit, and any other rule type keeps the raw text.
								if(rightApartmentNo == 4){
									//纯数字房号，拆分为楼栋号、单元号、房号
									String apartmentNo = number;
                                    int apartmentNoI = Integer.parseInt(apartmentNo);
									int b = apartmentNoI / 1000000;
									int u = (apartmentNoI / 10000) % 100;
									int r = (apartmentNoI % 10000);
									buildNo = b;
									unitNo = u;
									roomNo = r;
									switch (utils.apartmentNoRuleType()) {
										case 3://楼栋号-房号
											numberStr = utils.getBuildingNoUnitRoomStrNo0(buildNo, roomNo);
											break;
										case 2://楼栋号-单元号-房号
											numberStr = utils.getBuildingUnitRoomStrNo0(buildNo, unitNo, roomNo);
											break;
									}
								}else if(rightApartmentNo == 2){
									//楼栋号-单元号-房号
									String[] apartmentArray = numberStr.split("-");
									roomNo = Integer.parseInt(apartmentArray[2]);
									numberStr = utils.getBuildingUnitRoomStrNo0(Integer.parseInt(apartmentArray[0]), Integer.parseInt(apartmentArray[1]),roomNo);
								}else if(rightApartmentNo == 3){
									//楼栋号-房号
									String[] apartmentArray = numberStr.split("-");
									roomNo = Integer.parseInt(apartmentArray[1]);
									numberStr = utils.getBuildingNoUnitRoomStrNo0(Integer.parseInt(apartmentArray[0]), roomNo);
								}else if(rightApartmentNo == 1){
									roomNo = Integer.parseInt(numberStr);
									numberStr = roomNo + "";
								}
								// Room entries keep only the room as number, while the formatted
								// text becomes apartment; other types get an empty apartment.
								number = roomNo + "";
								LogUtils.INSTANCE.d(TAG, "uploadPhonebookCSVData: numberStr2:"+numberStr);
							}

							ret = 0;
							tempList.add(new Item(name, sipAccount, type, number,numberStr));
							tempNames.add(name);
						}
					}catch (Exception e){
						//解析问题（如字符串转整数），拒绝整个文件
						ret = -1;
						break;
					}

				}
				lineCount++;
			}
			// Runs only when the last row processed was accepted; addItemsNoSave then replaces
			// every local entry before the whole file is saved.
			if(ret == 0){
				addItemsNoSave(tempList);
				save();
			}
			br.close();
			isr.close();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return ret;
	}

}
