/*
 * Keeps the MQTT and cloud connection settings as static state and stores them in an XML file
 * through Dxml. loadConf first picks defaults from openFrom, taking the old CMS settings from
 * CloudManager for the 2.0 path. It then replaces them with the file's values, or writes the file
 * when loading fails. setMqttConf reads the fields loadConf fills and derives the endpoint,
 * Cognito pool, AWS region, credentials and keystore name, so calling it before loadConf uses the
 * initial values. reset clears the project fields, marks the device deleted and saves; deleteFile
 * removes a file or a whole directory tree.
 */
package com.ixdavo.cloud.entity;

import com.amazonaws.regions.Regions;
import com.ixdavo.base.base.Dxml;
import com.ixdavo.base.utils.LogUtil;
import com.ixdavo.cloud.common.CloudManager;

import java.io.File;

public class MqttConf {
    public final static String TAG = MqttConf.class.getSimpleName();
    /**
     * XML file that loadConf reads and that save and reset write.
     */
    public final static String FILE_NAME = "/ixdavo/data/mqtt_region_conf.xml";
    public final static String MQTT_KEYSTORE_FILE_NAME = "/data/data/com.ixdavo.panel/files";

    public static final String KEYSTORE_NAME = "iot_keystore_";

    public static String customer_endpoint = "";
    public static String cognito_pool_id = "";
    public static Regions m_region = null;
    /**
     * REGION_DEFAULT is a compile-time constant, so this starts as "iot_keystore_0"; setMqttConf
     * later rebuilds it as prefix, region and "_" + envType.
     */
    public static String keystore_name = KEYSTORE_NAME + MqttConf.REGION_DEFAULT;
    public static Long connect_timeout = 0L;

    public final static int REGION_DEFAULT = 0;
    public final static int REGION_US = 1;
    public final static int REGION_EUR = 2;
    public final static int REGION_INDIA = 3;
    public final static int REGION_RUSSIA = 4;


    public static int REGISTER_DISABLE = 0;
    public static int REGISTER_CLOUD_SERVICE = 1;
    public static int REGISTER_CMS = 2;


    /**
     * Holds one of the REGISTER_* values; REGISTER_CMS makes setMqttConf build a plain tcp
     * endpoint from cmsIp instead of choosing an AWS region.
     */
    public static int enable = REGISTER_CLOUD_SERVICE;
    public static String cmsIp = "";
    /**
     * Picks the case in setMqttConf's region switch; reset sets it back from cloudNode.
     */
    public static int region = REGION_DEFAULT;
    /**
     * Set to 1 only by reset in this class, and stored under /conf/is_deleted.
     */
    public static int is_deleted = 0;

    public static String topic_prefix = "";
    public static String project_topic_name = "";
    public static int isDeviceMqttUpdate = 0;

    public static int ENV_TYPE_DEV = 0;
    public static int ENV_TYPE_RELEASE = 1;
    public static int envType = ENV_TYPE_RELEASE;

    public static int CLOUD_NODE_USA = 1;
    public static int CLOUD_NODE_RUSSIA = 2;
    public static int cloudNode = CLOUD_NODE_USA;

    public static String apiDomain = "";
    public static String fileUploadApiUrl = "";

    public static String encryption_key = "";

    public static String username = "";
    public static String password = "";

    public static int migrate_room_sip = 1;



    final static String FLAVOR_CLOUD_TEST = "cloudTest";
    final static String FLAVOR_CLOUD_RELEASE = "cloudRelease";
    final static String FLAVOR_CLOUD_DEV = "cloudDev";



    public static int OPEN_FROM_USB = 0;
    public static int OPEN_FROM_CLOUD = 1;
    public static int OPEN_FROM_2_0 = 2;
    public static int OPEN_FROM_3_0 = 3;


    @Deprecated
    public static boolean oldUpdateCloud = false;

    /**
     * loadConf reads this before the file to choose its starting defaults, so it has to be set
     * before loadConf runs.
     */
    public static int openFrom = OPEN_FROM_USB;

    public MqttConf() {
    }

