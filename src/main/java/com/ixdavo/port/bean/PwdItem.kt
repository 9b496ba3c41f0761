package com.ixdavo.port.bean

/**
 * 绑定密码对象
 */
class PwdItem(var pwd: String, var relays: String)
