/*
 * Contract for a person store. It exposes the person list as a CopyOnWriteArrayList, lookups by
 * user id, card number, pin code or name that return a nullable PersonItem, and add, delete and
 * edit methods whose save flag defaults to false.
 */
package com.ixdavo.model.person

import java.util.concurrent.CopyOnWriteArrayList

interface IPersonManager {

    // 获取人员列表
    fun getPersons(): CopyOnWriteArrayList<PersonItem>
    // 获取人员数量
    fun getPersonNum(): Int

    fun getWebReadPath(): String

    fun load():Boolean
    fun save():Boolean

    // 添加人员
    fun addPerson(item: PersonItem,save:Boolean =false):Boolean
    // 批量添加人员
    fun addPersons(items: List<PersonItem>,save:Boolean =false):Boolean
    // 删除人员
    fun deletePerson(userId:String,save:Boolean =false):Boolean
    // 根据分组删除人员
    fun deletePersonByGroupId(groupId:Int,save:Boolean =false):Boolean
    // 清空人员
    fun deleteAllPerson():Boolean
    // 编辑人员
     fun editPerson(item: PersonItem,save:Boolean =false):Boolean

     // 通过用户ID查找用户
     fun findUserByUserId(userId: String): PersonItem?

     // 通过卡号查找用户
     fun findUserByCardNo(cardNo: String): PersonItem?

     fun findUserByPinCode(pinCode: String): PersonItem?

     fun findUserByName(name: String): PersonItem?

    fun adminCardDeletePerson(card: String,save:Boolean): Boolean

    fun adminCardIsCardExist(card: String): Boolean

    /**
     * Returns a RelayResult object for the user rather than a plain Boolean.
     */
    fun canOpenRelays(user :PersonItem):RelayResult

}
