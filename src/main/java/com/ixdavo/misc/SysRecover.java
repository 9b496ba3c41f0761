/*
 * Restores the device's settings and data from a backup unpacked under the parent_url folder,
 * applying only the categories that the backup's flag set enables. recover() reads those flags and
 * the isCloud value from the backup's sys_special.xml. It then calls sys(), sys_special() and
 * apps(), which copy values from the backup XML files into the in-memory sys, SysSpecial and SysAd
 * settings and save them. Last, it runs shell copy and move commands that put backed-up files onto
 * their live paths. Every step after loading the flags reads SysSpecial.backup, so the flags must
 * be set first.
 */
package com.ixdavo.misc;

import android.text.TextUtils;

import com.ixdavo.misc.cloud.CloudHelper;
import com.ixdavo.model.SysSpecialXml;
import com.ixdavo.v700.Constants;
import com.ixdavo.v700.ExeCommand;
import com.ixdavo.v700.LogUtils;
import com.ixdavo.v700.dxml;
import com.ixdavo.v700.sys;
import com.ixdavo.v700.utils;

/**
 * All state is static: the path strings, the isCloud value shared between recover() and sys(), and
 * the external-flags switch. The class is used through its static methods, and concurrent calls
 * share these fields.
 */
public class SysRecover {
    private static final String TAG = "SysRecover";
    /**
     * Root folder where the backup has been unpacked. Every backup-side path below is built from
     * it when the class initialises, so changing parent_url later does not change those derived
     * strings.
     */
    public static String parent_url = "/sdcard/http/ixdavo1";

    /**
     * Backup-side sources, one per restorable file or folder. Most have a matching ixdavo_* live
     * path below, and the restore copies each source onto that live path. For example, sys_url
     * resolves to "/sdcard/http/ixdavo1/ixdavo/cfg/sys.xml".
     */
    public static String sys_url = parent_url + "/ixdavo/cfg/sys.xml";
    public static String sys_special_url = parent_url + "/ixdavo/cfg/sys_special.xml";
    public static String apps_url = parent_url + "/ixdavo/cfg/apps.xml";
    public static String sys_lan_url = parent_url + "/ixdavo/cfg/sys_lan.xml";
    public static String sys_access_url = parent_url + "/ixdavo/cfg/sys_access.xml";
    public static String sys_secret_url = parent_url + "/ixdavo/cfg/sys_secret.xml";
    public static String web_relay_actions_url = parent_url + "/ixdavo/cfg/web_relay_actions.xml";
    public static String contacts_url = parent_url + "/ixdavo/cfg/contacts.xml";
    public static String contacts_url_group = parent_url + "/ixdavo/cfg/phonebook_groups.xml";
    public static String concierge_url = parent_url + "/ixdavo/cfg/concierge.xml";
    public static String forward_url = parent_url + "/ixdavo/cfg/forward.xml";
    public static String call_logs_url = parent_url + "/ixdavo/data/talk.xml";
    public static String snapshots_url = parent_url + "/sdcard/http/Snapshots";
    public static String unlock_logs_url = parent_url + "/ixdavo/data/unlock.xml";
    public static String video_url = parent_url + "/ixdavo/cfg/sys_video.xml";
    public static String unlockPic_url = parent_url + "/sdcard/http/unlockPic";
    public static String users_url = parent_url + "/ixdavo/cfg/users.txt";
    public static String facePic_url = parent_url + "/sdcard/http/facePic";
    public static String photo_url = parent_url + "/sdcard/http/photo";
    public static String cms_fea_url = parent_url + "/ixdavo/data/cms_fea.dat";
    public static String groups_url = parent_url + "/ixdavo/cfg/groups.xml";
    public static String local_person_url = parent_url + "/ixdavo/data/local/local_person.csv";
    public static String cloud_access_group_url = parent_url + "/ixdavo/data/cloud/cloud_access_group.csv";
    public static String cloud_person_url = parent_url + "/ixdavo/data/cloud/cloud_person.csv";
    public static String room_sip_url = parent_url + "/ixdavo/data/cloud/room_sip.csv";


    /**
     * Live destinations that restored files are copied or moved onto. Most sit under "/ixdavo",
     * and the picture folders sit under "/sdcard/http".
     */
    public static String ixdavo_parent_url = "/ixdavo";
    public static String ixdavo_http_url = "/sdcard/http";
    public static String ixdavo_sys_lan_url = ixdavo_parent_url + "/cfg/sys_lan.xml";
    public static String ixdavo_sys_access_url = ixdavo_parent_url + "/cfg/sys_access.xml";
    public static String ixdavo_sys_secret_url = ixdavo_parent_url + "/cfg/sys_secret.xml";
    public static String ixdavo_web_relay_actions_url = ixdavo_parent_url + "/cfg/web_relay_actions.xml";
    public static String ixdavo_contacts_url = ixdavo_parent_url + "/cfg/contacts.xml";
    public static String ixdavo_contacts_url_group = ixdavo_parent_url + "/cfg/phonebook_groups.xml";
    public static String sys_http_events_url = parent_url + "/ixdavo/cfg/sys_http_events.xml";
    public static String ixdavo_sys_http_events_url = ixdavo_parent_url + "/cfg/sys_http_events.xml";
    public static String ixdavo_concierge_url = ixdavo_parent_url + "/cfg/concierge.xml";
    public static String ixdavo_forward_url = ixdavo_parent_url + "/cfg/forward.xml";
    public static String ixdavo_call_logs_url = ixdavo_parent_url + "/data/talk.xml";
    public static String ixdavo_snapshots_url = ixdavo_http_url + "/Snapshots";
    public static String ixdavo_unlock_logs_url = ixdavo_parent_url + "/data/unlock.xml";
    public static String ixdavo_video_url = ixdavo_parent_url + "/cfg/sys_video.xml";
    public static String ixdavo_unlockPic_url = "/sdcard/http/unlockPic";
    public static String ixdavo_users_url = ixdavo_parent_url + "/cfg/users.txt";
    public static String ixdavo_facePic_url = "/sdcard/http/facePic";
    public static String ixdavo_photo_url = "/sdcard/http/photo";
    public static String ixdavo_cms_fea_url = "/ixdavo/data/cms_fea.dat";
    public static String ixdavo_groups_url = "/ixdavo/cfg/groups.xml";
    public static String ixdavo_local_person_url = "/ixdavo/data/local/local_person.csv";
    public static String ixdavo_cloud_access_group_url = "/ixdavo/data/cloud/cloud_access_group.csv";
    public static String ixdavo_cloud_person_url = "/ixdavo/data/cloud/cloud_person.csv";
    public static String ixdavo_room_sip_url = "/ixdavo/data/cloud/room_sip.csv";

