/*
 * Top-level database name and schema version, passed to SqlHelper's open-helper constructor.
 */
package com.ixdavo.ysy.db

var DATABASE_VERSION = 1
var DATABASE_NAME = "face_info.db"