    public static void loadConf() {
        long start = System.currentTimeMillis();
        LogUtil.INSTANCE.d(TAG, "load start " + start);
        LogUtil.INSTANCE.d(TAG, "load openFrom " + openFrom);

        // The defaults chosen here come before the file is read, so a stored /conf/enable or
        // /conf/env_type takes their place.
        if (openFrom == OPEN_FROM_CLOUD) {
            enable = REGISTER_CLOUD_SERVICE;
            envType = ENV_TYPE_RELEASE;
        } else if (openFrom == OPEN_FROM_2_0) {
            enable = REGISTER_DISABLE;
            // On the 2.0 path registration stays disabled unless the old CMS setting is on; in
            // that case CMS mode is used with the old server as cmsIp.
            boolean oldCmsEnable = CloudManager.getInstance().getOldCmsEnable();
            String oldCmsServer = CloudManager.getInstance().getOldCmsServer();
            if (oldCmsEnable) {
                enable = REGISTER_CMS;
                cmsIp = oldCmsServer;
            }
        }

        Dxml p = new Dxml();
        // When the load fails, the else branch saves the current values, so the next start finds a
        // file.
        boolean result = p.load(FILE_NAME);
        if (result) {
            // Each read passes the field's current value as its second argument.
            enable = p.getInt("/conf/enable", enable);
            cmsIp = p.getText("/conf/cms_ip", cmsIp);
            region = p.getInt("/conf/region", region);
            isDeviceMqttUpdate = p.getInt("/conf/isDeviceMqttUpdate", isDeviceMqttUpdate);
            is_deleted = p.getInt("/conf/is_deleted", is_deleted);
            topic_prefix = p.getText("/conf/topic_prefix", topic_prefix);
            project_topic_name = p.getText("/conf/project_topic_name", project_topic_name);
            envType = p.getInt("/conf/env_type", envType);
            cloudNode = p.getInt("/conf/cloud_node", cloudNode);
            apiDomain = p.getText("/conf/api_domain", apiDomain);
            fileUploadApiUrl = p.getText("/conf/file_upload_api_url", fileUploadApiUrl);
            // secret is declared at the end of the class; static fields are initialized before any
            // method runs, so where it is declared does not matter here.
            secret = p.getText("/conf/secret", secret);
            encryption_key = p.getText("/conf/encryption_key", encryption_key);
            // Unlike the other reads, this passes a literal 0 rather than the field's current
            // value, which starts at 1.
            migrate_room_sip = p.getInt("/conf/migrate_room_sip", 0);
        } else {
            save();
        }

        long end = System.currentTimeMillis();
        LogUtil.INSTANCE.d(TAG, "load end " + end);
        LogUtil.INSTANCE.d(TAG, "load time " + (end - start));

    }


    /**
     * Writes the same fourteen keys that loadConf reads, so a save followed by a load gives back
     * every stored field.
     */
    public static void save() {
        long start = System.currentTimeMillis();
        LogUtil.INSTANCE.d(TAG, "save start " + start);

        Dxml p = new Dxml();
        p.setInt("/conf/enable", enable);
        p.setText("/conf/cms_ip", cmsIp);
        p.setInt("/conf/region", region);
        p.setInt("/conf/is_deleted", is_deleted);
        p.setText("/conf/topic_prefix", topic_prefix);
        p.setText("/conf/project_topic_name", project_topic_name);
        p.setInt("/conf/isDeviceMqttUpdate", isDeviceMqttUpdate);
        p.setInt("/conf/env_type", envType);
        p.setInt("/conf/cloud_node", cloudNode);

        p.setText("/conf/api_domain", apiDomain);
        p.setText("/conf/file_upload_api_url", fileUploadApiUrl);

        p.setText("/conf/secret", secret);
        p.setInt("/conf/migrate_room_sip", migrate_room_sip);

        p.setText("/conf/encryption_key", encryption_key);

        p.save(FILE_NAME);


        long end = System.currentTimeMillis();
        LogUtil.INSTANCE.d(TAG, "save end " + end);
        LogUtil.INSTANCE.d(TAG, "save time " + (end - start));


    }

