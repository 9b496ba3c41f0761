/*
 * Builds the label arrays for settings pickers and returns a new array on each call. Most labels
 * are read through the passed Resources, so they follow the current locale. Language names, volume
 * levels, video resolutions and the 0 to 15 list are fixed literals. The device-mode list is the
 * only one that depends on the model, and it checks Model at call time.
 */
package com.ixdavo.utils

import android.content.res.Resources
import com.ixdavo.panel.R
import com.ixdavo.v700.Model

/**
 * A stateless singleton whose functions can be called in any order.
 */
object ArrayStringsUtil {

    fun getSetupPinModeArray(resources: Resources): Array<String> = arrayOf(
        resources.getString(R.string.setup_pin_mode_array_0),
        resources.getString(R.string.setup_pin_mode_array_1),
    )

    // The 907D model offers a third device mode
    fun getSetupDeviceModeArray(resources: Resources): Array<String> =
        if (Model.is907D()) {
            // Its first two entries match the other branch, so indices 0 and 1 give the same
            // labels on every model and only index 2 is added.
            arrayOf(
                resources.getString(R.string.setup_device_mode_array_0),
                resources.getString(R.string.setup_device_mode_array_1),
                resources.getString(R.string.setup_device_mode_array_2),
            )
        } else {
            arrayOf(
                resources.getString(R.string.setup_device_mode_array_0),
                resources.getString(R.string.setup_device_mode_array_1),
            )
        }

    /**
     * Each name is written in its own language as a literal rather than a resource, so the list
     * reads the same in every locale. It has 19 entries, at indices 0 to 18.
     */
    fun getLangArray(): Array<String> = arrayOf(
        "简体中文",
        "English",
        "繁體中文",
        "עברית",
        "Deutsch",
        "Español",
        "Türkçe",
        "tiếng việt",
        "Nederlands",
        "Protuguês",
        "Polski",
        "Русский",
        "عربي",
        "Français",
        "Italiano",
        "Slovenský",
        "Українська",
        "日本語",
        "فارسی",
    )

    fun getSetupNetworkDhcpArray(resources: Resources): Array<String> = arrayOf(
        resources.getString(R.string.setup_network_dhcp_array_0),
        resources.getString(R.string.setup_network_dhcp_array_1)
    )

    fun getSetupFaceSimilarityArray(resources: Resources): Array<String> = arrayOf(
        resources.getString(R.string.setup_face_similarity_array_0),
        resources.getString(R.string.setup_face_similarity_array_1),
        resources.getString(R.string.setup_face_similarity_array_2)
    )

    fun getSetupFaceLiveArray(resources: Resources): Array<String> = arrayOf(
        resources.getString(R.string.setup_face_live_array_0),
        resources.getString(R.string.setup_face_live_array_1),
        resources.getString(R.string.setup_face_live_array_2)
    )

    /**
     * This is a subset of the face-live list made of entries 0 and 2, so index 1 here shows the
     * label at index 2 of getSetupFaceLiveArray.
     */
    fun getFaceLiveTwoArray(resources: Resources): Array<String> = arrayOf(
        resources.getString(R.string.setup_face_live_array_0),
        resources.getString(R.string.setup_face_live_array_2)
    )
    /**
     * This is a subset made of entries 0 and 1, so its indices match the first two of the full
     * face-live list.
     */
    fun getFaceLiveOneArray(resources: Resources): Array<String> = arrayOf(
        resources.getString(R.string.setup_face_live_array_0),
        resources.getString(R.string.setup_face_live_array_1)
    )

    /**
     * There are seven levels, and each label equals its index, from 0 to 6.
     */
    fun getSetupSetupVolumeArray(): Array<String> = arrayOf(
        "0",
        "1",
        "2",
        "3",
        "4",
        "5",
        "6"
    )
    /**
     * The list starts at 1, so each label is its index plus one; index 0 is "1" and index 5 is
     * "6".
     */
    fun getAlarmVolumeArray(): Array<String> = arrayOf(
        "1",
        "2",
        "3",
        "4",
        "5",
        "6"
    )
    /**
     * Resolutions are given as width x height, in ascending order.
     */
    fun getSetupSetupFormatArray(): Array<String> = arrayOf(
        "320x240",
        "640x480",
        "1280x720",
        "1920x1080"
    )

    /**
     * Index n reads week_array_n, for n from 0 to 6.
     */
    fun getWeekArray(resources: Resources): Array<String> = arrayOf(
        resources.getString(R.string.week_array_0),
        resources.getString(R.string.week_array_1),
        resources.getString(R.string.week_array_2),
        resources.getString(R.string.week_array_3),
        resources.getString(R.string.week_array_4),
        resources.getString(R.string.week_array_5),
        resources.getString(R.string.week_array_6),
    )

    /**
     * There are sixteen labels, and each one is its own index written as text.
     */
    fun getSetup2wireArray(): Array<String> = arrayOf( "0","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15")

    /**
     * Entry 0 reuses the setup_network_dhcp_array_0 resource, so it shows the same text as index 0
     * of the DHCP list.
     */
    fun getCloudServiceArray(resources: Resources): Array<String> = arrayOf(
        resources.getString(R.string.setup_network_dhcp_array_0),
        resources.getString(R.string.cloud_service_array_1),
        resources.getString(R.string.cloud_service_array_2)
    )

    fun getUserTypeArray(resources: Resources): Array<String> = arrayOf(
        resources.getString(R.string.user_type_array_0),
        resources.getString(R.string.user_type_array_1),
        resources.getString(R.string.user_type_array_2),
        resources.getString(R.string.user_type_array_3),
        resources.getString(R.string.user_type_array_4),
        resources.getString(R.string.user_type_array_5),
        resources.getString(R.string.user_type_array_6),
    )

    /**
     * Shared resources sit among the unlock_type_array_n ones, and each n matches its position;
     * for example, unlock_type_array_7 is at index 7 and concierge_s is at index 8.
     */
    fun getUnlockTypeArray(resources: Resources): Array<String> = arrayOf(
        resources.getString(R.string.qr_code),
        resources.getString(R.string.unlock_type_array_1),
        resources.getString(R.string.card_small),
        resources.getString(R.string.unlock_type_array_3),
        resources.getString(R.string.unlock_type_array_4),
        resources.getString(R.string.setup_password_prompt),
        resources.getString(R.string.port_setup_face),
        resources.getString(R.string.unlock_type_array_7),
        resources.getString(R.string.concierge_s),
        resources.getString(R.string.unlock_type_array_9),
        resources.getString(R.string.unlock_type_array_10),
        resources.getString(R.string.unlock_type_array_11),
        resources.getString(R.string.unlock_type_array_12),
        resources.getString(R.string.unlock_type_array_13),
        resources.getString(R.string.unlock_type_array_14),
    )
}
