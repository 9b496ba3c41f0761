/*
 * Keeps two newest-first, in-memory lists of door-unlock records, mirrors them into XML files
 * through dxml, and reports each unlock to the cloud. load runs first: it fills the main list,
 * upgrades old files and then calls loadOffline. addOfflineLockLog feeds the offline list and
 * passes the same record on to addUnlockLog. addUnlockLog caps the main list, schedules a save,
 * copies the record to a TF card when one is present and then calls reportUnlockingToCloud.
 * syncOfflineUnlockLogs later replays the offline list through the same reporting path and then
 * empties it. Both lists are public static state shared by every method here, and each mutation is
 * followed by a rewrite of the whole matching file.
 */
package com.ixdavo.misc;

import android.text.TextUtils;
import android.util.Log;

import com.ixdavo.base.utils.LogUtil;
import com.ixdavo.cloud.business.unlock.UnlockBusiness;
import com.ixdavo.cloud.entity.DeviceOpenDoorLogEntity;
import com.ixdavo.cloud.network.base.ApiResultCallback;
import com.ixdavo.cloud.network.base.AppException;
import com.ixdavo.cloud.network.entity.response.ImageUploadResponse;
import com.ixdavo.misc.cloud.CloudHelper;
import com.ixdavo.misc.cloud.CloudUtil;
import com.ixdavo.utils.CameraSnapshotUtil;
import com.ixdavo.v700.LogUtils;
import com.ixdavo.v700.Model;
import com.ixdavo.v700.TFCardManager;
import com.ixdavo.v700.ThreadUtil;
import com.ixdavo.v700.dxml;
import com.ixdavo.v700.sys;
import com.ixdavo.v700.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class SysUnlockLog {
    private static final String TAG = "SysUnlockLog";
    /**
     * Cap applied to both lists after each insert; entries past this count are dropped from the
     * tail, which holds the oldest.
     */
    public static int MAX = 500;
    /**
     * Main log file, which holds the core fields and, on electric-lock models, electric_lock.
     * unlock_user, call_id and the building, unit, room and user_id fields are not written here,
     * so entries reloaded from it carry null for those.
     */
    public static String file_path = "/ixdavo/data/unlock.xml";
    public static String http_path = "/ixdavo/cfg/http/unlock.xml";
    /**
     * Offline queue file, which stores every field written by saveOffline, including unlock_user
     * and the location and user_id fields.
     */
    public static String offline_file_path = "/ixdavo/data/unlock_offline.xml";

    /**
     * Index 0 is the newest entry, because addUnlockLog inserts at the front; save writes entries
     * in this order as d0, d1 and so on.
     */
    public static List<UnlockLog> unlockLogsList = new ArrayList<>();
    /**
     * Records waiting for syncOfflineUnlockLogs, also newest first; loadOffline clears it before
     * reading the file.
     */
    public static List<UnlockLog> offlineunlockLogsList = new ArrayList<>();

    /**
     * 开锁类型定义
     */
    public static int UNLOCK_TYPE_QR = 1;
    public static int UNLOCK_TYPE_BLE = 2;
    public static int UNLOCK_TYPE_CARD = 3;
    public static int UNLOCK_TYPE_APP = 4;
    public static int UNLOCK_TYPE_INDOOR = 5;
    public static int UNLOCK_TYPE_PASSWORD = 6;
    public static int UNLOCK_TYPE_FACE = 7;
    public static int UNLOCK_TYPE_TEMPORARY_KEY = 8;
    public static int UNLOCK_TYPE_MANAGER = 9;
    /**
     * Reported to the cloud as UNLOCK_TYPE_INDOOR (5), not 10; the stored record keeps 10.
     */
    public static int UNLOCK_TYPE_INTERCOM = 10;
    public static int UNLOCK_TYPE_LANDING_PHONE = 11;
    public static int UNLOCK_TYPE_EXIT_BUTTON = 12;
    public static int UNLOCK_TYPE_HTTP = 15;
    public static int UNLOCK_TYPE_WEB = 16;
    public static int UNLOCK_TYPE_NFC = 17;

    /**
     * A file whose /logger/version is missing or equals this value has its unlock_type values
     * passed through CloudUtil.oldVersionUnlockType2New on load.
     */
    private static int UNLOCK_LOG_OLD_VERSION_TAG = 0;
    /**
     * Written by save on every run, so a file converted once is not converted again on the next
     * load.
     */
    private static int UNLOCK_LOG_VERSION_TAG_1 = 1;

    /**
     * One unlock event, shared by the main list, the offline list, the TF-card copy and the cloud
     * report. addOfflineLockLog places the same instance in both lists, so a change to one entry
     * shows in the other.
     */
    public static class UnlockLog implements Serializable {
        public String name;             //开锁用户名称
        public String group;            //组名
        public int user_type;           //用户类型
        public int unlock_type;         //开锁方式
        /**
         * addUnlockLog and addOfflineLockLog overwrite this with "" for most unlock types before
         * the record is stored.
         */
        public String number;           //人脸/卡号/密码/图片地址
        public int status;              //结果
        /**
         * Also sent to the cloud unchanged as relay_index.
         */
        public String relay;            //继电器ID
        /**
         * Epoch milliseconds; the cloud report divides by 1000, so 1234567 becomes "1234".
         */
        public long ts;                 //开锁时间


        /**
         * Optional location and identity fields, sent to the cloud and kept only in the offline
         * file; reports always send an empty call_id regardless of this field.
         */
        public String call_id;
        public String building_name;
        public String unit_name;
        public String room_name;
        public String user_id;

        /**
         * Sent to the cloud as unlock_user, while name is sent as unlock_user_name.
         */
        public String unlock_user;

        /**
         * Saved to the main file only when Model.supportElectricLock() is true and the value is
         * non-empty.
         */
        public String electric_lock;
        /**
         * Never persisted by save or saveOffline; load passes null here.
         */
        public ArrayList<SysAccess.LockItem> lockList;

        /**
         * Minimal form; every later field stays null.
         */
        public UnlockLog(String name, String group, int user_type, int unlock_type,
                         String number, int status, String relay, long ts) {
            this.name = name;
            this.group = group;
            this.user_type = user_type;
            this.unlock_type = unlock_type;
            this.number = number;
            this.status = status;
            this.relay = relay;
            this.ts = ts;
        }

        /**
         * Form used by loadOffline, which then assigns call_id and the location fields directly.
         */
        public UnlockLog(String name, String group, int user_type, int unlock_type,
                         String number, int status, String relay, long ts, String unlock_user) {
            this.name = name;
            this.group = group;
            this.user_type = user_type;
            this.unlock_type = unlock_type;
            this.number = number;
            this.status = status;
            this.relay = relay;
            this.ts = ts;
            this.unlock_user = unlock_user;
        }

        /**
         * Same as the previous form plus call_id, the building, unit and room names and user_id;
         * electric_lock and lockList stay null.
         */
        public UnlockLog(String name, String group, int user_type, int unlock_type,
                         String number, int status, String relay, long ts, String call_id, String building_name, String unit_name, String room_name, String user_id, String unlock_user) {
            this.name = name;
            this.group = group;
            this.user_type = user_type;
            this.unlock_type = unlock_type;
            this.number = number;
            this.status = status;
            this.relay = relay;
            this.ts = ts;
            this.call_id = call_id;
            this.building_name = building_name;
            this.unit_name = unit_name;
            this.room_name = room_name;
            this.user_id = user_id;
            this.unlock_user = unlock_user;
        }

        /**
         * Full form; load uses it with nulls for every field that the main file does not store.
         */
        public UnlockLog(String name, String group, int user_type, int unlock_type,
                         String number, int status, String relay, long ts, String call_id, String building_name, String unit_name, String room_name, String user_id, String unlock_user, String electric_lock, ArrayList<SysAccess.LockItem> lockList) {
            this.name = name;
            this.group = group;
            this.user_type = user_type;
            this.unlock_type = unlock_type;
            this.number = number;
            this.status = status;
            this.relay = relay;
            this.ts = ts;
            this.call_id = call_id;
            this.building_name = building_name;
            this.unit_name = unit_name;
            this.room_name = room_name;
            this.user_id = user_id;
            this.unlock_user = unlock_user;
            this.electric_lock = electric_lock;
            this.lockList = lockList;
        }

        /**
         * Lists every field, including the lockList's own string form, for debug logging.
         */
        @Override
        public String toString() {
            return "UnlockLog{" +
                    "name='" + name + '\'' +
                    ", group='" + group + '\'' +
                    ", user_type=" + user_type +
                    ", unlock_type=" + unlock_type +
                    ", number='" + number + '\'' +
                    ", status=" + status +
                    ", relay='" + relay + '\'' +
                    ", ts=" + ts +
                    ", call_id='" + call_id + '\'' +
                    ", building_name='" + building_name + '\'' +
                    ", unit_name='" + unit_name + '\'' +
                    ", room_name='" + room_name + '\'' +
                    ", user_id='" + user_id + '\'' +
                    ", unlock_user='" + unlock_user + '\'' +
                    ", electric_lock='" + electric_lock + '\'' +
                    ", lockList=" + lockList +
                    '}';
        }
    }

    /**
     * Appends entries from the main file to whatever unlockLogsList already holds without clearing
     * it, then loads the offline queue. A ts value that does not parse as a long throws
     * NumberFormatException out of this method, and entries already read stay in the list.
     */
    public static void load() {
        SysTalk.toSoftLink(file_path, http_path);
        dxml params = new dxml();
        params.load(file_path);
        LogUtil.INSTANCE.d(TAG, "load start");
        // Entry count of the file; a missing value gives 0, so the loop is skipped and nothing is
        // added.
        int mMax = params.getInt("/logger/max", 0);
        LogUtil.INSTANCE.d(TAG, "load " + mMax);
        // Missing version reads as the old tag, so a file without one is treated as needing
        // unlock_type conversion.
        int version = params.getInt("/logger/version", UNLOCK_LOG_OLD_VERSION_TAG);
        for (int i = 0; i < mMax; i++) {
            String name = params.getText("/logger/d" + i + "/name");
            String group = params.getText("/logger/d" + i + "/group", "");
            // A missing user_type becomes -1, which localUserTypeConvertToCloudType passes through
            // to the cloud as -1.
            int user_type = params.getInt("/logger/d" + i + "/user_type", -1);
            int unlock_type = params.getInt("/logger/d" + i + "/unlock_type", 0);
            String number = params.getText("/logger/d" + i + "/number");
            int status = params.getInt("/logger/d" + i + "/status", 0);
            String relay = params.getText("/logger/d" + i + "/relay", "");
            long ts = Long.parseLong(params.getText("/logger/d" + i + "/ts"));
            String electric_lock = params.getText("/logger/d" + i + "/electric_lock", "");
            // The conversion runs per entry before the record is built, so the list only ever
            // holds new-style unlock types.
            if (version == UNLOCK_LOG_OLD_VERSION_TAG) {
                unlock_type = CloudUtil.INSTANCE.oldVersionUnlockType2New(unlock_type);
            }

            unlockLogsList.add(new UnlockLog(name, group, user_type, unlock_type, number, status, relay, ts, null, null, null, null, null, null, electric_lock, null));
        }
        // Rewrites the file right after converting so it now carries version 1; skipping this
        // would convert the same values again on every start.
        if (version == UNLOCK_LOG_OLD_VERSION_TAG) {
            save();
        }
        LogUtil.INSTANCE.d(TAG, "load end");
        // Chained here, so one call to load fills both lists.
        loadOffline();
    }

    /**
     * Rebuilds the offline list from its file, replacing what was held. Missing text fields become
     * "", a missing user_type becomes -1, and a missing ts becomes 0.
     */
    public static void loadOffline() {
        offlineunlockLogsList.clear();
        dxml params = new dxml();
        params.load(offline_file_path);
        int total = params.getInt("/offline/total", 0);
        for (int i = 0; i < total; i++) {
            UnlockLog unlockLog = new UnlockLog(
                    params.getText("/offline/d" + i + "/name", ""),
                    params.getText("/offline/d" + i + "/group", ""),
                    params.getInt("/offline/d" + i + "/user_type", -1),
                    params.getInt("/offline/d" + i + "/unlock_type", 0),
                    params.getText("/offline/d" + i + "/number", ""),
                    params.getInt("/offline/d" + i + "/status", 0),
                    params.getText("/offline/d" + i + "/relay", ""),
                    Long.parseLong(params.getText("/offline/d" + i + "/ts", "0")),
                    params.getText("/offline/d" + i + "/unlock_user", ""));

            unlockLog.call_id = params.getText("/offline/d" + i + "/call_id", "");
            unlockLog.building_name = params.getText("/offline/d" + i + "/building_name", "");
            unlockLog.unit_name = params.getText("/offline/d" + i + "/unit_name", "");
            unlockLog.room_name = params.getText("/offline/d" + i + "/room_name", "");
            unlockLog.user_id = params.getText("/offline/d" + i + "/user_id", "");

            offlineunlockLogsList.add(unlockLog);
        }
        LogUtil.INSTANCE.d(TAG, "loadOffline end, size: " + offlineunlockLogsList.size());
    }

    /**
     * Rewrites the main file from scratch from unlockLogsList: a new dxml holds only the current
     * entries, so removed entries vanish from the file. unlock_user, call_id, the location fields
     * and lockList are not written.
     */
    public static void save() {
        dxml params = new dxml();
        // The count written here is what load reads back as /logger/max to bound its loop.
        params.setInt("/logger/max", unlockLogsList.size());
        params.setInt("/logger/version", UNLOCK_LOG_VERSION_TAG_1);
        for (int i = 0; i < unlockLogsList.size(); i++) {
            UnlockLog unlockLog = unlockLogsList.get(i);
            params.setText("/logger/d" + i + "/name", unlockLog.name);
            params.setText("/logger/d" + i + "/group", unlockLog.group);
            params.setInt("/logger/d" + i + "/user_type", unlockLog.user_type);
            params.setInt("/logger/d" + i + "/unlock_type", unlockLog.unlock_type);
            params.setText("/logger/d" + i + "/number", unlockLog.number);
            params.setInt("/logger/d" + i + "/status", unlockLog.status);
            params.setText("/logger/d" + i + "/relay", unlockLog.relay);
            params.setText("/logger/d" + i + "/ts", "" + unlockLog.ts);
            // Entries whose electric_lock is empty, or any entry on a model without electric-lock
            // support, have no electric_lock node; load then reads it as "".
            if (Model.INSTANCE.supportElectricLock() && !TextUtils.isEmpty(unlockLog.electric_lock)) {
                params.setText("/logger/d" + i + "/electric_lock", unlockLog.electric_lock);
            }
        }
        params.save(file_path);
    }

    /**
     * Rewrites the whole offline file from offlineunlockLogsList; an empty list writes total 0, so
     * loadOffline then reads nothing.
     */
    public static void saveOffline() {
        dxml params = new dxml();
        params.setInt("/offline/total", offlineunlockLogsList.size());
        for (int i = 0; i < offlineunlockLogsList.size(); i++) {
            UnlockLog unlockLog = offlineunlockLogsList.get(i);
            params.setText("/offline/d" + i + "/name", unlockLog.name);
            params.setText("/offline/d" + i + "/group", unlockLog.group);
            params.setInt("/offline/d" + i + "/user_type", unlockLog.user_type);
            params.setInt("/offline/d" + i + "/unlock_type", unlockLog.unlock_type);
            params.setText("/offline/d" + i + "/number", unlockLog.number);
            params.setInt("/offline/d" + i + "/status", unlockLog.status);
            params.setText("/offline/d" + i + "/relay", unlockLog.relay);
            params.setText("/offline/d" + i + "/ts", "" + unlockLog.ts);
            params.setText("/offline/d" + i + "/unlock_user", unlockLog.unlock_user);
            // Null or empty optional fields are stored as "", so a record reloaded by loadOffline
            // never has null in these fields.
            params.setText("/offline/d" + i + "/call_id", TextUtils.isEmpty(unlockLog.call_id) ? "" : unlockLog.call_id);
            params.setText("/offline/d" + i + "/building_name", TextUtils.isEmpty(unlockLog.building_name) ? "" : unlockLog.building_name);
            params.setText("/offline/d" + i + "/unit_name", TextUtils.isEmpty(unlockLog.unit_name) ? "" : unlockLog.unit_name);
            params.setText("/offline/d" + i + "/room_name", TextUtils.isEmpty(unlockLog.room_name) ? "" : unlockLog.room_name);
            params.setText("/offline/d" + i + "/user_id", TextUtils.isEmpty(unlockLog.user_id) ? "" : unlockLog.user_id);
        }
        params.save(offline_file_path);
    }

    /**
     * Queues a record for later cloud sync and also logs it locally. Both steps return early when
     * sys.special_advanced.unlock_logs is 0, and in that case the record is neither queued nor
     * added to the main list.
     */
    public static void addOfflineLockLog(UnlockLog unlockLog) {
        LogUtils.INSTANCE.d(TAG, "addOfflineLockLog start, size: " + offlineunlockLogsList.size());
        if (sys.special_advanced.unlock_logs == 0) return;
        // Only card and password records keep number. A temporary-key record is blanked here too,
        // so when addUnlockLog receives the same object its number is already "", even though
        // addUnlockLog itself would keep it.
        if (unlockLog.unlock_type != UNLOCK_TYPE_CARD && unlockLog.unlock_type != UNLOCK_TYPE_PASSWORD) {
            unlockLog.number = "";
        }
        // Front insert keeps newest first; the loop below trims from the back. For example, with
        // 500 entries, adding one gives 501, and the oldest at index 500 is dropped.
        offlineunlockLogsList.add(0, unlockLog);
        while (offlineunlockLogsList.size() > MAX) {
            offlineunlockLogsList.remove(offlineunlockLogsList.size() - 1);
        }
        // The file write is handed to ThreadUtil.singleSaveUnlockLog rather than run inline;
        // saveOffline then reads the list as it stands when the task runs.
        ThreadUtil.INSTANCE.singleSaveUnlockLog(() -> {
            saveOffline();
            return null;
        });
        LogUtils.INSTANCE.d(TAG, "addOfflineLockLog end, size: " + offlineunlockLogsList.size());

        //同时添加本地解锁日志
        addUnlockLog(unlockLog);
    }

    /**
     * Adds a record to the front of the main list, trims it to MAX, schedules save, copies it to
     * the TF card when one is inserted and SysTalk.mContext is set, and reports it to the cloud.
     * The whole method does nothing when sys.special_advanced.unlock_logs is 0.
     */
    public static void addUnlockLog(UnlockLog unlockLog) {
        LogUtils.INSTANCE.d(TAG, "aaa addUnlockLog 0 size " + unlockLogsList.size());
        if (sys.special_advanced.unlock_logs == 0) return;
        // Card, password and temporary-key records keep number; every other type is stored and
        // reported with number "".
        if (unlockLog.unlock_type != UNLOCK_TYPE_CARD
                && unlockLog.unlock_type != UNLOCK_TYPE_PASSWORD
                && unlockLog.unlock_type != UNLOCK_TYPE_TEMPORARY_KEY) {
            unlockLog.number = "";
        }
        unlockLogsList.add(0, unlockLog);
        while (unlockLogsList.size() > MAX) {
            UnlockLog unlockLogRm = unlockLogsList.get(unlockLogsList.size() - 1);
            // An evicted entry whose number contains "/unlockPic/" is taken to name a file under
            // /sdcard/http, and that file is removed along with the entry.
            if (!TextUtils.isEmpty(unlockLogRm.number) && unlockLogRm.number.contains("/unlockPic/")) {
                utils.removeFile("/sdcard/http" + unlockLogRm.number);
            }
            unlockLogsList.remove(unlockLogsList.size() - 1);
        }
        // Same scheduling as addOfflineLockLog: save runs through ThreadUtil.singleSaveUnlockLog,
        // and the lambda's null return satisfies Function0<Unit>.
        ThreadUtil.INSTANCE.singleSaveUnlockLog(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                save();
                return null;
            }
        });

        //TF卡解锁日志写入
        if (TFCardManager.isTFCardInserted() && SysTalk.mContext != null) {
            TFCardManager.saveUnlockLog(SysTalk.mContext, unlockLog);
        }
        LogUtils.INSTANCE.d(TAG, "reportUnlockingToCloud ");
        // Called after the list has changed, so the cloud report happens even when the list insert
        // evicted older entries.
        reportUnlockingToCloud(unlockLog);
    }

    /**
     * Cloud report only: this overload adds nothing to either list and writes no file. Its body
     * matches reportUnlockingToCloud(UnlockLog, Boolean).
     */
    public static void addUnlockLog(UnlockLog unlockLog, Boolean needSnapshot) {
        Log.d(TAG, "reportUnlockingToCloud: " + "!CloudHelper.INSTANCE.isCloudEnable():" + (!CloudHelper.INSTANCE.isCloudOrCMSEnable()) + "   UnlockBusiness.INSTANCE.getInOperation():" + UnlockBusiness.INSTANCE.getInOperation() + "    unlockLog.unlock_type:" + unlockLog.unlock_type);
        if (!CloudHelper.INSTANCE.isCloudOrCMSEnable()) {
            return;
        }

        // While UnlockBusiness reports an operation in progress, the record is not sent and is not
        // queued anywhere else by this method.
        if (UnlockBusiness.INSTANCE.getInOperation()) {
            return;
        }

        // Seconds since the epoch as text, produced by integer division of the millisecond ts.
        String unlock_time = "" + unlockLog.ts / 1000;
        String unlock_device = sys.sip.display_name;
        String unlock_result = String.valueOf(unlockLog.status);
        String unlock_way = String.valueOf(unlockLog.unlock_type);
        if (unlockLog.unlock_type == SysUnlockLog.UNLOCK_TYPE_INTERCOM) {
            unlock_way = String.valueOf(SysUnlockLog.UNLOCK_TYPE_INDOOR);
        }

        String unlock_user = unlockLog.unlock_user;
        String user_type = String.valueOf(localUserTypeConvertToCloudType(unlockLog.user_type));
        // call_id, msg_id, snapshot and thumbnail are always sent empty; any image goes through
        // the path argument of reportUnlocking instead.
        String call_id = "";
        String msg_id = "";
        String snapshot = "";
        String thumbnail = "";
        String building_name = unlockLog.building_name;
        String unit_name = unlockLog.unit_name;
        String room_name = unlockLog.room_name;
        String unlock_user_name = unlockLog.name;
        String user_id = unlockLog.user_id;
        String relay_index = unlockLog.relay;

        DeviceOpenDoorLogEntity deviceOpenDoorLogEntity = new DeviceOpenDoorLogEntity(
                unlock_time,
                unlock_device,
                unlock_result,
                unlock_way,
                unlock_user,
                user_type,
                call_id,
                msg_id,
                snapshot,
                thumbnail,
                building_name,
                unit_name,
                room_name,
                unlock_user_name,
                user_id,
                relay_index
        );

        // needSnapshot is a Boolean that Java unboxes here. The && stops first when
        // isAllowSnapshot() is false, so a null needSnapshot throws only when snapshots are
        // allowed.
        if (CameraSnapshotUtil.INSTANCE.isAllowSnapshot() && needSnapshot) {

            long snapShotTime = System.currentTimeMillis();

            // File name built from the current millisecond time, so calls made in different
            // milliseconds get distinct files.
            String snapshotPath = "/var/unlock_sp_" + snapShotTime + ".jpg";

            // The "unlock" listener is registered before startSnapshot so its result cannot arrive
            // unheard. Registering under the same key again before the listener removes itself may
            // replace the earlier one, depending on CameraSnapshotUtil.
            CameraSnapshotUtil.INSTANCE.addOnSnapshotListener("unlock", new CameraSnapshotUtil.OnSnapshotListener() {
                @Override
                public void onSuccess() {
                    UnlockBusiness.INSTANCE.reportUnlocking(snapshotPath, deviceOpenDoorLogEntity, new ApiResultCallback<ImageUploadResponse>() {
                        @Override
                        public void onSuccess(ImageUploadResponse data) {
                            CameraSnapshotUtil.INSTANCE.deleteSnapshot(snapshotPath);
                        }

                        @Override
                        public void onError(AppException appException) {
                            CameraSnapshotUtil.INSTANCE.deleteSnapshot(snapshotPath);
                        }
                    });
                    CameraSnapshotUtil.INSTANCE.removeOnSnapshotListener("unlock");
                }

                @Override
                public void onTimeOut() {
                    // On timeout the report goes out with no image path, but snapshotPath is still
                    // deleted afterward in case the capture wrote a file.
                    UnlockBusiness.INSTANCE.reportUnlocking("", deviceOpenDoorLogEntity, new ApiResultCallback<ImageUploadResponse>() {
                        @Override
                        public void onSuccess(ImageUploadResponse data) {
                            CameraSnapshotUtil.INSTANCE.deleteSnapshot(snapshotPath);
                        }

                        @Override
                        public void onError(AppException appException) {
                            CameraSnapshotUtil.INSTANCE.deleteSnapshot(snapshotPath);
                        }
                    });
                    CameraSnapshotUtil.INSTANCE.removeOnSnapshotListener("unlock");
                }
            });

            CameraSnapshotUtil.INSTANCE.startSnapshot(snapshotPath, snapShotTime);

        } else {
            // Reuses whatever image CameraSnapshotUtil currently holds. That file is deleted after
            // the report on success and on error alike, so a second caller cannot reuse it.
            String snapshotPath = CameraSnapshotUtil.INSTANCE.getCurrentSnapshotPath();
            UnlockBusiness.INSTANCE.reportUnlocking(snapshotPath, deviceOpenDoorLogEntity, new ApiResultCallback<ImageUploadResponse>() {
                @Override
                public void onSuccess(ImageUploadResponse data) {
                    CameraSnapshotUtil.INSTANCE.deleteSnapshot(snapshotPath);
                }

                @Override
                public void onError(AppException appException) {
                    CameraSnapshotUtil.INSTANCE.deleteSnapshot(snapshotPath);
                }
            });
        }
    }

    /**
     * Reports one record to the cloud, taking a new snapshot only when snapshots are allowed and
     * needSnapshot is true; otherwise it uses the current snapshot path. syncOfflineUnlockLogs
     * calls it with false.
     */
    public static void reportUnlockingToCloud(UnlockLog unlockLog, Boolean needSnapshot) {
        Log.d(TAG, "reportUnlockingToCloud: " + "!CloudHelper.INSTANCE.isCloudEnable():" + (!CloudHelper.INSTANCE.isCloudOrCMSEnable()) + "   UnlockBusiness.INSTANCE.getInOperation():" + UnlockBusiness.INSTANCE.getInOperation() + "    unlockLog.unlock_type:" + unlockLog.unlock_type);
        if (!CloudHelper.INSTANCE.isCloudOrCMSEnable()) {
            return;
        }

        if (UnlockBusiness.INSTANCE.getInOperation()) {
            return;
        }

        // Same conversions as the other report methods: ts in milliseconds becomes seconds as
        // text, and intercom is sent as indoor.
        String unlock_time = "" + unlockLog.ts / 1000;
        String unlock_device = sys.sip.display_name;
        String unlock_result = String.valueOf(unlockLog.status);
        String unlock_way = String.valueOf(unlockLog.unlock_type);
        if (unlockLog.unlock_type == SysUnlockLog.UNLOCK_TYPE_INTERCOM) {
            unlock_way = String.valueOf(SysUnlockLog.UNLOCK_TYPE_INDOOR);
        }

        String unlock_user = unlockLog.unlock_user;
        // For example, a local user_type of 0 is sent as "2"; see localUserTypeConvertToCloudType
        // for the full mapping.
        String user_type = String.valueOf(localUserTypeConvertToCloudType(unlockLog.user_type));
        String call_id = "";
        String msg_id = "";
        String snapshot = "";
        String thumbnail = "";
        String building_name = unlockLog.building_name;
        String unit_name = unlockLog.unit_name;
        String room_name = unlockLog.room_name;
        String unlock_user_name = unlockLog.name;
        String user_id = unlockLog.user_id;
        String relay_index = unlockLog.relay;

        DeviceOpenDoorLogEntity deviceOpenDoorLogEntity = new DeviceOpenDoorLogEntity(
                unlock_time,
                unlock_device,
                unlock_result,
                unlock_way,
                unlock_user,
                user_type,
                call_id,
                msg_id,
                snapshot,
                thumbnail,
                building_name,
                unit_name,
                room_name,
                unlock_user_name,
                user_id,
                relay_index
        );

        // With needSnapshot false, this branch is skipped even when the camera allows snapshots.
        if (CameraSnapshotUtil.INSTANCE.isAllowSnapshot() && needSnapshot) {

            long snapShotTime = System.currentTimeMillis();

            String snapshotPath = "/var/unlock_sp_" + snapShotTime + ".jpg";

            CameraSnapshotUtil.INSTANCE.addOnSnapshotListener("unlock", new CameraSnapshotUtil.OnSnapshotListener() {
                @Override
                public void onSuccess() {
                    UnlockBusiness.INSTANCE.reportUnlocking(snapshotPath, deviceOpenDoorLogEntity, new ApiResultCallback<ImageUploadResponse>() {
                        @Override
                        public void onSuccess(ImageUploadResponse data) {
                            CameraSnapshotUtil.INSTANCE.deleteSnapshot(snapshotPath);
                        }

                        @Override
                        public void onError(AppException appException) {
                            CameraSnapshotUtil.INSTANCE.deleteSnapshot(snapshotPath);
                        }
                    });
                    // The listener removes itself only after reportUnlocking has been started, not
                    // after it completes.
                    CameraSnapshotUtil.INSTANCE.removeOnSnapshotListener("unlock");
                }

                @Override
                public void onTimeOut() {
                    UnlockBusiness.INSTANCE.reportUnlocking("", deviceOpenDoorLogEntity, new ApiResultCallback<ImageUploadResponse>() {
                        @Override
                        public void onSuccess(ImageUploadResponse data) {
                            CameraSnapshotUtil.INSTANCE.deleteSnapshot(snapshotPath);
                        }

                        @Override
                        public void onError(AppException appException) {
                            CameraSnapshotUtil.INSTANCE.deleteSnapshot(snapshotPath);
                        }
                    });
                    CameraSnapshotUtil.INSTANCE.removeOnSnapshotListener("unlock");
                }
            });

            CameraSnapshotUtil.INSTANCE.startSnapshot(snapshotPath, snapShotTime);

        } else {
            // Fallback path used when needSnapshot is false or snapshots are not allowed.
            String snapshotPath = CameraSnapshotUtil.INSTANCE.getCurrentSnapshotPath();
            UnlockBusiness.INSTANCE.reportUnlocking(snapshotPath, deviceOpenDoorLogEntity, new ApiResultCallback<ImageUploadResponse>() {
                @Override
                public void onSuccess(ImageUploadResponse data) {
                    CameraSnapshotUtil.INSTANCE.deleteSnapshot(snapshotPath);
                }

                @Override
                public void onError(AppException appException) {
                    CameraSnapshotUtil.INSTANCE.deleteSnapshot(snapshotPath);
                }
            });
        }
    }

    /**
     * Variant used by addUnlockLog: it takes a new snapshot whenever CameraSnapshotUtil allows
     * one, with no caller flag.
     */
    public static void reportUnlockingToCloud(UnlockLog unlockLog) {
        Log.d(TAG, "reportUnlockingToCloud: " + "!CloudHelper.INSTANCE.isCloudEnable():" + (!CloudHelper.INSTANCE.isCloudOrCMSEnable()) + "   UnlockBusiness.INSTANCE.getInOperation():" + UnlockBusiness.INSTANCE.getInOperation() + "    unlockLog.unlock_type:" + unlockLog.unlock_type);
        if (!CloudHelper.INSTANCE.isCloudOrCMSEnable()) {
            return;
        }

        // Returns before anything is built, so the record is neither sent nor kept for a later
        // retry by this method.
        if (UnlockBusiness.INSTANCE.getInOperation()) {
            return;
        }

        String unlock_time = "" + unlockLog.ts / 1000;
        String unlock_device = sys.sip.display_name;
        String unlock_result = String.valueOf(unlockLog.status);
        String unlock_way = String.valueOf(unlockLog.unlock_type);
        if (unlockLog.unlock_type == SysUnlockLog.UNLOCK_TYPE_INTERCOM) {
            unlock_way = String.valueOf(SysUnlockLog.UNLOCK_TYPE_INDOOR);
        }
        String unlock_user = unlockLog.unlock_user;
        String user_type = String.valueOf(localUserTypeConvertToCloudType(unlockLog.user_type));
        String call_id = "";
        String msg_id = "";
        String snapshot = "";
        String thumbnail = "";
        String building_name = unlockLog.building_name;
        String unit_name = unlockLog.unit_name;
        String room_name = unlockLog.room_name;
        String unlock_user_name = unlockLog.name;
        String user_id = unlockLog.user_id;
        String relay_index = unlockLog.relay;

        DeviceOpenDoorLogEntity deviceOpenDoorLogEntity = new DeviceOpenDoorLogEntity(
                unlock_time,
                unlock_device,
                unlock_result,
                unlock_way,
                unlock_user,
                user_type,
                call_id,
                msg_id,
                snapshot,
                thumbnail,
                building_name,
                unit_name,
                room_name,
                unlock_user_name,
                user_id,
                relay_index
        );

        // Unlike the Boolean overloads, this is the only condition for a fresh capture.
        if (CameraSnapshotUtil.INSTANCE.isAllowSnapshot()) {

            long snapShotTime = System.currentTimeMillis();

            String snapshotPath = "/var/unlock_sp_" + snapShotTime + ".jpg";

            CameraSnapshotUtil.INSTANCE.addOnSnapshotListener("unlock", new CameraSnapshotUtil.OnSnapshotListener() {
                @Override
                public void onSuccess() {
                    UnlockBusiness.INSTANCE.reportUnlocking(snapshotPath, deviceOpenDoorLogEntity, new ApiResultCallback<ImageUploadResponse>() {
                        @Override
                        public void onSuccess(ImageUploadResponse data) {
                            CameraSnapshotUtil.INSTANCE.deleteSnapshot(snapshotPath);
                        }

                        @Override
                        public void onError(AppException appException) {
                            CameraSnapshotUtil.INSTANCE.deleteSnapshot(snapshotPath);
                        }
                    });
                    CameraSnapshotUtil.INSTANCE.removeOnSnapshotListener("unlock");
                }

                @Override
                public void onTimeOut() {
                    // A timed-out capture still produces a report, with "" as the image path.
                    UnlockBusiness.INSTANCE.reportUnlocking("", deviceOpenDoorLogEntity, new ApiResultCallback<ImageUploadResponse>() {
                        @Override
                        public void onSuccess(ImageUploadResponse data) {
                            CameraSnapshotUtil.INSTANCE.deleteSnapshot(snapshotPath);
                        }

                        @Override
                        public void onError(AppException appException) {
                            CameraSnapshotUtil.INSTANCE.deleteSnapshot(snapshotPath);
                        }
                    });
                    CameraSnapshotUtil.INSTANCE.removeOnSnapshotListener("unlock");
                }
            });

            CameraSnapshotUtil.INSTANCE.startSnapshot(snapshotPath, snapShotTime);

        } else {
            // No fresh capture, so the current snapshot file is attached and then deleted after
            // the report finishes either way.
            String snapshotPath = CameraSnapshotUtil.INSTANCE.getCurrentSnapshotPath();
            UnlockBusiness.INSTANCE.reportUnlocking(snapshotPath, deviceOpenDoorLogEntity, new ApiResultCallback<ImageUploadResponse>() {
                @Override
                public void onSuccess(ImageUploadResponse data) {
                    CameraSnapshotUtil.INSTANCE.deleteSnapshot(snapshotPath);
                }

                @Override
                public void onError(AppException appException) {
                    CameraSnapshotUtil.INSTANCE.deleteSnapshot(snapshotPath);
                }
            });
        }
    }

    /**
     * Sends every stored offline entry to the cloud, then empties the offline list and its file.
     * It does nothing when the list is empty or cloud/CMS is disabled, or while an unlock is
     * being reported.
     */
    public static void syncOfflineUnlockLogs() {
        // The checks run in order: an empty list, cloud/CMS disabled, then an operation in
        // progress. A return at any of them leaves the list and its file untouched, so the records
        // are tried again on a later call.
        if (offlineunlockLogsList.isEmpty()) {
            return;
        }

        if (!CloudHelper.INSTANCE.isCloudOrCMSEnable()) {
            return;
        }
        LogUtils.INSTANCE.d(TAG, "syncOfflineUnlockLogs start, size: " + offlineunlockLogsList.size());
        if (UnlockBusiness.INSTANCE.getInOperation()) {
            return;
        }
        // Each record goes through the two-argument report with false, so every record uses the
        // current snapshot path rather than triggering a new capture.
        for (UnlockLog unlockLog : offlineunlockLogsList) {
            reportUnlockingToCloud(unlockLog, false);
        }
        // The list is cleared right after the calls are started, not after they complete, and
        // saveOffline then writes total 0.
        offlineunlockLogsList.clear();
        saveOffline();
        LogUtils.INSTANCE.d(TAG, "syncOfflineUnlockLogs end");
    }

    /**
     * Deletes main-log entries by position, where index_str holds indexes joined by ';'. Every
     * token is parsed before anything is removed, so a bad token such as "a", an empty string or a
     * null string throws, and the catch leaves the list and file unchanged.
     */
    public static void deleteUnlockLogs(String index_str) {
        try {
            List<Integer> indexes = new ArrayList<>();

            for (int i = 0; i < index_str.split(";").length; i++) {
                indexes.add(Integer.parseInt(index_str.split(";")[i]));
            }
            // Reversing makes ascending input remove from the highest index first, so lower
            // indexes stay valid. For example, "1;3" on a 4-entry list removes index 3 and then
            // index 1. Descending input is not reordered by this step.
            Collections.reverse(indexes);

            for (int i = 0; i < indexes.size(); i++) {
                // Indexes outside the current list are skipped, including ones made invalid by
                // earlier removals in this loop.
                if (indexes.get(i) < 0 || indexes.get(i) >= unlockLogsList.size()) {
                    continue;
                }
                UnlockLog unlockLog = unlockLogsList.get(indexes.get(i));
                if (unlockLog.number != null && unlockLog.number.contains("/unlockPic/")) {
                    utils.removeFile("/sdcard/http" + unlockLog.number);
                }
                // intValue() selects remove(int) by position; passing the Integer itself would
                // call remove(Object) and match by equality instead.
                unlockLogsList.remove(indexes.get(i).intValue());
            }
            // The file is rewritten once, after all removals; it is rewritten even when every
            // index was skipped.
            save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the main list, deletes the whole /sdcard/http/unlockPic/ folder and writes an empty
     * main file; the offline list is not touched.
     */
    public static void deleteAllLogs() {
        unlockLogsList.clear();
        utils.removeFolder("/sdcard/http/unlockPic/");
        save();
    }

    /**
     * Maps the local user type code to the value sent to the cloud: -1 stays -1, 0 becomes 2, 1
     * becomes 0, 2 becomes 3, 3 becomes 1, and 4, 5 and 7 stay the same. Any other value, such as
     * 6, becomes 10.
     */
    public static int localUserTypeConvertToCloudType(int user_type) {
        int userType = 10;
        switch (user_type) {
            case -1:
                userType = -1;
                break;
            case 0:
                userType = 2;
                break;
            case 1:
                userType = 0;
                break;
            case 2:
                userType = 3;
                break;
            case 3:
                userType = 1;
                break;
            case 4:
                userType = 4;
                break;
            case 5:
                userType = 5;
                break;
            case 7:
                userType = 7;
                break;
        }
        return userType;
    }
}
