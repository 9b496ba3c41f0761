package com.ixdavo.model.group

/**
 * @desc GroupItem 分组相关信息
 */
data class GroupItem(var id: Int, var name: String)
