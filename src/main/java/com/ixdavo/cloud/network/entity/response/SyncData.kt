/*
 * Models one sync response that bundles device, room, user, project and temporary QR code
 * configuration with its type and update types; nextId is the only nullable field, so callers must
 * allow it to be absent.
 */
package com.ixdavo.cloud.network.entity.response

data class SyncData(
        val deviceConfig: DeviceConfig,
        val type : String,
        val updateTypes: List<String>,
        val roomConfig: List<RoomConfig>,
        val userConfig: List<UserConfig>,
        val projectConfig: ProjectConfig,
        val tempQRCodeConfig: List<TempQRCodeConfig>,
        val nextId: String?,
    ){
        /**
         * Keys are plain vals rather than const; user, room and project each have an edit key and
         * a full key, next to two action words.
         */
        companion object {
            val TYPE_DEVICE_CONFIG = "device_config"

            val TYPE_USER_CONFIG_EDIT ="user_config_edit"
            val TYPE_ROOM_CONFIG_EDIT ="room_config_edit"
            val TYPE_PROJECT_CONFIG_EDIT ="project_config_edit"

            val TYPE_USER_CONFIG_FULL ="user_config_full"
            val TYPE_ROOM_CONFIG_FULL ="room_config_full"
            val TYPE_PROJECT_CONFIG_FULL ="project_config_full"

            val ACTION_UPDATE ="update"
            val ACTION_DELETE ="delete"

            val TEMP_QRCODE_CONFIG ="temp_qrcode_config"

        }
}
