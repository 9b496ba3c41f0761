/*
 * Keeps the device's contacts in one static in-memory list, loads them from an XML file and writes
 * the whole file back after changes. load() parses the file and repairs entries that lack an
 * address or have an unknown group id. It may also migrate an older name file, then saves if
 * anything was repaired, preloads speed-dial images and refreshes first letters on a background
 * thread. Add, edit, delete, move and CSV import change the shared list and call save(). The cloud
 * merge helpers and the NoSave adders leave saving to their caller. Lookups match an incoming
 * number to a room, IP or SIP contact, and the Glide helpers load contact photos from the photo
 * folder.
 */
package com.ixdavo.misc.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.ixdavo.base.utils.FileUtil;
import com.ixdavo.cloud.sip.PhonebookItem;
import com.ixdavo.misc.SysPhonebook;
import com.ixdavo.misc.SysSpecial;
import com.ixdavo.misc.SysTalk;
import com.ixdavo.misc.cloud.CloudHelper;
import com.ixdavo.panel.R;
import com.ixdavo.port.PortHomeActivity;
import com.ixdavo.v700.Constants;
import com.ixdavo.v700.DensityUtils;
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

public class Phonebook {

    /**
     * Whole-name pattern for CSV import: ASCII letters and digits, the listed punctuation, space
     * and the common CJK ideograph range. The name is trimmed before it is matched, so leading and
     * trailing spaces never cause a rejection.
     */
    private static final Pattern CSV_UPLOAD_NAME_ALLOWED = Pattern.compile("[A-Za-z0-9!@$%^&*()_+{}|:\"<>?`\\-=\\[\\]\\\\;'.~\\u4e00-\\u9fff ]+");

    /**
     * Grid corner radius used when speed-dial icons are preloaded; it must equal the radius the
     * grid later requests, or the preloaded cache entry is not reused.
     */
    private static final int SPEED_DIAL_CORNER_RADIUS_DP = 20;

    private static String TAG = Phonebook.class.getSimpleName();

    /**
     * The contacts XML is file_path; load() links it with http_path through SysTalk.toSoftLink
     * before reading.
     */
    public static String file_name = "contacts.xml";
    public static String file_path = "/ixdavo/cfg/" + file_name;
    /**
     * Folder that holds contact photos; every Glide load in this class builds its path as this
     * folder plus "/" plus the stored icon name.
     */
    public static String file_path_icon = "/sdcard/http/photo";
    public static String web_path = "/cfg/" + file_name;
    public static String http_path = "/ixdavo/cfg/http/" + file_name;
    public static String http_path_icon = "/ixdavo/cfg/http/photo";
    public static String icon_http_path = "/sdcard/http/addPhotoPic/";
    /**
     * Single shared list that every method reads and writes. Writers are static synchronized, and
     * most of them also lock the list itself, because the snapshot readers and the pinyin thread
     * lock only the list. List order is also the order of the d0, d1, … elements that save()
     * writes.
     */
    private static List<ItemG> contactsList = new ArrayList<ItemG>();

    /**
     * Cap used by isMax, addItem, addItemNoSave, the cloud merge and CSV import; the checks use
     * >=, so at most 2000 entries are ever admitted.
     */
    private static final int MAX_CONTACTS = 2000;

    /**
     * prePage and enableSearch are settings stored in the same XML file as the contacts. load()
     * and deleteAll() reset them to 1 and 0, and save() writes them back.
     */
    public static int prePage = 1;
    public static int enableSearch = 0;

    /**
     * True while load() rebuilds the list. getContactsList then returns an empty list, and
     * addItem, deleteItems and deleteGroup return -1 without changing anything.
     */
    public static boolean isLoad = false;
    /** {@link #load()} 完成时置 true。 */
    public static volatile boolean loadDone = false;

    /**
     * One contact. Type 0 uses apartment (with roomtemp derived from it), type 1 uses ipAddr and
     * type 2 uses sipAddr and sipAccount. number is the value that the lookups and searches
     * compare.
     */
    public static class ItemG {
        private String name;
        public int type;
        public int sipAccount;
        public String number;
        public String apartment;
        public String sipAddr;
        public String ipAddr;
        /**
         * Building-unit-room string derived from apartment, set only for type 0 in the
         * constructor; getPhonebookItemByType compares room lookups against it. It is not
         * recomputed when apartment changes later.
         */
        public String roomtemp = "";
        /**
         * First-letter key from Constants.getFirstLetter(name). getContactsList sorts on it in
         * mode 2, and fillPinyinAsync recomputes it after a load.
         */
        public String pinyin;

        public int groupId;//分组id

        /**
         * Non-empty only for entries that come from the cloud. An empty roomId marks a local
         * contact, which is the only kind that deleteGroup, getContactCountByGroupId and
         * addItemsNoSave touch.
         */
        public String roomId = "";
        /**
         * File name inside file_path_icon, or "" when the contact has no photo.
         */
        public String icon = "";

        public int speedEnable = 0;// 1 表示加入快捷拨号

        /**
         * The arguments are in a different order from the fields: sipAcc comes before the type.
         * pinyin is computed from the name here, and roomtemp is filled only when t is 0.
         */
        public ItemG(String n, int sipAcc, int t, String num, int groupId, String apt, String sipadr, String ipadr, String icon, int speedEnable) {
            this.type = t;
            this.name = n;
            this.pinyin = Constants.INSTANCE.getFirstLetter(n);
            if (type == 0) {
                roomtemp = utils.getBuildingUnitRoom(apt);
            }
            this.sipAccount = sipAcc;
            this.number = num;
            this.apartment = apt;
            this.sipAddr = sipadr;
            this.ipAddr = ipadr;
            this.groupId = groupId;
            this.icon = icon;
            this.speedEnable = speedEnable;
        }

        /**
         * Use this rather than writing the name directly, so pinyin stays in step with the name.
         */
        public void setName(String n) {
            this.name = n;
            this.pinyin = Constants.INSTANCE.getFirstLetter(n);
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return "ItemG{" +
                    "name='" + name + '\'' +
                    ", type=" + type +
                    ", sipAccount=" + sipAccount +
                    ", number='" + number + '\'' +
                    ", apartment='" + apartment + '\'' +
                    ", sipAddr='" + sipAddr + '\'' +
                    ", ipAddr='" + ipAddr + '\'' +
                    ", pinyin='" + pinyin + '\'' +
                    ", groupId=" + groupId +
                    ", roomId='" + roomId + '\'' +
                    ", icon='" + icon + '\'' +
                    ", speedEnable=" + speedEnable +
                    '}';
        }
    }