    /**
     * Read from "/sys/backup/isCloud" in recover() with a default of 0, and consulted only by the
     * SIP branch in sys(). It keeps its last value between calls.
     */
    private static int isCloud = 0;

    /**
     * When true, recover() keeps the SysSpecial.backup flags that a caller has already set instead
     * of reading them from the backup. recover() resets it to false, so an external flag set
     * applies to one restore only. It is volatile so that a value set on another thread is seen
     * here.
     */
    public static volatile boolean preferExternalBackupFlags = false;

    /**
     * Does nothing unless the backup's sys_special.xml loads. After that, the XML-driven restores
     * run before the file copies, and each file copy is gated by its own backup flag.
     */
    public static void recover() {
        dxml p = new dxml();
        boolean loadOk = p.load(sys_special_url);
        if (loadOk) {
            if (!preferExternalBackupFlags) {
                // Each flag defaults to 1 when its key is missing, so a backup without flag
                // entries restores every category.
                SysSpecial.backup.basic = p.getInt("/sys/backup/basic", 1);
                SysSpecial.backup.time = p.getInt("/sys/backup/time", 1);
                SysSpecial.backup.password = p.getInt("/sys/backup/password", 1);
                SysSpecial.backup.device = p.getInt("/sys/backup/device", 1);
                SysSpecial.backup.network = p.getInt("/sys/backup/network", 1);
                SysSpecial.backup.sip = p.getInt("/sys/backup/sip", 1);
                SysSpecial.backup.ring_group = p.getInt("/sys/backup/ring_group", 1);
                SysSpecial.backup.phonebook = p.getInt("/sys/backup/phonebook", 1);
                SysSpecial.backup.call_logs = p.getInt("/sys/backup/call_logs", 1);
                SysSpecial.backup.access_control = p.getInt("/sys/backup/access_control", 1);
                SysSpecial.backup.person = p.getInt("/sys/backup/person", 1);
                SysSpecial.backup.unlock_logs = p.getInt("/sys/backup/unlock_logs", 1);
                SysSpecial.backup.preference = p.getInt("/sys/backup/preference", 1);
                SysSpecial.backup.video = p.getInt("/sys/backup/video", 1);
                SysSpecial.backup.more = p.getInt("/sys/backup/more", 1);
                SysSpecial.backup.http_event = p.getInt("/sys/backup/http_event", 1);
                SysSpecial.backup.web_relay_action = p.getInt("/sys/backup/web_relay_action", 1);
            }
            // This must be set before sys() runs, because the SIP branch in sys() chooses its path
            // from this value.
            isCloud = p.getInt("/sys/backup/isCloud", 0);

            // Clears the one-shot override even when it was not used, so the next restore reads
            // its flags from the file again.
            preferExternalBackupFlags = false;

            // Order matters here. sys() and sys_special() both read the backup flags just set, and
            // sys_special() saves SysSpecial, which includes the flags that were loaded or kept.
            sys();
            sys_special();
            apps();

            if (SysSpecial.backup.basic == 1) {
                // Copies the prompt tone files. The destination has no leading slash, so the shell
                // resolves it against its working directory. The timeout value passed here is used
                // for every command in this class.
                String result1 = new ExeCommand().run("cp -rf /sdcard/http/ixdavo1/ixdavo/data/prompt/tone/* " +
                        "ixdavo/data/prompt/tone/", 10 * 1000000).getResult();
                LogUtils.INSTANCE.d("aaa", "handlerHasStr SysSpecial.backup.basic result1 == " + result1);
            }
            if (SysSpecial.backup.ring_group == 1) {
                String result2 = new ExeCommand().run("cp -rf " + concierge_url + " " + ixdavo_concierge_url, 10 * 1000000).getResult();
                LogUtils.INSTANCE.d("aaa", "handlerHasStr contacts_url result2 == " + result2);
                // ExeCommand output is treated as a failure signal. Empty output means the copy is
                // taken as successful, and any output causes the destination to be deleted so a
                // partly copied file is not left in place.
                if (!TextUtils.isEmpty(result2)) {
                    utils.deleteSingleFile(ixdavo_concierge_url);
                }
                String forwardResult = new ExeCommand().run("cp -rf " + forward_url + " " + ixdavo_forward_url, 10 * 1000000).getResult();
                LogUtils.INSTANCE.d("aaa", "handlerHasStr forward_url result2 == " + forwardResult);
                if (!TextUtils.isEmpty(forwardResult)) {
                    utils.deleteSingleFile(ixdavo_forward_url);
                }
            }
            if (SysSpecial.backup.phonebook == 1) {
                // The phonebook group file is restored only when Constants reports a touch model.
                // Contacts and photos are restored either way.
                if(Constants.INSTANCE.isTouch()) {
                    String groupRes = new ExeCommand().run("cp -rf " + contacts_url_group + " " + ixdavo_contacts_url_group, 10 * 1000000).getResult();
                    LogUtils.INSTANCE.d(TAG, "handlerHasStr contacts_url result2 == " + groupRes);
                    if (!TextUtils.isEmpty(groupRes)) {
                        utils.deleteSingleFile(ixdavo_contacts_url_group);
                    }
                }

                String contactRes = new ExeCommand().run("cp -rf " + contacts_url + " " + ixdavo_contacts_url, 10 * 1000000).getResult();
                LogUtils.INSTANCE.d(TAG, "handlerHasStr contacts_url result2 == " + contactRes);
                if (!TextUtils.isEmpty(contactRes)) {
                    utils.deleteSingleFile(ixdavo_contacts_url);
                }

                // Both commands go in one newline-separated script. The live photo folder is
                // removed first, and then the backup folder is moved, not copied, into
                // /sdcard/http, so the backup no longer holds its photos afterwards. No output
                // check or cleanup follows.
                String result2 = new ExeCommand().run("rm -rf " + ixdavo_photo_url + "\n" +
                        "mv " + photo_url + " " + ixdavo_http_url, 10 * 1000000).getResult();
                LogUtils.INSTANCE.d("aaa", "handlerHasStr photo_url result2 == " + result2);
            }


            LogUtils.INSTANCE.d("aaa", "SysRecover unzipGZFile call_logs == " + SysSpecial.backup.call_logs);

            if (SysSpecial.backup.call_logs == 1) {
                // The existence check is only logged. The copy below runs even when the file is
                // missing, and its non-empty output then leads to the delete in the else branch.
                boolean fileExists = utils.fileExists(call_logs_url);
                LogUtils.INSTANCE.d("aaa", "SysRecover unzipGZFile call_logs == " + call_logs_url + " == " + fileExists);
                String result2 = new ExeCommand().run("cp -rf " + call_logs_url + " " + ixdavo_call_logs_url, 10 * 1000000).getResult();
                LogUtils.INSTANCE.d("aaa", "handlerHasStr call_logs result2 == " + result2);

                // Snapshots are copied only when the backup folder exists. mkdir -p creates the
                // live folder first so that the wildcard copy has a target.
                if (utils.fileExists(snapshots_url)) {
                    String snapResult = new ExeCommand().run("mkdir -p /sdcard/http/Snapshots\n" + "cp -rf " + snapshots_url + "/* " + "/sdcard/http/Snapshots/", 10 * 1000000).getResult();
                    LogUtils.INSTANCE.d("aaa", "SysRecover Snapshots == " + snapResult);
                }

                // The call-log result is checked only after the snapshot step, so snapshots are
                // copied even when the call-log copy reports output.
                if (TextUtils.isEmpty(result2)) {
                    LogUtils.INSTANCE.d("aaa", "SysRecover unzipGZFile call_logs == " );
                } else {
                    utils.deleteSingleFile(ixdavo_call_logs_url);
                }
            }

            if (SysSpecial.backup.http_event == 1) {
                String result = new ExeCommand().run("cp -rf " + sys_http_events_url + " " + ixdavo_sys_http_events_url, 10 * 1000000).getResult();
                LogUtils.INSTANCE.d(TAG, "SysRecover sys_http_events_url result == " + result);
            }

            if (SysSpecial.backup.person == 1) {
                String result0 = new ExeCommand().run("cp -rf " + users_url + " " + ixdavo_users_url, 10 * 1000000).getResult();
                LogUtils.INSTANCE.d("aaa", "handlerHasStr users_url result0 == " + result0);
                // A successful users.txt copy sets SysSpecial.migrate.user to 1 and saves
                // SysSpecial at once. A failed copy only removes the destination and leaves the
                // migrate flag as it was.
                if (TextUtils.isEmpty(result0)) {
                    SysSpecial.migrate.user = 1;
                    SysSpecial.save(false);
                } else {
                    utils.deleteSingleFile(ixdavo_users_url);
                }

                String result1 = new ExeCommand().run("cp -rf " + cms_fea_url + " " + ixdavo_cms_fea_url, 10 * 1000000).getResult();
                LogUtils.INSTANCE.d("aaa", "handlerHasStr cms_fea_url result1 == " + result1);
                if (!TextUtils.isEmpty(result1)) {
                    utils.deleteSingleFile(ixdavo_cms_fea_url);
                }

                // This works the same way as the photo restore. The live face picture folder is
                // removed, and the backup folder is moved into /sdcard/http.
                String result2 = new ExeCommand().run("rm -rf " + ixdavo_facePic_url + "\n" +
                        "mv " + facePic_url + " " + ixdavo_http_url, 10 * 1000000).getResult();
                LogUtils.INSTANCE.d("aaa", "handlerHasStr facePic_url result2 == " + result2);

                String result3 = new ExeCommand().run("cp -rf " + groups_url + " " + ixdavo_groups_url, 10 * 1000000).getResult();
                LogUtils.INSTANCE.d("aaa", "handlerHasStr groups_url result2 == " + result3);
                if (!TextUtils.isEmpty(result3)) {
                    utils.deleteSingleFile(ixdavo_groups_url);
                }

                String result4 = new ExeCommand().run("cp -rf " + local_person_url + " " + ixdavo_local_person_url, 10 * 1000000).getResult();
                LogUtils.INSTANCE.e("gqhe", "recover  local_person : " + result4);
                if (!TextUtils.isEmpty(result4)) {
                    utils.deleteSingleFile(ixdavo_local_person_url);
                }
            }

            if (SysSpecial.backup.unlock_logs == 1) {
                String unUnlockLogsResult = new ExeCommand().run("cp -rf " + unlock_logs_url + " " + ixdavo_unlock_logs_url, 10 * 1000000).getResult();
                LogUtils.INSTANCE.d("aaa", "handlerHasStr unlock_logs_url result2 == " + unUnlockLogsResult);
                // Unlock pictures are moved only when the unlock log copy produced no output. Here
                // the move goes straight onto the live folder path, not into its parent folder.
                if (TextUtils.isEmpty(unUnlockLogsResult)) {
                    String result3 = new ExeCommand().run("rm -rf " + ixdavo_unlockPic_url + "\n" +
                            "mv " + unlockPic_url + " " + ixdavo_unlockPic_url, 10 * 1000000).getResult();
                    LogUtils.INSTANCE.d("aaa", "handlerHasStr unlockPic_url result3 == " + result3);
                } else {
                    utils.deleteSingleFile(ixdavo_unlock_logs_url);
                }

            }

            if (SysSpecial.backup.video == 1) {
                // This uses cp -f without -r because sys_video.xml is a single file. No cleanup
                // happens on failure.
                String videoResult = new ExeCommand().run("cp -f " + video_url + " " + ixdavo_video_url, 10 * 1000000).getResult();
                LogUtils.INSTANCE.d("aaa", "handlerHasStr SysSpecial.backup.video result2 == " + videoResult);
            }
        }
    }

