/*
 * Declares the request operations as one interface in which each operation takes the request's
 * method name and a raw parameter string and returns an untyped result that may be null. Turning
 * paramsStr into values is left to implementations, and the validators in ApiParams.kt work on a
 * JSONObject, so the string has to be parsed into one before they can be applied. The interface
 * itself sets no order between calls and holds no shared state; any of that belongs to the
 * implementing class.
 */
package com.ixdavo.api

/**
 * Every operation has the same (String, String) -> Any? shape, so a caller can keep any of them
 * behind one function type through a bound reference such as service::sipStatus and dispatch
 * without knowing which operation it holds. What the returned value is, and whether null means
 * failure or just "nothing to return", is decided by each implementation, not by this contract, so
 * callers must handle null and cast the result themselves.
 */
interface ApiService {

    /**
     * The names here, including odd spellings such as geCallStatus, are the contract: renaming a
     * member breaks every implementation and every caller that refers to it. Adding a member
     * without a default body forces every implementing class to provide it before the code
     * compiles again, and changing the shared parameter list would break the uniform function-type
     * dispatch described above.
     */
    fun sipStatus(method: String, paramsStr: String) : Any?
    fun sipStatusSettings(method: String, paramsStr: String) : Any?

    fun setUsers(method: String, paramsStr: String) : Any?

    fun getDevInfo(method: String, paramsStr: String) : Any?

    fun getInputCount(method: String, paramsStr: String) : Any?

    fun getRelayCount(method: String, paramsStr: String) : Any?

    fun setNetworkMac(method: String, paramsStr: String) : Any?
    fun setNetworkTimezone(method: String, paramsStr: String) : Any?

    fun resetSettings(method: String, paramsStr: String) : Any?

    fun rebootSettings(method: String, paramsStr: String) : Any?

    fun startCall(method: String, paramsStr: String) : Any?

    fun endCall(method: String, paramsStr: String) : Any?

    fun answerCall(method: String, paramsStr: String) : Any?

    fun geCallStatus(method: String, paramsStr: String) : Any?

    fun backupSettings(method: String, paramsStr: String) : Any?

    fun getAppLogs(method: String, paramsStr: String) : Any?

    fun getSnapshot(method: String, paramsStr: String) : Any?

    fun sipSettings(method: String, paramsStr: String) : Any?

    fun networkSettings(method: String, paramsStr: String) : Any?
    fun networkCloud(method: String, paramsStr: String) : Any?

    fun ntp(method: String, paramsStr: String) : Any?

    fun videoSettings(method: String, paramsStr: String) : Any?
    fun videoParamSettings(method: String, paramsStr: String) : Any?
    fun videoSnapshotSettings(method: String, paramsStr: String) : Any?

    fun devTime(method: String, paramsStr: String) : Any?

    fun getUnlockLogs(method: String, paramsStr: String) : Any?
    fun getUnlockLogsFile(method: String, paramsStr: String) : Any?

    fun getCallLogs(method: String, paramsStr: String) : Any?
    fun getCallLogsFile(method: String, paramsStr: String) : Any?

    fun customUnlockVoice(method: String, paramsStr: String) : Any?

    fun captureSettings(method: String, paramsStr: String) : Any?

    fun devAccessGroupSettings(method: String, paramsStr: String) : Any?

    fun passwordSettings(method: String, paramsStr: String) : Any?

    fun cardSettings(method: String, paramsStr: String) : Any?
    fun getCardReader(method: String, paramsStr: String) : Any?

    fun customLanguage(method: String, paramsStr: String) : Any?
    fun devLanguage(method: String, paramsStr: String) : Any?

    fun cardMaster(method: String, paramsStr: String) : Any?

    fun faceCheck(method: String, paramsStr: String) : Any?
    fun faceRegister(method: String, paramsStr: String) : Any?
    fun faceRegisterFile(method: String, paramsStr: String) : Any?
    fun faceSetting(method: String, paramsStr: String) : Any?

    fun devSipEnable(method: String, paramsStr: String) : Any?

    fun devSettings(method: String, paramsStr: String) : Any?

    fun homeFileSettings(method: String, paramsStr: String) : Any?

    fun devAccessUserFileSettings(method: String, paramsStr: String) : Any?

    fun specialLogoSetting(method: String, paramsStr: String) : Any?

    fun devUserList(method: String, paramsStr: String) : Any?

    fun devUserListFile(method: String, paramsStr: String) : Any?

    fun rtspSettings(method: String, paramsStr: String) : Any?
    fun rtspOsdSettings(method: String, paramsStr: String) : Any?
    fun rtspFeed(method: String, paramsStr: String) : Any?

    fun devAccessUserImportResult(method: String, paramsStr: String) : Any?

    fun payloadSettings(method: String, paramsStr: String) : Any?
    fun videoStreamSetting(method: String, paramsStr: String) : Any?
    fun talkSettings(method: String, paramsStr: String) : Any?
    fun securitySetting(method: String, paramsStr: String) : Any?
    fun devVideoSettings(method: String, paramsStr: String) : Any?
    fun advancedSleepSettings(method: String, paramsStr: String) : Any?
    fun snapshotSettings(method: String, paramsStr: String) : Any?
    fun advancedAdSettings(method: String, paramsStr: String) : Any?
    fun advancedAdFileSettings(method: String, paramsStr: String) : Any?
    fun advancedAlarmSettings(method: String, paramsStr: String) : Any?
    fun advancedWallpaperSettings(method: String, paramsStr: String) : Any?
    fun inputSetting(method: String, paramsStr: String) : Any?
    fun relaySetting(method: String, paramsStr: String) : Any?
    fun getRelaysStatus(method: String, paramsStr: String) : Any?
    fun daylightSetting(method: String, paramsStr: String) : Any?
    fun keyDebug(method: String, paramsStr: String) : Any?
    fun ringgroupListSettings(method: String, paramsStr: String) : Any?
    fun ringgroupFileSettings(method: String, paramsStr: String) : Any?
    fun ringgroupModeSettings(method: String, paramsStr: String) : Any?
    fun ringgroupSetting(method: String, paramsStr: String) : Any?
    fun phonebookListSettings(method: String, paramsStr: String) : Any?
    fun phonebookFileSettings(method: String, paramsStr: String) : Any?
    fun callTimeout(method: String, paramsStr: String) : Any?
    fun unlockHangupSettings(method: String, paramsStr: String) : Any?
    fun conciergeFileSettings(method: String, paramsStr: String) : Any?
    fun conciergeListSettings(method: String, paramsStr: String) : Any?
    fun conciergeModeSettings(method: String, paramsStr: String) : Any?
    fun conciergeRinggroupSetting(method: String, paramsStr: String) : Any?
    fun httpUnlockSetting(method: String, paramsStr: String) : Any?
    fun voipAdvancedSettings(method: String, paramsStr: String) : Any?
    fun syslogSettings(method: String, paramsStr: String) : Any?
    fun volSettings(method: String, paramsStr: String) : Any?
    fun upgradeSettings(method: String, paramsStr: String) : Any?

    fun wiegandSetting(method: String, paramsStr: String) : Any?
}
