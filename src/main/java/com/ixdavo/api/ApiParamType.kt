/*
 * Kinds a parameter is checked against; INT, LONG and BOOLEAN also accept matching string forms.
 */
package com.ixdavo.api

enum class ApiParamType {
    STRING,
    BOOLEAN,
    INT,
    LONG,
    OBJECT,
    ARRAY
}