    /**
     * Returns a copy, so the caller can sort or change it without affecting the shared list. While
     * load() is running the result is empty.
     */
    public static List<ItemG> getContactsList() {
        if (isLoad) {
            return new ArrayList<>();
        }
        List<ItemG> snapshot;
        synchronized (contactsList) {
            snapshot = new ArrayList<>(contactsList);
        }
        // In contact mode 2, entries whose key starts with a letter come first, then entries with
        // an empty or non-letter key. Each group is ordered by a China-locale collator at PRIMARY
        // strength, which ignores case. Example: keys "#", "b", "A" sort to "A", "b", "#".
        // Character.isLetter is also true for CJK characters.
        if (SysSpecial.contact.mode == 2) {
            Collator collator = Collator.getInstance(Locale.CHINA);
            collator.setStrength(Collator.PRIMARY);
            Collections.sort(snapshot, (c1, c2) -> {
                String name1 = c1.pinyin == null ? "" : c1.pinyin;
                String name2 = c2.pinyin == null ? "" : c2.pinyin;

                boolean isEnglish1 = !name1.isEmpty() && Character.isLetter(name1.charAt(0));
                boolean isEnglish2 = !name2.isEmpty() && Character.isLetter(name2.charAt(0));

                if (isEnglish1 && !isEnglish2) return -1;
                if (!isEnglish1 && isEnglish2) return 1;

                return collator.compare(name1, name2);
            });
        }

        return snapshot;
    }

    /**
     * Keeps the list order and returns only the entries with speedEnable 1, taken from a snapshot
     * so the list lock is not held during the loop.
     */
    public static List<ItemG> getContactsListBySpeed() {
        List<ItemG> list = new ArrayList<>();
        List<ItemG> snapshot;
        synchronized (contactsList) {
            snapshot = new ArrayList<>(contactsList);
        }
        for (ItemG item : snapshot) {
            if (item.speedEnable == 1)
                list.add(item);
        }

        return list;
    }

    /**
     * Room lookups (type 0) compare number with the roomtemp of room contacts; every other pair is
     * compared on number. A match whose name equals showName is returned at once; otherwise the
     * first match is returned. Entries missing their name or the address their type needs are
     * skipped.
     */
    public static SysPhonebook.Item getPhonebookItemByType(String number, int type, String showName) {
        // The null test is already covered by TextUtils.isEmpty; both reject "" and null.
        if (number == null || TextUtils.isEmpty(number)) {
            return null;
        }
        
        SysPhonebook.Item item = null;
        for (int i = 0; i < contactsList.size(); i++) {
            ItemG tmp = contactsList.get(i);
            // Entries with a negative type are skipped as well, besides those the doc comment
            // names.
            if (tmp.type < 0 || TextUtils.isEmpty(tmp.name) || (tmp.type == 0 && TextUtils.isEmpty(tmp.apartment)) || (tmp.type == 1 && TextUtils.isEmpty(tmp.ipAddr)) || (tmp.type == 2 && TextUtils.isEmpty(tmp.sipAddr))) {
                continue;
            }
            if (type == 0 && tmp.type == 0) {
                if (!TextUtils.isEmpty(number) && TextUtils.equals(number, tmp.roomtemp)) {
                    if (!TextUtils.isEmpty(showName) && TextUtils.equals(showName, tmp.name)) {
                        item = new SysPhonebook.Item(tmp.name, tmp.sipAccount, tmp.type, tmp.number, tmp.apartment);
                        break;
                    }
                    
                    if (item == null) {
                        item = new SysPhonebook.Item(tmp.name, tmp.sipAccount, tmp.type, tmp.number, tmp.apartment);
                    }
                }
            } else if (tmp.number.equals(number)) {
                if (!TextUtils.isEmpty(showName) && TextUtils.equals(showName, tmp.name)) {
                    item = new SysPhonebook.Item(tmp.name, tmp.sipAccount, tmp.type, tmp.number, tmp.apartment);
                    break;
                }
                
                if (item == null) {
                    item = new SysPhonebook.Item(tmp.name, tmp.sipAccount, tmp.type, tmp.number, tmp.apartment);
                }
            }
        }
        
        return item;
    }

    /**
     * Loads a contact photo as a thumbnail, which uses centerCrop.
     */
    public static void loadBitmap(Context context, String url, ImageView view) {
        loadBitmap(context, url, view, true);
    }

    /**
     * Decodes at most at screen size in RGB_565, which keeps memory low but drops alpha.
     * centerCrop fills the view for thumbnails, and fitCenter shows the whole picture otherwise.
     * disallowHardwareConfig keeps the bitmap in ordinary memory.
     */
    public static void loadBitmap(Context context, String url, ImageView view, boolean isThumbnail) {
        String path = file_path_icon + "/" + url;

        RequestOptions requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(DensityUtils.INSTANCE.getScreenWidth(context), DensityUtils.INSTANCE.getScreenHeight(context))
                .format(DecodeFormat.PREFER_RGB_565)
                .disallowHardwareConfig();

        if (isThumbnail) {
            requestOptions = requestOptions.centerCrop();
        } else {
            requestOptions = requestOptions.fitCenter();
        }

        Glide.with(context)
                .load(path)
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(requestOptions)
                .into(view);
    }

    /**
     * Grid variant: the corner radius comes from cornerRadiusDp, converted to pixels.
     */
    public static void loadBitmapRounded(Context context, String url, ImageView view, int cornerRadiusDp) {
        loadBitmapRounded(context, url, view, cornerRadiusDp, false);
    }

    /**
     * 快捷拨号缩略图：统一裁切尺寸与圆角。
     */
    public static void loadBitmapRounded(Context context, String url, ImageView view, int cornerRadiusDp, boolean isSingleSpeed) {
        // The options come from speedDialThumbOptions, so a grid request made with a 20 dp radius
        // uses the same size and transforms as preloadSpeedDialIcons and can reuse its cache
        // entry.
        String path = file_path_icon + "/" + url;
        RequestOptions requestOptions = speedDialThumbOptions(context, cornerRadiusDp, isSingleSpeed);
        Glide.with(context)
                .load(path)
                .apply(requestOptions)
                .into(view);
    }

    /**
     * Returns {width, height} in pixels for a speed-dial tile. The single layout takes its width
     * from a dimen, or the screen width minus both side paddings when that is zero. The grid has
     * two columns: with screen 720, padding 24 and spacing 16 the width is (720 - 48 - 16) / 2 =
     * 328.
     */
    private static int[] speedDialThumbSizePx(Context context, boolean isSingleSpeed) {
        int sidePad = context.getResources().getDimensionPixelSize(R.dimen.port_speed_dial_grid_padding_horizontal);
        int screenW = DensityUtils.INSTANCE.getScreenWidth(context);
        int targetW;
        int targetH;
        if (isSingleSpeed) {
            targetW = context.getResources().getDimensionPixelSize(R.dimen.port_speed_dial_single_width);
            if (targetW <= 0) {
                targetW = screenW - sidePad * 2;
            }
            targetH = context.getResources().getDimensionPixelSize(R.dimen.port_speed_dial_single_height);
        } else {
            int hSpacing = context.getResources().getDimensionPixelSize(R.dimen.port_speed_dial_grid_h_spacing);
            targetW = (screenW - sidePad * 2 - hSpacing) / 2;
            targetH = context.getResources().getDimensionPixelSize(R.dimen.port_speed_dial_item_height);
        }
        // Fallbacks keep Glide's override size positive: the full or half screen width (never
        // below 1), and a square tile when no height is set.
        if (targetW <= 0) {
            targetW = Math.max(1, isSingleSpeed ? screenW : screenW / 2);
        }
        if (targetH <= 0) {
            targetH = targetW;
        }
        return new int[]{targetW, targetH};
    }

