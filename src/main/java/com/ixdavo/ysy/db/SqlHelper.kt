/*
 * Keeps a local face_info table that links each dnk_id to a ysy_id, with a user type, name, device
 * code and identity card for each row. Callers share one helper through getInstance. Each method
 * opens the writable database, runs one statement or query, and closes the database before it
 * returns. Lookups return null when no row matches; otherwise they return the value from the last
 * matching row the cursor yields, so duplicate ids resolve to that row.
 */
package com.ixdavo.ysy.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.apkfuns.logutils.LogUtils

class SqlHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object{
        private var instance :SqlHelper?= null
        /**
         * Synchronized so that concurrent first calls create only one helper; the context passed
         * on that first call is the one kept.
         */
        @Synchronized
        fun getInstance(context: Context) :SqlHelper{
            if(instance == null){
                instance = SqlHelper(context)
            }
            return instance!!
        }
    }
    /**
     * Runs only when the database file does not exist yet, and creates the single table.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        if (db != null) {
            db.execSQL(createTableSql())
        };
    }
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }
    private fun createTableSql():String{
        return ("create table face_info("
                + " id integer primary key autoincrement,"
                + "dnk_id varchar(50),"
                + "user_type varchar(50),"
                + "name varchar(50),"
                + "device_code varchar(50),"
                + "identity_card varchar(50),"
                + "ysy_id varchar(100))")
    }
    /**
     * The arguments bind by position to the six listed columns, and id is filled by autoincrement.
     * Nothing stops a second row with the same ysy_id or dnk_id.
     */
    @Synchronized
    fun insert(context: Context,dnkId:String,userType:String, name:String, deviceCode:String, identity_card: String, ysyId:String){
        val db = getInstance(context).writableDatabase
        val sql = "insert into face_info(dnk_id,user_type,name,device_code,identity_card,ysy_id) values (?,?,?,?,?,?)"
        db.execSQL(sql,arrayOf(dnkId,userType,name, deviceCode, identity_card, ysyId))
        db.close()
    }

    /**
     * Rewrites dnk_id on every row whose ysy_id matches; a ysy_id with no match changes nothing
     * and raises no error.
     */
    @Synchronized
    fun updateDnkIdByYsyId(context: Context,ysyId:String,dnkId:String){
        val db = getInstance(context).writableDatabase
        val sql = "update face_info set dnk_id = ?  where ysy_id=?"
        db.execSQL(sql,arrayOf(dnkId,ysyId))
        LogUtils.e("updateDnkIdByYsyId exec...")
        db.close()
    }

    /**
     * Checking the count first separates "no row", which returns null, from a found row. If rows A
     * and then B both match, the loop ends holding B's device_code.
     */
    @Synchronized
    fun getDeviceCodeByDnkId(context: Context,dnkId:String):String?{
        val db = getInstance(context).writableDatabase
        val sql = "select device_code from face_info where dnk_id=?"
        val cursor = db.rawQuery(sql,arrayOf(dnkId))
        if(cursor.count == 0){
            cursor.close()
            db.close()
            return null
        }
        var deviceCode = ""
        while (cursor.moveToNext()){
            deviceCode = cursor.getString(cursor.getColumnIndex("device_code"))
        }
        cursor.close()
        db.close()
        return deviceCode
    }
    /**
     * Same pattern as getDeviceCodeByDnkId, keyed by ysy_id and reading user_type.
     */
    @Synchronized
    fun getUserTypeByYsyId(context: Context,ysyId:String):String?{
        val db = getInstance(context).writableDatabase
        val sql = "select user_type from face_info where ysy_id=?"
        val cursor = db.rawQuery(sql,arrayOf(ysyId))
        if(cursor.count == 0) {
            cursor.close()
            db.close()
            return null
        }
        var userType = ""
        while (cursor.moveToNext()){
            userType = cursor.getString(cursor.getColumnIndex("user_type"))
        }
        cursor.close()
        db.close()
        return userType
    }
    /**
     * The reverse of getYsyIdByDnkId; together the two methods translate between the two kinds of
     * id.
     */
    @Synchronized
    fun getDnkIdByYsyId(context: Context,ysyId:String):String?{
        val db = getInstance(context).writableDatabase
        val sql = "select dnk_id from face_info where ysy_id=?"
        val cursor = db.rawQuery(sql,arrayOf(ysyId))
        if(cursor.count == 0) {
            cursor.close()
            db.close()
            return null
        }
        var dnkId = ""
        while (cursor.moveToNext()){
            dnkId = cursor.getString(cursor.getColumnIndex("dnk_id"))
        }
        cursor.close()
        db.close()
        return dnkId
    }

    @Synchronized
    fun getYsyIdByDnkId(context: Context,dnkId:String):String?{
        val db = getInstance(context).writableDatabase
        val sql = "select ysy_id from face_info where dnk_id=?"
        val cursor = db.rawQuery(sql,arrayOf(dnkId))
        if(cursor.count == 0) {
            cursor.close()
            db.close()
            return null
        }
        var ysyId = ""
        while (cursor.moveToNext()){
            ysyId = cursor.getString(cursor.getColumnIndex("ysy_id"))
        }
        cursor.close()
        db.close()
        return ysyId
    }
    /**
     * Removes every row with this dnk_id, so duplicates are all deleted at once.
     */
    @Synchronized
    fun deleteByDnkId(context: Context,dnkId:String){
        val db = getInstance(context).writableDatabase
        val sql = "delete from face_info where dnk_id=?"
        db.execSQL(sql,arrayOf(dnkId))
        db.close()
    }
    /**
     * Empties the table but keeps its schema. Autoincrement ids carry on from the old highest
     * value rather than starting again.
     */
    @Synchronized
    fun clearTable(context: Context){
        val db = getInstance(context).writableDatabase
        val sql = "delete from face_info"
        db.execSQL(sql)
        db.close()
    }


}
