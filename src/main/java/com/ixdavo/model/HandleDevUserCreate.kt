/*
 * Creates one device user. The face picture referenced by the JSON request is copied through
 * ApiServiceImpl.copyFacePicIfNeeded with an empty fallback, because a new user has no stored
 * face. The resulting path is then passed with the other fields to PersonHelper.handleAddUser.
 */
package com.ixdavo.model

import com.alibaba.fastjson.JSONObject
import com.ixdavo.model.person.PersonHelper

suspend fun handleDevUserCreate(param: JSONObject,
                                building:String,unit:String,room:String,name:String,
                                userType: Int,status:Int,userGroup: Int, openDoorRelay:String,
                                cardId:String,
                                pwdSingle:Int,pwd:String,pwdMultiple:Int,pwdTimes:Int,
                                openSingle:Int,startDay:String,endDay:String,startTime:String,endTime:String,workDay:String) {
    val faceImagePath = ApiServiceImpl.copyFacePicIfNeeded(param, "")
    // The trailing argument is always an empty string here.
    PersonHelper.handleAddUser(
        building, unit, room, name, userType, status, userGroup,
        openDoorRelay, cardId, faceImagePath, pwdSingle, pwd, pwdMultiple, pwdTimes,
        openSingle, startDay, endDay, startTime, endTime, workDay, ""
    )
}