    /**
     * Copies settings from the backup's sys.xml into the static sys object, one category per
     * backup flag, and saves them only when the file loads. For most keys the current value is the
     * default, so a missing key keeps the current setting. Some keys default to 0 or "", so a
     * missing key clears that setting.
     */
    public static void sys() {
        dxml p = new dxml();
        boolean loadOk = p.load(sys_url);
        if (loadOk) {
            if (SysSpecial.backup.basic == 1) {
                int language = p.getInt("/sys/language", -1);
                // The default of -1 marks a missing key. Only codes 0 through 18 are accepted; for
                // example, 5 is applied, while 19 or -1 leaves language_code unchanged.
                if (language >= 0 && language < 19) {
                    sys.language_code = language;
                }
                sys.video.format = p.getInt("/sys/video/format", sys.video.format);
                sys.volume.talk = p.getInt("/sys/volume/talk", sys.volume.talk);
                sys.volume.sys = p.getInt("/sys/volume/sys", sys.volume.sys);
                sys.volume.keypad = p.getInt("/sys/volume/keypad", sys.volume.keypad);
                sys.volume.alarm = p.getInt("/sys/volume/alarm", sys.volume.alarm);
                sys.volume.prompt = p.getInt("/sys/volume/prompt", sys.volume.prompt);
                sys.volume.custom_prompt_unlock_success_path = p.getText("/sys/volume/custom_prompt_unlock_success_path", sys.volume.custom_prompt_unlock_success_path);
                sys.volume.custom_prompt_unlock_failed_path = p.getText("/sys/volume/custom_prompt_unlock_failed_path", sys.volume.custom_prompt_unlock_failed_path);
                sys.volume.custom_prompt_calling_path = p.getText("/sys/volume/custom_prompt_calling_path", sys.volume.custom_prompt_calling_path);
                sys.volume.custom_prompt_call_no_answer_path = p.getText("/sys/volume/custom_prompt_call_no_answer_path", sys.volume.custom_prompt_call_no_answer_path);
                sys.volume.custom_prompt_tamper_alarm_path = p.getText("/sys/volume/custom_prompt_tamper_alarm_path", sys.volume.custom_prompt_tamper_alarm_path);

                sys.volume.custom_prompt_unlock_success_filename = p.getText("/sys/volume/custom_prompt_unlock_success_filename", sys.volume.custom_prompt_unlock_success_filename);
                sys.volume.custom_prompt_unlock_failed_filename = p.getText("/sys/volume/custom_prompt_unlock_failed_filename", sys.volume.custom_prompt_unlock_failed_filename);
                sys.volume.custom_prompt_calling_filename = p.getText("/sys/volume/custom_prompt_calling_filename", sys.volume.custom_prompt_calling_filename);
                sys.volume.custom_prompt_call_no_answer_filename = p.getText("/sys/volume/custom_prompt_call_no_answer_filename", sys.volume.custom_prompt_call_no_answer_filename);
                sys.volume.custom_prompt_tamper_alarm_filename = p.getText("/sys/volume/custom_prompt_tamper_alarm_filename", sys.volume.custom_prompt_tamper_alarm_filename);

                sys.reader_led.enable = p.getInt("/sys/reader_led/enable", sys.reader_led.enable);
            }
            if (SysSpecial.backup.time == 1) {
                sys.time.tz = p.getText("/sys/time/tz", sys.time.tz);
                sys.time.ntp_enable = p.getInt("/sys/time/ntp_enable", sys.time.ntp_enable);
                sys.time.ntp_server = p.getText("/sys/time/ntp_server", sys.time.ntp_server);
                sys.time.format = p.getInt("/sys/time/format", sys.time.format);
                sys.time.is24 = p.getInt("/sys/time/is24", sys.time.is24);
            }
            if (SysSpecial.backup.password == 1) {
                sys.admin.passwd = p.getText("/sys/admin/passwd", sys.admin.passwd);
                sys.admin.web_passwd = p.getText("/sys/admin/web_passwd", sys.admin.web_passwd);
            }
            if (SysSpecial.backup.preference == 1) {
                // Font, keypad and dial pad fall back to 0, not to the current value, when the
                // backup lacks them.
                sys.preference.font = p.getInt("/sys/preference/font", 0);
                sys.preference.keypad = p.getInt("/sys/preference/keypad", 0);
                sys.preference.dial_pad = p.getInt("/sys/preference/dial_pad", 0);
                sys.preference.introduction = p.getText("/sys/preference/introduction", sys.preference.introduction);
                sys.preference.address = p.getText("/sys/preference/address", sys.preference.address);
                // The old background paths are captured before they are overwritten so that those
                // files can be deleted. The new paths are read with an empty default, which means
                // no background.
                String background_url = sys.background.file_path;
                String home_background_url = sys.HomeBackground.file_path;
                sys.background.file_path = p.getText("/sys/background/file_path", "");
                sys.HomeBackground.file_path = p.getText("/sys/home_background/file_path", "");
                // The old image files are deleted before the new ones are copied. If the old and
                // new paths are the same, the file is removed first and then copied back from the
                // backup.
                utils.deleteSingleFile(background_url);
                utils.deleteSingleFile(home_background_url);
                if (!TextUtils.isEmpty(sys.background.file_path)) {
                    LogUtils.INSTANCE.d("aaa", "SysRecover   background == ");
                    // The source is the same path placed under parent_url. For example, a
                    // file_path of "/sdcard/a.png" is copied from
                    // "/sdcard/http/ixdavo1/sdcard/a.png". Both paths are quoted because they come
                    // from XML text.
                    String result1 = new ExeCommand().run("cp -rf " + shellQuote(parent_url + sys.background.file_path) + " " + shellQuote(sys.background.file_path), 10 * 1000000).getResult();
                    LogUtils.INSTANCE.d("aaa", "SysRecover background result1 == " + result1);
                }
                if (!TextUtils.isEmpty(sys.HomeBackground.file_path)) {
                    LogUtils.INSTANCE.d("aaa", "SysRecover   HomeBackground == ");
                    String result1 = new ExeCommand().run("cp -rf " + shellQuote(parent_url + sys.HomeBackground.file_path) + " " + shellQuote(sys.HomeBackground.file_path), 10 * 1000000).getResult();
                    LogUtils.INSTANCE.d("aaa", "SysRecover HomeBackground result1 == " + result1);
                }
            }
            if (SysSpecial.backup.device == 1) {
                sys.talk.building = p.getInt("/sys/talk/building", sys.talk.building);
                sys.talk.unit = p.getInt("/sys/talk/unit", sys.talk.unit);
                sys.talk.floor = p.getInt("/sys/talk/floor", sys.talk.floor);
                sys.talk.family = p.getInt("/sys/talk/family", sys.talk.family);
                sys.panel.mode = p.getInt("/sys/panel/mode", sys.panel.mode);
                sys.panel.nUnit = p.getInt("/sys/panel/nUnit", sys.panel.nUnit);
                sys.panel.index = p.getInt("/sys/panel/index", sys.panel.index);
            }
            if (SysSpecial.backup.network == 1) {
                // The LAN file is copied without an output check. The talk server and password
                // default to "", so a backup without them clears the current values.
                String result1 = new ExeCommand().run("cp -rf " + sys_lan_url + " " + ixdavo_sys_lan_url, 10 * 1000000).getResult();
                LogUtils.INSTANCE.d("aaa", "SysRecover sys_lan_url result1 == " + result1);

                sys.talk.cms_enable = p.getInt("/sys/talk/cms_enable", sys.talk.cms_enable);
                sys.talk.server = p.getText("/sys/talk/server", "");
                sys.talk.passwd = p.getText("/sys/talk/passwd", "");
                sys.rtp_port.audio = p.getInt("/sys/rtp_port/audio", sys.rtp_port.audio);
                sys.rtp_port.video = p.getInt("/sys/rtp_port/video", sys.rtp_port.video);
                sys.rtp_port.type = p.getInt("/sys/rtp_port/type", sys.rtp_port.type);
            }
            if (SysSpecial.backup.sip == 1) {
                // This branch runs when isCloud is 0 and CloudHelper reports a non-zero register
                // target. In that case only the second line, line_1, is restored into sip2, and
                // the primary sip settings are left alone.
                if ((isCloud == 0 && isCloud != CloudHelper.INSTANCE.getRegisterTo())) {
                    sys.sip2.enable = p.getInt("/sys/sip/line_1/ex_enable", 0);
                    sys.sip2.display_name = p.getText("/sys/sip/line_1/display_name", sys.sip2.display_name);
                    sys.sip2.proxy = p.getText("/sys/sip/line_1/proxy", sys.sip2.proxy);
                    sys.sip2.realm = p.getText("/sys/sip/line_1/realm", sys.sip2.realm);
                    sys.sip2.realm_port = p.getText("/sys/sip/line_1/realm_port", sys.sip2.realm_port);
                    sys.sip2.user = p.getText("/sys/sip/line_1/ex_user", sys.sip2.user);
                    sys.sip2.user_id = p.getText("/sys/sip/line_1/ex_userid", sys.sip2.user_id);
                    sys.sip2.passwd = p.getText("/sys/sip/line_1/passwd", sys.sip2.passwd);
                    sys.sip2.outbound = p.getText("/sys/sip/line_1/outbound", sys.sip2.outbound);
                    sys.sip2.outbound_port = p.getText("/sys/sip/line_1/outbound_port", sys.sip2.outbound_port);
                    sys.sip2.transport = p.getInt("/sys/sip/line_1/ex_transport", sys.sip2.transport);
                    sys.sip2.expires = p.getInt("/sys/sip/line_1/expires", sys.sip2.expires);
                    sys.sip2.resolution = p.getInt("/sys/sip/line_1/format", sys.sip2.resolution);
                } else if (isCloud != 1) {
                    sys.sip.enable = p.getInt("/sys/sip/ex_enable", 0);
                    sys.sip.proxy = p.getText("/sys/sip/proxy", sys.sip.proxy);
                    sys.sip.realm = p.getText("/sys/sip/realm", "");
                    sys.sip.realm_port = p.getText("/sys/sip/realm_port", sys.sip.realm_port);
                    sys.sip.user = p.getText("/sys/sip/ex_user", "");
                    sys.sip.user_id = p.getText("/sys/sip/ex_userid", "");
                    sys.sip.passwd = p.getText("/sys/sip/passwd", "");
                    sys.sip.outbound = p.getText("/sys/sip/outbound", sys.sip.outbound);
                    sys.sip.outbound_port = p.getText("/sys/sip/outbound_port", sys.sip.outbound_port);
                    sys.sip.ex_transport = p.getInt("/sys/sip/ex_transport", sys.sip.ex_transport);
                    sys.sip.display_name = p.getText("/sys/sip/display_name", "");
                    sys.sip.expires = p.getInt("/sys/sip/expires", sys.sip.expires);
                    sys.sip.dns_srv = p.getInt("/sys/sip/dns_srv", sys.sip.dns_srv);
                    sys.sip.payload = p.getInt("/sys/sip/payload", sys.sip.payload);
                    sys.sip.resolution = p.getInt("/sys/sip/format", sys.sip.resolution);
                    // Converts a stored bitrate into a 1-based position in sys.bitrates. If the
                    // value equals sys.bitrates[2], the stored position is 3. The value 768000
                    // always maps to 4. A value that matches no entry leaves sip.bitrate
                    // unchanged, and so does an empty bitrates array.
                    int bit = p.getInt("/sys/sip/bitrate", sys.sip.bitrate);
                    for (int i = 0; i < sys.bitrates.length; i++) {
                        if (bit == 768000) {
                            sys.sip.bitrate = 4;
                            break;
                        } else if (sys.bitrates[i] == bit) {
                            sys.sip.bitrate = i + 1;
                            break;
                        }
                    }
                    sys.sip2.enable = p.getInt("/sys/sip/line_1/ex_enable", 0);
                    sys.sip2.display_name = p.getText("/sys/sip/line_1/display_name", sys.sip2.display_name);
                    sys.sip2.proxy = p.getText("/sys/sip/line_1/proxy", sys.sip2.proxy);
                    sys.sip2.realm = p.getText("/sys/sip/line_1/realm", sys.sip2.realm);
                    sys.sip2.realm_port = p.getText("/sys/sip/line_1/realm_port", sys.sip2.realm_port);
                    sys.sip2.user = p.getText("/sys/sip/line_1/ex_user", sys.sip2.user);
                    sys.sip2.user_id = p.getText("/sys/sip/line_1/ex_userid", sys.sip2.user_id);
                    sys.sip2.passwd = p.getText("/sys/sip/line_1/passwd", sys.sip2.passwd);
                    sys.sip2.outbound = p.getText("/sys/sip/line_1/outbound", sys.sip2.outbound);
                    sys.sip2.outbound_port = p.getText("/sys/sip/line_1/outbound_port", sys.sip2.outbound_port);
                    sys.sip2.transport = p.getInt("/sys/sip/line_1/ex_transport", sys.sip2.transport);
                    sys.sip2.expires = p.getInt("/sys/sip/line_1/expires", sys.sip2.expires);
                    sys.sip2.dns_srv = p.getInt("/sys/sip/line_1/dns_srv", sys.sip2.dns_srv);
                    sys.sip2.resolution = p.getInt("/sys/sip/line_1/format", sys.sip2.resolution);
                    sys.sip2.payload = p.getInt("/sys/sip/line_1/payload", sys.sip2.payload);
                    // The default reads the rate at the current 1-based position, so sip2.bitrate
                    // must be between 1 and sys.bitrates.length before this line. The loop below
                    // then maps the value back to a position the same way as for the primary line.
                    int bit_1 = p.getInt("/sys/sip/line_1/bitrate", sys.bitrates[sys.sip2.bitrate - 1]);
                    for (int i = 0; i < sys.bitrates.length; i++) {
                        if (bit_1 == 768000) {
                            sys.sip2.bitrate = 4;
                            break;
                        } else if (sys.bitrates[i] == bit_1) {
                            sys.sip2.bitrate = i + 1;
                            break;
                        }
                    }
                }else {
                    // Reached only when isCloud is 1. Only line_1 is restored, and unlike the
                    // other line_1 branch this one also sets dns_srv. Payload and bitrate are not
                    // read here.
                    sys.sip2.enable = p.getInt("/sys/sip/line_1/ex_enable", 0);
                    sys.sip2.display_name = p.getText("/sys/sip/line_1/display_name", sys.sip2.display_name);
                    sys.sip2.proxy = p.getText("/sys/sip/line_1/proxy", sys.sip2.proxy);
                    sys.sip2.realm = p.getText("/sys/sip/line_1/realm", sys.sip2.realm);
                    sys.sip2.realm_port = p.getText("/sys/sip/line_1/realm_port", sys.sip2.realm_port);
                    sys.sip2.dns_srv = p.getInt("/sys/sip/line_1/dns_srv", sys.sip2.dns_srv);
                    sys.sip2.user = p.getText("/sys/sip/line_1/ex_user", sys.sip2.user);
                    sys.sip2.user_id = p.getText("/sys/sip/line_1/ex_userid", sys.sip2.user_id);
                    sys.sip2.passwd = p.getText("/sys/sip/line_1/passwd", sys.sip2.passwd);
                    sys.sip2.outbound = p.getText("/sys/sip/line_1/outbound", sys.sip2.outbound);
                    sys.sip2.outbound_port = p.getText("/sys/sip/line_1/outbound_port", sys.sip2.outbound_port);
                    sys.sip2.transport = p.getInt("/sys/sip/line_1/ex_transport", sys.sip2.transport);
                    sys.sip2.expires = p.getInt("/sys/sip/line_1/expires", sys.sip2.expires);
                    sys.sip2.resolution = p.getInt("/sys/sip/line_1/format", sys.sip2.resolution);
                }
                // These values are restored after whichever branch ran, for every isCloud value.
                sys.payload.H264 = p.getInt("/sys/payload/h264", sys.payload.H264);
                sys.sip.ring_code = p.getInt("/sys/talk/ring_code", sys.sip.ring_code);
                sys.talk.avpf = p.getInt("/sys/talk/avpf", sys.talk.avpf);
            }

            if (SysSpecial.backup.access_control == 1) {
                // Handles four inputs, numbered 0 to 3, each with its own numbered key. The arrays
                // must hold at least four entries.
                for (int i = 0; i < 4; i++) {
                    sys.inputType[i] = p.getInt("/sys/inputType" + i, sys.inputType[i]);
                    sys.inputRelay[i] = p.getInt("/sys/inputDelay" + i, sys.inputRelay[i]);
                    sys.inputCallType[i] = p.getInt("/sys/inputCallType" + i, sys.inputCallType[i]);
                    sys.inputCallNum[i] = p.getText("/sys/inputCallNum" + i, sys.inputCallNum[i]);
                    sys.inputElectricLock[i] = p.getInt("/sys/inputElectricLock" + i, sys.inputElectricLock[i]);
                }

                // The access, secret and relay action files are copied without any cleanup on
                // failure. Their output is only logged.
                String result1 = new ExeCommand().run("cp -rf " + sys_access_url + " " + ixdavo_sys_access_url, 10 * 1000000).getResult();
                LogUtils.INSTANCE.d("aaa", "SysRecover sys_access_url result1 == " + result1);

                String result2 = new ExeCommand().run("cp -rf " + sys_secret_url + " " + ixdavo_sys_secret_url, 10 * 1000000).getResult();
                LogUtils.INSTANCE.d("aaa", "SysRecover sys_secret_url result2 == " + result2);

                String result3 = new ExeCommand().run("cp -rf " + web_relay_actions_url + " " + ixdavo_web_relay_actions_url, 10 * 1000000).getResult();
                LogUtils.INSTANCE.d("aaa", "SysRecover web_relay_actions_url result3 == " + result3);

                sys.httpUnlock.enable = p.getInt("/sys/http_unlock/enable", sys.httpUnlock.enable);
            }

            if (SysSpecial.backup.ring_group == 1) {
                sys.panel.forward = p.getInt("/sys/panel/forward", sys.panel.forward);
                sys.panel.conciergeForward = p.getInt("/sys/panel/concierge_forward", sys.panel.conciergeForward);
                sys.panel.ringing = p.getInt("/sys/panel/ringing", sys.panel.ringing);
                sys.panel.dial_mode = p.getInt("/sys/panel/dial_mode", sys.panel.dial_mode);
                sys.panel.auto_dial = p.getInt("/sys/panel/auto_dial", sys.panel.auto_dial);

                sys.talk.timeout = p.getInt("/sys/talk/timeout", sys.talk.timeout);
                sys.hangUpAfterUnlock.enable = p.getInt("/sys/unlock_hang_up/enable", sys.hangUpAfterUnlock.enable);
                sys.hangUpAfterUnlock.interval = p.getInt("/sys/unlock_hang_up/interval", sys.hangUpAfterUnlock.interval);
            }

            if (SysSpecial.backup.call_logs == 1) {
                sys.special_advanced.call_logs = p.getInt("/sys/special_advanced/call_logs", sys.special_advanced.call_logs);
            }
            if (SysSpecial.backup.unlock_logs == 1) {
                sys.special_advanced.unlock_logs = p.getInt("/sys/special_advanced/unlock_logs", sys.special_advanced.unlock_logs);
            }

            if (SysSpecial.backup.video == 1) {
                // A missing max key resets the count to 0, and then no feed URLs are read.
                // feed.url must hold at least max entries. Each URL uses the single-argument
                // getText, so there is no fallback value.
                sys.feed.max = p.getInt("/sys/feed/max", 0);
                for (int j = 0; j < sys.feed.max; j++) {
                    sys.feed.url[j] = p.getText("/sys/feed/url" + j);
                }
                sys.rtsp.enable = p.getInt("/sys/rtsp/enable", sys.rtsp.enable);
                sys.rtsp.username = p.getText("/sys/rtsp/username", sys.rtsp.username);
                sys.rtsp.password = p.getText("/sys/rtsp/password", sys.rtsp.password);
                sys.light.mode = p.getInt("/sys/light/mode", sys.light.mode);
                sys.light.real_mode = p.getInt("/sys/light/real_mode", sys.light.real_mode);
            }

            if (SysSpecial.backup.more == 1) {
                sys.other.tamper_alarm = p.getInt("/sys/other/tamper_alarm", sys.other.tamper_alarm);
                sys.talk.onu_arp = p.getInt("/sys/talk/onu_arp", sys.talk.onu_arp);
                sys.call_mode = p.getInt("/sys/call_mode", sys.call_mode);
            }
            // Saved without a check on whether any flag was set. This persists whatever the
            // enabled categories changed.
            sys.save(false);
        }
    }