    /**
     * The single layout takes its corner radius from a dimen, and cornerRadiusDp is ignored there.
     * CenterCrop runs before RoundedCorners so the corners are cut on the final tile size.
     * ARGB_8888 keeps the alpha channel that the transparent corners need.
     */
    private static RequestOptions speedDialThumbOptions(Context context, int cornerRadiusDp, boolean isSingleSpeed) {
        int[] wh = speedDialThumbSizePx(context, isSingleSpeed);
        int radiusPx;
        if (isSingleSpeed) {
            radiusPx = context.getResources().getDimensionPixelSize(R.dimen.port_speed_dial_single_corner);
        } else {
            radiusPx = DensityUtils.INSTANCE.dp2px(context, cornerRadiusDp);
        }
        return new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(wh[0], wh[1])
                .transform(new CenterCrop(), new RoundedCorners(radiusPx))
                .format(DecodeFormat.PREFER_ARGB_8888)
                .disallowHardwareConfig();
    }

    /**
     * 预取快捷拨号图标。
     */
    private static void preloadSpeedDialIcons() {
        // Nothing is preloaded until SysTalk.mContext is set. The application context ties the
        // requests to the application lifecycle rather than to a screen.
        Context appCtx = SysTalk.mContext;
        if (appCtx == null) {
            return;
        }
        appCtx = appCtx.getApplicationContext();
        // Only the two-column grid size is preloaded, so the single-tile layout is not served from
        // these entries.
        RequestOptions options = speedDialThumbOptions(appCtx, SPEED_DIAL_CORNER_RADIUS_DP, false);
        // getContactsListBySpeed reads a snapshot, so this loop holds no lock on the list while it
        // queues the Glide requests.
        for (ItemG item : getContactsListBySpeed()) {
            if (TextUtils.isEmpty(item.icon)) {
                continue;
            }
            String path = file_path_icon + "/" + item.icon;
            Glide.with(appCtx)
                    .load(path)
                    .apply(options)
                    .preload();
        }
    }