    /**
     * Has to run after loadConf or after a change to enable, envType or region, because it only
     * reads those static fields.
     */
    public static void setMqttConf() {

        if (enable == REGISTER_CMS) {
            // In CMS mode the broker is cmsIp on port 11883 over plain tcp, with fixed credentials
            // and no Cognito pool or AWS region; keystore_name keeps its previous base.
            int mqttPort = 11883;
            customer_endpoint = "tcp://" + cmsIp + ":" + mqttPort;
            cognito_pool_id = "";
            m_region = null;
            username = "admin";
            password = "CMS_MQTT_PASSWORD";

        } else {
            // An envType that is neither ENV_TYPE_DEV nor ENV_TYPE_RELEASE changes none of the
            // connection fields.
            if (envType == ENV_TYPE_DEV) {
                switch (region) {
                    case REGION_DEFAULT://us-west-1
                        customer_endpoint = "YOUR_IOT_ENDPOINT_ID-ats.iot.us-west-1.amazonaws.com";
                        cognito_pool_id = "us-west-1:YOUR_COGNITO_POOL_ID";
                        m_region = Regions.US_WEST_1;
                        keystore_name = KEYSTORE_NAME + REGION_DEFAULT;
                        break;
                    case REGION_US:
                        customer_endpoint = "YOUR_IOT_ENDPOINT_ID-ats.iot.us-east-1.amazonaws.com";
                        cognito_pool_id = "us-east-1:YOUR_COGNITO_POOL_ID";
                        m_region = Regions.US_EAST_1;
                        keystore_name = KEYSTORE_NAME + REGION_US;
                        break;
                    case REGION_EUR:
                        customer_endpoint = "YOUR_IOT_ENDPOINT_ID-ats.iot.eu-west-3.amazonaws.com";
                        cognito_pool_id = "eu-west-3:YOUR_COGNITO_POOL_ID";
                        m_region = Regions.EU_WEST_3;
                        keystore_name = KEYSTORE_NAME + REGION_EUR;
                        break;
                    // The Russia node uses an ssl URL with a username and password instead of
                    // Cognito, so m_region is null and keystore_name is left as it was.
                    case REGION_RUSSIA:
                        customer_endpoint = "ssl://ru-test-mqtt.cloud.example:8883";
                        cognito_pool_id = "";
                        m_region = null;
                        username = "DEV_MQTT_USERNAME";
                        password = "DEV_MQTT_PASSWORD";
                        break;
                }

            } else if(envType == ENV_TYPE_RELEASE) {
                switch (region) {
                    case REGION_DEFAULT:
                        customer_endpoint = "YOUR_IOT_ENDPOINT_ID-ats.iot.us-east-2.amazonaws.com";
                        cognito_pool_id = "us-east-2:YOUR_COGNITO_POOL_ID";
                        m_region = Regions.US_EAST_2;
                        keystore_name = KEYSTORE_NAME + REGION_DEFAULT;
                        break;
                    case REGION_US:
                        customer_endpoint = "YOUR_IOT_ENDPOINT_ID-ats.iot.us-west-2.amazonaws.com";
                        cognito_pool_id = "us-west-2:YOUR_COGNITO_POOL_ID";
                        m_region = Regions.US_WEST_2;
                        keystore_name = KEYSTORE_NAME + REGION_US;
                        break;
                    case REGION_EUR:
                        customer_endpoint = "YOUR_IOT_ENDPOINT_ID-ats.iot.eu-west-2.amazonaws.com";
                        cognito_pool_id = "eu-west-2:YOUR_COGNITO_POOL_ID";
                        m_region = Regions.EU_WEST_2;
                        keystore_name = KEYSTORE_NAME + REGION_EUR;
                        break;
                    case REGION_INDIA:
                        customer_endpoint = "YOUR_IOT_ENDPOINT_ID-ats.iot.ap-south-1.amazonaws.com";
                        cognito_pool_id = "ap-south-1:YOUR_COGNITO_POOL_ID";
                        m_region = Regions.AP_SOUTH_1;
                        keystore_name = KEYSTORE_NAME + REGION_INDIA;
                        break;
                    case REGION_RUSSIA:
                        customer_endpoint = "ssl://ru-mqtt.cloud.example:8883";
                        cognito_pool_id = "";
                        m_region = null;
                        username = "RELEASE_MQTT_USERNAME";
                        password = "RELEASE_MQTT_PASSWORD";
                        break;
                }

            }

        }

        // Strips any earlier env suffix before adding the current one. KEYSTORE_NAME is 13
        // characters, so for "iot_keystore_1" the search from index 13 finds nothing and release
        // gives "iot_keystore_1_1". On a second call it finds '_' at 14, cuts back to
        // "iot_keystore_1" and appends "_1" again, so repeated calls give the same name.
        int envSep = keystore_name.indexOf('_', KEYSTORE_NAME.length());
        if (envSep >= 0) keystore_name = keystore_name.substring(0, envSep);
        keystore_name = keystore_name + "_" + envType;
        LogUtil.INSTANCE.i(TAG, "mqtt_setMqttConf__cognito_pool_id____" + cognito_pool_id);
        LogUtil.INSTANCE.i(TAG, "mqtt_setMqttConf__customer_endpoint____" + customer_endpoint);
        LogUtil.INSTANCE.i(TAG, "mqtt_setMqttConf__this.m_region____" + m_region);
    }