    /**
     * Wraps the string in single quotes so the shell reads it as one word. Each embedded quote
     * becomes '\'' , which closes the quote, adds an escaped quote and reopens it; for example,
     * a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Restores SysSpecial values from the backup's sys_special.xml under the same backup flags. It
     * saves SysSpecial even when the file fails to load.
     */
    public static void sys_special() {
        dxml p = new dxml();
        boolean loadOK = p.load(sys_special_url);
        if (loadOK) {
            if (SysSpecial.backup.basic == 1) {
                // Resetting volume.first to 0 means basic data needs special handling, as the
                // existing comment notes. No value is read from the file here.
                SysSpecial.volume.first = 0;//数据特殊处理
            }
            if (SysSpecial.backup.password == 1) {
                SysSpecialXml.INSTANCE.setAdminCount(p.getInt("/sys/admin/count", SysSpecialXml.INSTANCE.getAdminCount()));
                SysSpecialXml.INSTANCE.setAdminDuration(p.getInt("/sys/admin/duration", SysSpecialXml.INSTANCE.getAdminDuration()));
            }
            if (SysSpecial.backup.access_control == 1) {
                SysSpecial.ir.enable = p.getInt("/sys/ir/enable", SysSpecial.ir.enable);
                SysSpecial.face.enable = p.getInt("/sys/face/enable", SysSpecial.face.enable);
                SysSpecial.face.realEnable = p.getInt("/sys/face/real_enable", SysSpecial.face.realEnable);
                SysSpecial.face.similarity = p.getInt("/sys/face/similarity", SysSpecial.face.similarity);
                SysSpecial.face.live = p.getInt("/sys/face/live", SysSpecial.face.live);
                SysSpecial.face.model = p.getInt("/sys/face/model", SysSpecial.face.model);
                SysSpecial.face.mask = p.getInt("/sys/face/mask", SysSpecial.face.mask);
                SysSpecial.face.fullscreen = p.getInt("/sys/face/fullscreen", SysSpecial.face.fullscreen);
            }
            if (SysSpecial.backup.more == 1) {
                // Sleep settings fall back to 0 and empty strings, so a backup without them turns
                // sleep off and clears its schedule.
                SysSpecial.sleep.enable = p.getInt("/sys/sleep/enable", 0);
                SysSpecial.sleep.start = p.getText("/sys/sleep/start", "");
                SysSpecial.sleep.end = p.getText("/sys/sleep/end", "");
                SysSpecial.sleep.week = p.getText("/sys/sleep/week", "");

                SysSpecial.threeParty.control4 = p.getInt("/sys/threeParty/control4", SysSpecial.threeParty.control4);
            }
            // Reboot settings are applied from every loaded backup, whatever the flags say, and
            // they default to disabled with no time set.
            SysSpecial.reboot_set.enable = p.getInt("/sys/reboot_set/mode", 0);
            SysSpecial.reboot_set.rebootTrueTime = p.getText("/sys/reboot_set/time", "");
            if (SysSpecial.backup.ring_group == 1) {
                SysSpecial.callButton.ipAddress = p.getText("/sys/call/url", "");
            }
            if (SysSpecial.backup.access_control == 1) {
                SysSpecial.lock.interval = p.getInt("/sys/lock/interval", SysSpecial.lock.interval);
            }
            if (SysSpecial.backup.phonebook == 1) {
                SysSpecial.contact.mode = p.getInt("/sys/contact", SysSpecial.contact.mode);
                SysSpecial.contact.hideNo = p.getInt("/sys/contact/hideNo", SysSpecial.contact.hideNo);
            }
        }
        // Runs on every call, so the backup flags set in recover() are saved even when this file
        // fails to load.
        SysSpecial.save(false);
    }

    /**
     * Restores the ad settings from apps.xml only when the "more" category is enabled. The URL
     * falls back to "" when missing, while enable and timeout keep their current values.
     */
    public static void apps() {
        dxml p = new dxml();
        boolean loadOk = p.load(apps_url);
        if (loadOk) {
            if (SysSpecial.backup.more == 1) {
                SysAd.enable = p.getInt("/apps/ad/enable", SysAd.enable);
                SysAd.url = p.getText("/apps/ad/url", "");
                SysAd.timeout = p.getInt("/apps/ad/timeout", SysAd.timeout);
                // Saved only inside the flag check, so a skipped category writes nothing.
                SysAd.save();
            }
        }
    }
}
