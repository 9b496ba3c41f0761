/*
 * Groups a mutable list of UserData entries as one value.
 */
package com.ixdavo.misc

data class GroupData(var userList: ArrayList<UserData>)