    /**
     * CMS mode and the Russia cases set m_region to null, which maps to REGION_DEFAULT. Any
     * region not listed here maps to REGION_DEFAULT.
     */
    public int getCurRegion() {
        // Compares region names, not enum identity. Both the dev EU_WEST_3 and the release
        // EU_WEST_2 return REGION_EUR. The method reads only static state but is an instance
        // method, so it needs a MqttConf object.
        if (m_region == null) {
            return REGION_DEFAULT;
        } else if (m_region.getName().equals(Regions.US_WEST_1.getName())) {
            return REGION_DEFAULT;
        } else if (m_region.getName().equals(Regions.US_EAST_1.getName())) {
            return REGION_US;
        } else if (m_region.getName().equals(Regions.EU_WEST_3.getName())
                || m_region.getName().equals(Regions.EU_WEST_2.getName())) {
            return REGION_EUR;
        } else {
            return REGION_DEFAULT;
        }
    }

    /**
     * Sets region back to the cloud node's default; a cloudNode other than CLOUD_NODE_USA or
     * CLOUD_NODE_RUSSIA leaves region unchanged.
     */
    public static void reset() {
        if (cloudNode == CLOUD_NODE_USA) {
            region = REGION_DEFAULT;
        } else if (cloudNode == CLOUD_NODE_RUSSIA) {
            region = REGION_RUSSIA;
        }
        // enable, cmsIp, envType, cloudNode, encryption_key and migrate_room_sip are kept, while
        // the project fields below are cleared.
        is_deleted = 1;
        topic_prefix = "";
        project_topic_name = "";
        isDeviceMqttUpdate = 0;

        apiDomain = "";
        fileUploadApiUrl = "";

        secret = "";
        // Saves at once, so the cleared values also replace what loadConf would read on the next
        // start.
        save();

    }

    /**
     * Accepts a path to either a file or a directory; a path that is neither is left alone.
     */
    public static void deleteFolder(String folderPath) {
        File folder = new File(folderPath);
        deleteFile(folder);
    }

    //文件夹及文件删除
    public static void deleteFile(File file) {
        // A plain file is deleted directly and nothing further is done.
        if (file.isFile()) {
            file.delete();
            return;
        }
        if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            // listFiles returns null when the directory cannot be listed; both that case and an
            // empty directory go straight to the single delete.
            if (childFiles == null || childFiles.length == 0) {
                file.delete();
                return;
            }
            // Children are removed depth-first before their parent, because java.io.File.delete
            // cannot remove a directory that still has entries.
            for (int i = 0; i < childFiles.length; i++) {
                deleteFile(childFiles[i]);
            }
            file.delete();
        }
    }


    /**
     * Read by loadConf, written by save and cleared by reset under /conf/secret.
     */
    public static String secret = "";


}