    /**
     * Rebuilds the list from file_path. The list is cleared first, and isLoad stays true until any
     * repair save has finished, so callers that check isLoad cannot see or change a half-built
     * list. A missing or broken file is caught below; contacts whose closing tag was already read
     * are kept.
     */
    public static void load() {
        Log.d(TAG, "load start");
        contactsList.clear();

        isLoad = true;

        // mkdir creates only the last folder, so this relies on the parent folders existing
        // already.
        File iconDir = new File(file_path_icon);
        if (!iconDir.exists()) {
            iconDir.mkdir();// 创建文件夹
            utils.setFilePermission(file_path_icon);
        }
        File addPhotoDir = new File("/sdcard/http/addPhotoPic");
        if (!addPhotoDir.exists()) {
            addPhotoDir.mkdir();// 创建文件夹
            utils.setFilePermission(addPhotoDir.getPath());
        }

        SysTalk.toSoftLink(file_path, http_path);

        prePage = 1;
        enableSearch = 0;

        // 旧版本升级过来，而且是cloud时候，打开搜索。
        if (CloudHelper.INSTANCE.oldUpgradeIsCloud()) {
            enableSearch = 1;
        }

        boolean needSave = false;
        try (FileInputStream in = new FileInputStream(file_path)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            int event = parser.getEventType();
            String nodeName = "";
            boolean isInContact = false;
            // Per-contact defaults are reset at each opening d<number> tag, so a field missing
            // from one contact never inherits the value of the previous one.
            int currentType = 1;
            int currentSipAccount = -1;
            int currentGroupId = 0;
            int currentSpeedEnable = 0;
            String currentName = "";
            String currentApartment = "";
            String currentSipAddr = "";
            String currentIpAddr = "";
            String currentRoomId = "";
            String currentIcon = "";
            String currentNumber = "";

            while (event != XmlPullParser.END_DOCUMENT) {
                String tagName = parser.getName();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        nodeName = tagName;
                        // Opening a d<number> element resets every field and ends this event, so
                        // that tag is never read as a field name.
                        if (isContactElement(nodeName)) {
                            isInContact = true;
                            currentType = 1;
                            currentSipAccount = -1;
                            currentGroupId = 0;
                            currentSpeedEnable = 0;
                            currentName = "";
                            currentApartment = "";
                            currentSipAddr = "";
                            currentIpAddr = "";
                            currentRoomId = "";
                            currentIcon = "";
                            currentNumber = "";
                            break;
                        }
                        // Field tags count only inside a contact. Outside one, only enable_search
                        // and prePage are read; other top-level tags such as max are ignored,
                        // because the count comes from the list itself.
                        if (isInContact) {
                            switch (nodeName) {
                                case "type":
                                    currentType = safeParseInt(parser, 1);
                                    break;
                                case "sipAccount":
                                    currentSipAccount = safeParseInt(parser, -1);
                                    break;
                                case "groupId":
                                    currentGroupId = safeParseInt(parser, 0);
                                    break;
                                case "speedEnable":
                                    currentSpeedEnable = safeParseInt(parser, 0);
                                    break;
                                case "name":
                                    currentName = safeParseText(parser);
                                    break;
                                case "number":
                                    currentNumber = safeParseText(parser);
                                    break;
                                case "apartment":
                                    currentApartment = safeParseText(parser);
                                    break;
                                case "sipAddr":
                                    currentSipAddr = safeParseText(parser);
                                    break;
                                case "ipAddr":
                                    currentIpAddr = safeParseText(parser);
                                    break;
                                case "roomId":
                                    currentRoomId = safeParseText(parser);
                                    break;
                                case "icon":
                                    currentIcon = safeParseText(parser);
                                    break;
                            }
                        } else {
                            switch (nodeName) {
                                case "enable_search":
                                    enableSearch = safeParseInt(parser, 0);
                                    break;
                                case "prePage":
                                    prePage = safeParseInt(parser, 1);
                                    break;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // The contact is built only when its own closing tag arrives, after all
                        // its field elements have been read.
                        if (isContactElement(tagName) && isInContact) {
                            isInContact = false;
                            
                            // A SIP contact without a stored account (save() writes sipAccount
                            // only for type 2) gets 2 when cloud or CMS is enabled and 1
                            // otherwise.
                            if (currentType == 2) {
                                if (currentSipAccount < 0) {
                                    currentSipAccount = CloudHelper.INSTANCE.isCloudOrCMSEnable() 
                                        ? 2 
                                        : 1;
                                }
                            }
                            
                            if (CloudHelper.INSTANCE.oldUpgradeIsCloud()) {
                                // Numbers of seven or more digits become building, unit and room.
                                // Example: 1020305 gives building 1, unit 102 % 100 = 2 and room
                                // 305. A number too large for an int fails to parse, stays -1 and
                                // is left as it is, as is "0012345", which parses below 1000000.
                                if (currentNumber.length() >= 7 && TextUtils.isDigitsOnly(currentNumber)) {
                                    int roomNumber = -1;
                                    try {
                                        roomNumber = Integer.parseInt(currentNumber);
                                    } catch (NumberFormatException e) {
                                    }
                                    if (roomNumber < 1000000) {
                                        // 小于 1000000 时不转换
                                    } else {
                                        int building = roomNumber / 1000000;
                                        int unit = roomNumber / 10000 % 100;
                                        int room = roomNumber % 10000;
                                        if (building >= 1 && building <= 999 && unit >= 0
                                                && room >= 0 && room <= 9899) {
                                            // This overwrites any stored apartment, and needSave
                                            // causes the file to be rewritten with the converted
                                            // value.
                                            currentApartment = utils.getBuildingUnitRoomStrNo0(building, unit, room);
                                            needSave = true;
                                        }
                                    }
                                }
                            }
                            
                            // Only the field that matches the type is filled from number, and only
                            // when it is empty; the other address fields stay as stored.
                            if (currentType == 0 && currentApartment.isEmpty()) {
                                currentApartment = currentNumber;
                                needSave = true;
                            } else if (currentType == 1 && currentIpAddr.isEmpty()) {
                                currentIpAddr = currentNumber;
                                needSave = true;
                            } else if (currentType == 2 && currentSipAddr.isEmpty()) {
                                currentSipAddr = currentNumber;
                                needSave = true;
                            }
                            
                            // group id data error.
                            if (!PhonebookG.INSTANCE.hasGroupId(currentGroupId)) {
                                currentGroupId = 0;
                                needSave = true;
                            }
                            
                            // The constructor derives pinyin and, for type 0, roomtemp. roomId is
                            // set afterwards because the constructor has no parameter for it.
                            ItemG item = new ItemG(currentName, currentSipAccount, currentType, 
                                    currentNumber, currentGroupId, currentApartment, 
                                    currentSipAddr, currentIpAddr, currentIcon, currentSpeedEnable);
                            item.roomId = currentRoomId;
                            contactsList.add(item);
                        }
                        break;
                }

                event = parser.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Migration from the older file runs once. The flag is set even when the list is not
        // empty, so a later empty load never migrates again.
        if (SysSpecial.migrate.phonebook == 0) {
            if (contactsList.isEmpty()) {
                migratePhonebook();
            }

            SysSpecial.migrate.phonebook = 1;
            SysSpecial.save(false);
        }

        // save() itself calls refreshSpeedDial, which is why the refresh below runs only when no
        // save happened.
        if (needSave) {
            save();
        }
        isLoad = false;
        loadDone = true;
        Log.d(TAG, "load end");
        preloadSpeedDialIcons();
        if (!needSave) {
            PortHomeActivity.Companion.refreshSpeedDial();
        }
        // Started last, so the thread sees the finished list; it locks the list while it rewrites
        // keys.
        fillPinyinAsync();
    }

    /**
     * Recomputes each first-letter key under the list lock and asks the contacts screen to refresh
     * only if at least one key changed.
     */
    private static void fillPinyinAsync() {
        Thread t = new Thread(() -> {
            boolean anyChanged = false;
            synchronized (contactsList) {
                for (ItemG item : contactsList) {
                    String correct = Constants.INSTANCE.getFirstLetter(item.getName());
                    if (!TextUtils.equals(correct, item.pinyin)) {
                        item.pinyin = correct;
                        anyChanged = true;
                    }
                }
            }
            if (anyChanged) {
                PortHomeActivity.Companion.refreshContracts();
            }
        }, "pinyin-fill");
        t.start();
    }

    /**
     * Contact elements are named "d" followed by one or more digits: "d0" and "d15" match, while
     * "d", "dx" and "data" do not.
     */
    private static boolean isContactElement(String tagName) {
        if (tagName == null || tagName.length() < 2) return false;
        if (tagName.charAt(0) != 'd') return false;
        for (int i = 1; i < tagName.length(); i++) {
            if (!Character.isDigit(tagName.charAt(i))) return false;
        }
        return true;
    }

    /**
     * Reads the element's text and moves past its end tag. A null result or a parser error gives
     * "".
     */
    private static String safeParseText(XmlPullParser parser) {
        try {
            String text = parser.nextText();
            return (text != null) ? text : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Empty or non-numeric text, or a parser error, gives defaultValue. Example: <type>abc</type>
     * yields 1 in load().
     */
    private static int safeParseInt(XmlPullParser parser, int defaultValue) {
        try {
            return Integer.parseInt(parser.nextText());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * dstIndex is a position in the list after the removal: moving 0 to 2 in [A, B, C] gives [B,
     * C, A]. Returns 0 on success or when both indexes are equal. Returns -1 when an index is out
     * of range or the move throws. The list is saved only on success.
     */
    public static synchronized int moveItem(int srcIndex, int dstIndex) {
        if (srcIndex == dstIndex) return 0;
        try {
            synchronized (contactsList) {
                // Both indexes are below the size before the removal, so after it dstIndex is at
                // most the new size, which add() accepts. Example: size 3, moving 0 to 2 appends.
                // A negative index passes this check, then remove or add throws, and the catch
                // returns -1.
                if (contactsList.size() > Math.max(srcIndex, dstIndex)) {
                    ItemG item = contactsList.remove(srcIndex);
                    contactsList.add(dstIndex, item);
                    save();
                    return 0;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "moveItem error : " + e.toString());
        }
        return -1;
    }

    // 为了兼容老的name.xml 数据格式。
    public static void migratePhonebook() {
        Log.i(TAG, "migratePhonebook");
        // Reads the older file through dxml. /sys/max gives the entry count, and entry m sits
        // under /sys/n<m>.
        dxml params = new dxml();
        params.load("/ixdavo/cfg/name.xml");

        int mMax = params.getInt("/sys/max", 0);
        for (int m = 0; m < mMax; m++) {
            String name = params.getText("/sys/n" + m + "/name");
            String ip = params.getText("/sys/n" + m + "/ip");

            // An entry with an ip field becomes an IP contact if the value is a valid IP address,
            // and a SIP contact otherwise. In both cases the value is also stored as number.
            if (!TextUtils.isEmpty(ip)) {
                if (utils.ipValidateIpAddress(ip)) {
                    ItemG item = new ItemG(name, -1, 1, ip, 0, "", "", ip, "", 0);
                    contactsList.add(item);
                } else {
                    ItemG item = new ItemG(name, CloudHelper.INSTANCE.isCloudOrCMSEnable() ? 2 : 1, 2, ip, 0, "", ip, "", "", 0);
                    contactsList.add(item);
                }
            } else {
                // Without ip, the id becomes a room contact that keeps only the last four digits:
                // "1020305" becomes "305", with no zero padding. A non-numeric id is kept as it
                // is.
                String apt = params.getText("/sys/n" + m + "/id");
                // 取出房间号
                try {
                    int aptInt = Integer.parseInt(apt);
                    apt = "" + aptInt % 10000;
                } catch (Exception e) {

                }

                ItemG item = new ItemG(name, 1, 0, apt, 0, apt, "",
                        "", "", 0);
                contactsList.add(item);
            }
        }

        // Entries are appended to whatever the list already holds, and the file is written only if
        // the list is non-empty afterwards.
        if (!contactsList.isEmpty()) {
            save();
        }
    }

    /**
     * Rewrites the whole file from the list. Element d<m> follows list position m, so reordering
     * the list reorders the file. Write errors are only printed, and the in-memory list stays as
     * it is.
     */
    public synchronized static void save() {
        Log.i(TAG, "save start");
        StringBuilder sb = new StringBuilder(4096);
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<sys>\n");
        sb.append("  <max>").append(contactsList.size()).append("</max>\n");
        sb.append("  <prePage>").append(prePage).append("</prePage>\n");
        sb.append("  <enable_search>").append(enableSearch).append("</enable_search>\n");

        for (int m = 0; m < contactsList.size(); m++) {
            ItemG callLog = contactsList.get(m);
            sb.append("  <d").append(m).append(">\n");
            sb.append("    <type>").append(callLog.type).append("</type>\n");
            // 仅 SIP 类型保存 sipAccount
            if (callLog.type == 2) {
                sb.append("    <sipAccount>").append(encodeXml("" + callLog.sipAccount)).append("</sipAccount>\n");
            }
            // Text fields go through encodeXml so names with < or & still parse on the next load;
            // the integer fields need no escaping.
            sb.append("    <name>").append(encodeXml(callLog.name)).append("</name>\n");
            sb.append("    <number>").append(encodeXml(callLog.number)).append("</number>\n");
            sb.append("    <apartment>").append(encodeXml(callLog.apartment)).append("</apartment>\n");
            sb.append("    <sipAddr>").append(encodeXml(callLog.sipAddr)).append("</sipAddr>\n");
            sb.append("    <ipAddr>").append(encodeXml(callLog.ipAddr)).append("</ipAddr>\n");
            sb.append("    <roomId>").append(encodeXml(callLog.roomId)).append("</roomId>\n");
            sb.append("    <icon>").append(encodeXml(callLog.icon)).append("</icon>\n");
            sb.append("    <speedEnable>").append(callLog.speedEnable).append("</speedEnable>\n");
            sb.append("    <groupId>").append(callLog.groupId).append("</groupId>\n");

            sb.append("  </d").append(m).append(">\n");
        }
        sb.append("</sys>\n");
        // sync() pushes the bytes to storage before the method returns, so the new contents
        // survive a power loss.
        try (FileOutputStream out = new FileOutputStream(file_path)) {
            out.write(sb.toString().getBytes("UTF-8"));
            out.flush();
            out.getFD().sync();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        PortHomeActivity.Companion.refreshSpeedDial();
        Log.i(TAG, "save end");
    }

    /**
     * Escapes the five XML special characters; null and "" both become "". Example: A&B <1>
     * becomes A&amp;B &lt;1&gt;.
     */
    private static String encodeXml(String str) {
        if (str == null || str.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0, len = str.length(); i < len; i++) {
            char c = str.charAt(i);
            switch (c) {
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '&':  sb.append("&amp;");  break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default:   sb.append(c);        break;
            }
        }
        return sb.toString();
    }

    /**
     * True once the list holds 2000 or more entries; it logs the size each time.
     */
    public static boolean isMax() {
        if (contactsList.size() >= MAX_CONTACTS) {
            Log.e(TAG, "contactsList.size:" + contactsList.size());
            return true;
        }
        return false;
    }

    /**
     * Returns -1 while load() runs or when a room contact has an apartment that isRightApartmentNo
     * rejects, -2 when the list is full, and 0 after the item is added and saved.
     */
    public static synchronized int addItem(ItemG item) {
        Log.i(TAG, "addItem:" + item);
        if (isLoad) return -1;
        synchronized (contactsList) {
            if (contactsList.size() >= MAX_CONTACTS) return -2;
            if ((item.type == 0) && utils.isRightApartmentNo(item.apartment, false) < 0)
                return -1;
            contactsList.add(item);
            save();
        }
        PortHomeActivity.Companion.refreshSpeedDial();
        return 0;
    }

    /**
     * Merges cloud entries without saving. It returns -2 and changes nothing when the current size
     * plus the incoming count reaches 2000, even if many incoming entries would only update
     * existing ones.
     */
    public static synchronized int updateWithCloud(ArrayList<PhonebookItem> list) {
        synchronized (contactsList) {
        if (contactsList.size() + list.size() >= MAX_CONTACTS) return -2;
        for (int i = 0; i < list.size(); i++) {
            PhonebookItem phonebookItem = list.get(i);
            String name = phonebookItem.getName();
            boolean isExist = false;
            for (int j = 0; j < contactsList.size(); j++) {
                ItemG item = contactsList.get(j);
                // An entry with the same cloud id gets only its name updated, falling back to the
                // room when the cloud name is empty. The set() call puts back the same object.
                if (item.roomId.equals(phonebookItem.getId())) {
                    // 只更新名字，其他都不更新。
                    if (name == null || name.isEmpty()) {
                        item.setName(phonebookItem.getRoom());
                    } else {
                        item.setName(name);
                    }

                    // 更新
                    contactsList.set(j, item);
                    isExist = true;
                    break;
                } else {
                    // A room contact with the same name and apartment also counts as existing, so
                    // it is not duplicated, and it does not receive the cloud id.
                    if (item.type == 0
                            && item.name.equals(name)
                            && item.apartment.equals(phonebookItem.getRoom())) {
                        isExist = true;
                        break;
                    }
                }
            }
            if (!isExist) {
                if (name == null || name.isEmpty()) {
                    name = phonebookItem.getRoom();
                }
                // New cloud contacts are room contacts with sipAccount 0 and number "". The
                // apartment is the cloud room, and the cloud id goes into roomId.
                ItemG itemG = new ItemG(name, 0, 0, "", 0, list.get(i).getRoom(), "", "", "", 0);
                itemG.roomId = phonebookItem.getId();
                contactsList.add(itemG);
            }
        }
        }
        return 0;
    }

    /**
     * Removes every contact whose roomId equals an id in the list; nothing is saved. removeAll
     * compares by object identity, because ItemG does not override equals.
     */
    public static synchronized int deleteWithCloud(ArrayList<PhonebookItem> list) {
        synchronized (contactsList) {
        ArrayList<ItemG> deleteList = new ArrayList<>();
        for (int i = 0; i < contactsList.size(); i++) {
            ItemG item = contactsList.get(i);
            for (int j = 0; j < list.size(); j++) {
                if (item.roomId.equals(list.get(j).getId())) {
                    deleteList.add(item);
                }
            }
        }
        contactsList.removeAll(deleteList);
        }
        return 0;
    }

    /**
     * Returns false without adding when the list already holds 2000 entries; the caller must save.
     */
    public static synchronized boolean addItemNoSave(ItemG item) {
        Log.i(TAG, "addItemNoSave:" + item);
        synchronized (contactsList) {
            if (contactsList.size() >= MAX_CONTACTS) return false;
            contactsList.add(item);
        }
        return true;
    }

    /**
     * Removes every contact of the group with an empty roomId and appends items in their place.
     * Other groups and entries that have a roomId are kept. Only items.size() is checked against
     * the cap, and nothing is saved.
     */
    public static synchronized boolean addItemsNoSave(List<ItemG> items, int groupId) {
        Log.i(TAG, "addItemsNoSave:" + items);
        if (items.size() > MAX_CONTACTS) return false;
        List<ItemG> loginItem = new ArrayList<>();
        synchronized (contactsList) {
        // 移除 roomId 为空的本地联系人
        for (ItemG item : contactsList) {
            if (item.roomId.isEmpty() && item.groupId == groupId) {
                loginItem.add(item);
            }
        }
        contactsList.removeAll(loginItem);
        // 然后加入传入的联系人
        contactsList.addAll(items);
        }
        return true;
    }

    /**
     * index must be a valid position. The file named by the stored icon is deleted when it is
     * non-empty and differs from oldHead, before the item is replaced and saved.
     */
    public static synchronized void editItem(int index, ItemG item, String oldHead) {
        Log.i(TAG, "editItem:" + item);
        ItemG tmp = contactsList.get(index);
        // 如果照片已更换，需要删除原来的照片
        if (!tmp.icon.isEmpty() && !tmp.icon.equals(oldHead)) {
            FileUtil.deleteFile(file_path_icon + "/" + tmp.icon);
        }
        contactsList.set(index, item);
        save();
    }

    /**
     * index_str holds list positions separated by ";". Every index is checked before anything is
     * removed, so one bad value returns -1 with the list unchanged. Duplicates are harmless: on
     * [A, B, C, D], "1;3;1" leaves [A, C]. "1;;2" fails to parse, while a trailing ";" is dropped
     * by split.
     */
    public static synchronized int deleteItems(String index_str) {
        Log.i(TAG, "deleteItems:" + index_str);
        try {
            if (isLoad) return -1;
            if (index_str == null || index_str.isEmpty()) return -1;
            String[] arr = index_str.split(";");
            int[] indices = new int[arr.length];
            for (int i = 0; i < arr.length; i++)
                indices[i] = Integer.parseInt(arr[i]);
            synchronized (contactsList) {
                int size = contactsList.size();
                // Removal by flag keeps the indexes meaningful: removing one entry at a time would
                // shift the positions of the later ones.
                boolean[] remove = new boolean[size];
                for (int idx : indices) {
                    if (idx < 0 || idx >= size) throw new IndexOutOfBoundsException("index " + idx + ", size " + size);
                    remove[idx] = true;
                }
                List<ItemG> kept = new ArrayList<>(size);
                for (int i = 0; i < size; i++) if (!remove[i]) kept.add(contactsList.get(i));
                contactsList.clear();
                contactsList.addAll(kept);
                save();
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Removes only the group's local contacts, those with an empty roomId; cloud entries in the
     * group stay. Returns -1 while load() runs, otherwise 0 after saving.
     */
    public static synchronized int deleteGroup(int group) {
        Log.e(TAG, "deleteGroup:" + group);
        if (isLoad) return -1;
        synchronized (contactsList) {
            List<ItemG> dIt = new ArrayList<>();
            for (int i = 0; i < contactsList.size(); i++) {
                ItemG it = contactsList.get(i);
                if (it.groupId == group && it.roomId.isEmpty()) {
                    dIt.add(it);
                }
            }
            contactsList.removeAll(dIt);
            save();
        }
        return 0;
    }

    /**
     * Counts only local contacts, which matches what deleteGroup and addItemsNoSave remove.
     */
    public static int getContactCountByGroupId(int groupId) {
        int count = 0;
        for (int i = 0; i < contactsList.size(); i++) {
            ItemG it = contactsList.get(i);
            if (it.groupId == groupId && it.roomId.isEmpty()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Moves every contact of the group to group 0, cloud entries included, and saves.
     */
    public static synchronized void mvGroupPhonebook(int group) {
        synchronized (contactsList) {
            for (int i = 0; i < contactsList.size(); i++) {
                ItemG it = contactsList.get(i);
                if (it.groupId == group) contactsList.get(i).groupId = 0;
            }
            save();
        }
    }

    /**
     * Also resets prePage and enableSearch, so the saved file holds only defaults. Errors are
     * ignored.
     */
    public static synchronized void deleteAll() {
        Log.i(TAG, "deleteAll");
        try {
            synchronized (contactsList) {
                contactsList.clear();
                prePage = 1;
                enableSearch = 0;
                save();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Case-sensitive substring match on name or number; an empty query matches every entry.
     */
    public static List<ItemG> getSearchItems(String str) {
        Log.i(TAG, "getSearchItems:" + str);
        List<ItemG> list = new ArrayList<ItemG>();
        for (int i = 0; i < contactsList.size(); i++) {
            if (contactsList.get(i).name.contains(str)
                    || contactsList.get(i).number.contains(str)) {
                list.add(contactsList.get(i));
            }
        }
        return list;
    }

    /**
     * Case-insensitive substring match on name or number, lowercased with the default locale.
     */
    public static List<ItemG> getSearchItemsByName(String str) {
        Log.i(TAG, "getSearchItemsByName:" + str);
        List<ItemG> list = new ArrayList<>();
        String lowercaseQuery = str.toLowerCase();
        for (int i = 0; i < contactsList.size(); i++) {
            ItemG item = contactsList.get(i);
            if (item.name.toLowerCase().contains(lowercaseQuery) || item.number.toLowerCase().contains(lowercaseQuery)) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Whole-name match that ignores case, for finding duplicate names.
     */
    public static List<ItemG> getSearchItemsSameName(String str) {
        Log.i(TAG, "getSearchItemsSameName:" + str);
        List<ItemG> list = new ArrayList<ItemG>();
        for (int i = 0; i < contactsList.size(); i++) {
            if (contactsList.get(i).name.equalsIgnoreCase(str)) {
                list.add(contactsList.get(i));
            }
        }
        return list;
    }

    /**
     * Returns null when getPhonebookItem finds no contact for the number.
     */
    public static String getPhonebookName(String number) {
        Log.i(TAG, "getPhonebookName:" + number);
        ItemG item = getPhonebookItem(number);
        if (item != null) {
            return item.name;
        }
        return null;
    }

    public static ItemG getPhonebookItem(String str) {
        Log.i(TAG, "getPhonebookItem:" + str);
        String oldStr = str;
        if (str == null || TextUtils.isEmpty(str)) return null;
        String[] strSub = str.split(":");
        str = strSub.length >= 2 ? strSub[1] : strSub[strSub.length - 1];
        String target = str.contains("@") ? str.substring(0, str.indexOf("@")) : str;
        String target2 = str.substring(str.contains("@") ? str.indexOf("@") + 1 : 0);

        for (int i = 0; i < contactsList.size(); i++) {
            ItemG item = contactsList.get(i);
            if (item.type < 0 || TextUtils.isEmpty(item.name) || TextUtils.isEmpty(item.number)) {
                continue;
            }
            
            // Room numbers shorter than four digits are padded with zeros on both sides, then the
            // caller's number must end with the contact's. Example: contact "305" becomes "0305",
            // and target "10305" ends with it, so it matches.
            if (item.type == 0) {
                // 对比通讯录houseNo和target的尾数是否相等
                // 先对房号都是四位数的情况下的对比
                String item_str_temp = item.number;
                if (item_str_temp.length() < 4) {
                    if (TextUtils.isDigitsOnly(item_str_temp)) {
                        int value4 = Integer.parseInt(item.number);
                        String num = String.format(Locale.ENGLISH, "%04d", value4);
                        item_str_temp = num;
                    }
                }
                if (target != null && target.length() < 4) {
                    if (TextUtils.isDigitsOnly(target)) {
                        int value4 = Integer.parseInt(target);
                        target = String.format(Locale.ENGLISH, "%04d", value4);
                    }
                }

                if ((target != null && target.endsWith(item_str_temp))) {
                    return item;
                }
            } else if (item.type == 1 && item.number.contains(target2)) {
                return item;
            } else if (item.type == 2 && TextUtils.equals(item.number, oldStr)) {
                return item;
            }
        }
        return null;
    }

    /**
     * 按关键字搜索名字、房号或号码匹配的联系人
     */
    public static List<ItemG> getPhonebooksWithSearch(String search) {
        Log.i(TAG, "getPhonebooksWithSearch:" + search);
        List<ItemG> phoneList = new ArrayList<>();
        List<ItemG> snapshot;
        synchronized (contactsList) {
            snapshot = new ArrayList<>(contactsList);
        }
        for (ItemG item : snapshot) {
            if (item.name.toLowerCase().contains(search.toLowerCase()) || item.apartment.toLowerCase().contains(search.toLowerCase()) || item.number.toLowerCase().contains(search.toLowerCase())) {
                phoneList.add(item);
            }
        }
        return phoneList;
    }

    /**
     * Replaces the local contacts of groupId with rows from a CSV file. Returns 0 on success, -2
     * when the cap would be reached and -1 on any invalid row, a parse error or a file with no
     * data rows. The columns are name, type, number, apartment, SIP type and speed flag.
     */
    public static int uploadPhonebookCSVData(String path, int groupId) {
        Log.i(TAG, "uploadPhonebookCSVData:" + path + " groupId:" + groupId);
        int ret = -1;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(path), FileEncodingUtil.getFileEncoding(path)))) {
            String line;
            int recordIdx = 1;
            List<ItemG> items = new ArrayList<>();
            List<String> nameList = new ArrayList<>();
            // 快捷拨号的数量不能超过 50
            int freeSpeedEnableCount = 0;
            int otherGroupSpeedEnableCount = 0;
            int currentGroupSpeedEnableCount = 0;
            // Names of local contacts in other groups are collected so imported names cannot
            // collide with them. The target group's names are left out because the import replaces
            // that group.
            for (int j = 0; j < contactsList.size(); j++) {
                if (contactsList.get(j).roomId.isEmpty() && contactsList.get(j).groupId != groupId) {
                    nameList.add(contactsList.get(j).name);
                }
                // 已开启快捷拨号的联系人
                if (contactsList.get(j).speedEnable == 1) {
                    otherGroupSpeedEnableCount++;
                }
                // 目标群组的联系人
                if (contactsList.get(j).groupId == groupId && contactsList.get(j).speedEnable == 1) {
                    currentGroupSpeedEnableCount++;
                }
            }
            while ((line = reader.readLine()) != null) {
                // The group's local contacts are not counted, since they will be replaced.
                // Example: with 1990 contacts, 10 of them local in this group, the check fails
                // once 20 rows are queued. The check runs before every line, the header included.
                if (contactsList.size() - getContactCountByGroupId(groupId) + items.size() >= MAX_CONTACTS) {
                    return -2;
                }
                String[] str = line.split(",");
                if (str.length == 0) {
                    Log.d(TAG, "uploadPhonebookCSVData: record.length == 0");
                    return -1;
                }
                if (recordIdx > 1) {
                    try {
                        int speedEnable = 0;
                        String name = str[0];
                        int type = Integer.parseInt(str[1].trim());
                        int sipType = -1;
                        // 第5列为 SIP 类型，缺失时保持 -1
                        try {
                            sipType = Integer.parseInt(str[4].trim());
                        } catch (Exception e) {

                        }
                        String number = "";
                        if (str != null && str[2] != null) {
                            // Surrounding double quotes are stripped: "\"1001\"" gives 1001.
                            // Splitting on commas does not honour quotes, so a comma inside a
                            // quoted field still splits it.
                            if (str[2].startsWith("\"") && str[2].endsWith("\"")) {
                                number = str[2].substring(1, str[2].length() - 1).trim();
                            } else {
                                number = str[2].trim();
                            }
                        }
                        String apartment = "";
                        if (str.length > 3) {
                            if (str[3] != null) {
                                if (str[3].startsWith("\"") && str[3].endsWith("\"")) {
                                    apartment = str[3].substring(1, str[3].length() - 1).trim();
                                } else {
                                    apartment = str[3].trim();
                                }
                            }
                            // 第6列为 1 时开启快捷拨号
                            speedEnable = str[5].trim().equals("1") ? 1 : 0;
                        }
                        if (speedEnable == 1) {
                            freeSpeedEnableCount++;
                            // The sum is new speed-dial rows minus the target group's entries that
                            // have speed dial on plus every entry that already has speed dial on,
                            // in any group. Over 50 rejects the whole file. Example: 40 enabled
                            // entries, 5 of them in the target group, and 16 flagged rows give
                            // 16 - 5 + 40 = 51, so the import fails.
                            if (freeSpeedEnableCount - currentGroupSpeedEnableCount + otherGroupSpeedEnableCount > 50) {
                                Log.d(TAG, "speedEnableCount:" + freeSpeedEnableCount + " otherGroupSpeedEnableCount:" + otherGroupSpeedEnableCount);
                                return -1;
                            }
                        }
                        // nameList also gains each accepted row's name, so a name repeated within
                        // the file is rejected too.
                        if (name.trim().isEmpty() || name.length() > 30 || nameList.contains(name)) {
                            Log.d(TAG, "name.trim().isEmpty() || name.length() > 30 || names.contains(name)");
                            return -1;
                        }
                        if (!CSV_UPLOAD_NAME_ALLOWED.matcher(name.trim()).matches()) {
                            Log.d(TAG, "name contains invalid characters:" + name);
                            return -1;
                        }
                        // With cloud or CMS enabled, SIP rows must use SIP type 2; otherwise they
                        // may use 1 or 2.
                        if (type == 2
                                && CloudHelper.INSTANCE.isCloudOrCMSEnable()
                                && sipType != 2) {
                            Log.d(TAG, "type == 2 && CloudHelper.INSTANCE.isCloudOrCMSEnable() && sip != 2");
                            return -1;
                        }
                        if (type == 2
                                && (sipType != 1 && sipType != 2)) {
                            Log.d(TAG, "type == 2 && sip != 1 && sip != 2");
                            return -1;
                        }
                        if (type != 0 && type != 1 && type != 2) {
                            Log.d(TAG, "type != 0 && type != 1 && type != 2");
                            return -1;
                        }
                        if (type == 1 && !utils.isCorrectIp(number)) {
                            Log.d(TAG, "type == 1 && !utils.isCorrectIp(number)");
                            return -1;
                        }
                        // isRightApartmentNo returns a negative value for apartments it rejects
                        // and a form code of 1 to 4 otherwise; only room rows must pass.
                        int rightApartment = utils.isRightApartmentNo(apartment, true);
                        if (type == 0 && rightApartment < 0) {
                            Log.d(TAG, "rightApartmentNo < Constants.APARTMENT_NO_IS_RIGHT");
                            return -1;
                        }
                        String numberStr = apartment;
                        if (type == 0) {
                            numberStr = apartment;
                            int roomNo = -1;
                            // Form 4 is one number split like load(): 1020305 gives building 1,
                            // unit 2 and room 305. Rule type 3 formats building and room, rule
                            // type 2 formats building, unit and room, and any other rule keeps the
                            // digits as written.
                            if (rightApartment == 4) {
                                int roomNumber = Integer.parseInt(numberStr);
                                int doorGroup = roomNumber / 1000000;
                                int unit = roomNumber / 10000 % 100;
                                int door = roomNumber % 10000;
                                roomNo = door;
                                switch (utils.apartmentNoRuleType()) {
                                    case 3:
                                        numberStr = utils.getBuildingNoUnitRoomStrNo0(doorGroup, door);
                                        break;
                                    case 2:
                                        numberStr = utils.getBuildingUnitRoomStrNo0(doorGroup, unit, door);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (rightApartment == 2) {
                                String[] number2Sub = numberStr.split("-");
                                roomNo = Integer.parseInt(number2Sub[2]);
                                numberStr = utils.getBuildingUnitRoomStrNo0(Integer.parseInt(number2Sub[0]), Integer.parseInt(number2Sub[1]), roomNo);
                            } else if (rightApartment == 3) {
                                String[] number2Sub = numberStr.split("-");
                                roomNo = Integer.parseInt(number2Sub[1]);
                                numberStr = utils.getBuildingNoUnitRoomStrNo0(Integer.parseInt(number2Sub[0]), roomNo);
                            } else if (rightApartment == 1) {
                                roomNo = Integer.parseInt(numberStr);
                                numberStr = roomNo + "";
                            }
                            // For room rows number becomes the room part, e.g. "305".
                            number = roomNo + "";
                            LogUtils.INSTANCE.d(TAG, "uploadPhonebookCSVData: numberStr2:" + numberStr);
                        }

                        // apartment以apartment为准
                        if (!apartment.isEmpty()) {
                            LogUtils.INSTANCE.d(TAG, "uploadPhonebookCSVData: apartment:" + apartment);
                            String apartmentStr = apartment;
                            int rightApartmentNo2 = utils.isRightApartmentNo(apartmentStr, true);
                            if (rightApartmentNo2 < 0) {
                                Log.d(TAG, "uploadPhonebookCSVData: rightApartment < Constants.APARTMENT_NO_IS_RIGHT");
                                return -1;
                            }
                            if (rightApartmentNo2 == 4) {
                                int roomNumber = Integer.parseInt(apartmentStr);
                                int doorGroup = roomNumber / 1000000;
                                int unit = roomNumber / 10000 % 100;
                                int door = roomNumber % 10000;
                                switch (utils.apartmentNoRuleType()) {
                                    case 3:
                                        apartmentStr = utils.getBuildingNoUnitRoomStrNo0(doorGroup, door);
                                        break;
                                    case 2:
                                        apartmentStr = utils.getBuildingUnitRoomStrNo0(doorGroup, unit, door);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (rightApartmentNo2 == 2) {
                                String[] number2Sub = apartmentStr.split("-");
                                int door = Integer.parseInt(number2Sub[2]);
                                apartmentStr = utils.getBuildingUnitRoomStrNo0(Integer.parseInt(number2Sub[0]), Integer.parseInt(number2Sub[1]), door);
                            } else if (rightApartmentNo2 == 3) {
                                String[] number2Sub = apartmentStr.split("-");
                                int door = Integer.parseInt(number2Sub[1]);
                                apartmentStr = utils.getBuildingNoUnitRoomStrNo0(Integer.parseInt(number2Sub[0]), door);
                            } else if (rightApartmentNo2 == 1) {
                                Integer.parseInt(apartmentStr);
                            }
                            apartment = apartmentStr;
                            LogUtils.INSTANCE.d(TAG, "uploadPhonebookCSVData: apartment1:" + apartment);
                        } else {// apartment为空时，以类型为准
                            if (type == 0) {
                                apartment = numberStr;
                            }
                        }
                        // Only the address field that matches the type is set from number. Room
                        // rows keep an empty number, and their sipAccount is whatever sipType was
                        // parsed, usually -1.
                        String ipAddr = "";
                        String sipAddr = "";
                        if (type == 0) {
                            number = "";
                        } else if (type == 1) {
                            ipAddr = number;
                        } else if (type == 2) {
                            sipAddr = number;
                        }
                        // The first row that passes every check sets ret to 0; a file with only a
                        // header returns -1 and changes nothing.
                        ret = 0;
                        items.add(new ItemG(name, sipType, type, number, groupId, apartment, sipAddr, ipAddr, "", speedEnable));
                        nameList.add(name);
                    } catch (Exception e) {
                        // 解析失败时整个文件不导入
                        e.printStackTrace();
                        return -1;
                    }
                }
                recordIdx++;
            }
            // Rows reach the list only here, so every early return above leaves the phonebook
            // unchanged. addItemsNoSave replaces the group's contacts with an empty roomId, and save
            // then writes the file once for the whole batch.
            if (ret == 0) {
                addItemsNoSave(items, groupId);
                save();
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
