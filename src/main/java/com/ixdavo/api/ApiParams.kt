package com.ixdavo.api

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import java.util.Locale

/**
 * Input validation extensions for the API services.
 *
 * The helpers throw [ApiParamException] so a bad request body fails fast with a clean error
 * instead of an NPE or ClassCastException further down.
 */
fun JSONObject.requireKeys(vararg keys: String): JSONObject {
    // Every absent key is collected before throwing, so one error lists them all. A key present
    // with a JSON null value still counts as present here.
    val missing = keys.filter { !containsKey(it) }
    if (missing.isNotEmpty())
        throw ApiParamException("Missing required parameter(s): ${missing.joinToString()}")
    return this
}

/** Validates presence and coarse JSON type for every required key in one pass. */
fun JSONObject.requireParams(vararg params: Pair<String, ApiParamType>): JSONObject {
    val missing = ArrayList<String>()
    val invalid = ArrayList<String>()

    // A key that is present but null is reported as an invalid type, not as missing, because
    // isTypeMatch rejects null.
    for ((key, type) in params) {
        if (!containsKey(key)) {
            missing.add(key)
            continue
        }
        val value = get(key)
        if (!isTypeMatch(value, type)) {
            // Produces entries like "count (expected int)"; Locale.ROOT keeps the lowercase form
            // stable under any default locale.
            invalid.add("$key (expected ${type.name.lowercase(Locale.ROOT)})")
        }
    }

    // Throws at most once, reporting both missing and mistyped keys together when both occur.
    throwIfNeeded(missing, invalid)
    return this
}

/**
 * Validates coarse JSON types for whichever of the keys are present and, optionally, that at
 * least one of them is present.
 */
fun JSONObject.checkParamTypes(
    vararg params: Pair<String, ApiParamType>,
    requireAtLeastOne: Boolean = false
): JSONObject {
    val invalid = ArrayList<String>()
    var presentKeys = 0

    for ((key, type) in params) {
        // Absent keys are optional here; only keys that are present get type-checked.
        if (!containsKey(key)) continue
        presentKeys++
        val value = get(key)
        if (!isTypeMatch(value, type)) {
            invalid.add("$key (expected ${type.name.lowercase(Locale.ROOT)})")
        }
    }

    // A key that is present with a null value counts toward this, then fails the type check below.
    if (requireAtLeastOne && presentKeys == 0) {
        throw ApiParamException("Missing required parameter(s): at least one of ${params.joinToString { it.first }}")
    }

    if (invalid.isNotEmpty()) {
        throw ApiParamException("Invalid type for parameter(s): ${invalid.joinToString()}")
    }

    return this
}

/**
 * Passes if any one of [keys] is present and only fails when none of them is.
 */
fun JSONObject.requireAnyKey(vararg keys: String): JSONObject {
    // With no keys given, none() is true, so this always throws.
    if (keys.none { containsKey(it) }) {
        throw ApiParamException("Missing required parameter(s): at least one of ${keys.joinToString()}")
    }
    return this
}

fun JSONObject.requireString(key: String): String {
    requireParams(key to ApiParamType.STRING)
    return getString(key)
}

fun JSONObject.requireBoolean(key: String): Boolean {
    requireParams(key to ApiParamType.BOOLEAN)
    // Uses parseBooleanValue so string forms like " TRUE " are read the same way isTypeMatch
    // accepted them.
    return parseBooleanValue(get(key))
}

fun JSONObject.requireInt(key: String): Int {
    requireParams(key to ApiParamType.INT)
    // The INT check also accepts Longs and whole-number strings, but only inside the Int range, so
    // getIntValue converts the value unchanged.
    return getIntValue(key)
}

fun JSONObject.requireObject(key: String): JSONObject {
    requireParams(key to ApiParamType.OBJECT)
    return getJSONObject(key)
}

fun JSONObject.requireArray(key: String): JSONArray {
    requireParams(key to ApiParamType.ARRAY)
    return getJSONArray(key)
}

/**
 * Reads a boolean field, accepting either a real JSON boolean (`true`/`false`) or its string
 * form (`"true"`/`"false"`), case-insensitively.
 *
 * Any other value, including `null` or a key that isn't present, throws [ApiParamException].
 */
fun JSONObject.getBooleanCompat(key: String): Boolean = parseBooleanValue(get(key))

/**
 * Builds the combined message only when both lists are non-empty; otherwise it reports whichever
 * one has entries.
 */
private fun throwIfNeeded(missing: List<String>, invalid: List<String>) {
    if (missing.isNotEmpty() && invalid.isNotEmpty()) {
        throw ApiParamException(
            "Missing required parameter(s): ${missing.joinToString()}; Invalid type for parameter(s): ${invalid.joinToString()}"
        )
    }
    if (missing.isNotEmpty()) {
        throw ApiParamException("Missing required parameter(s): ${missing.joinToString()}")
    }
    if (invalid.isNotEmpty()) {
        throw ApiParamException("Invalid type for parameter(s): ${invalid.joinToString()}")
    }
}

/**
 * Trims and lowercases, so " True " gives true; anything other than a Boolean or one of those two
 * strings throws.
 */
private fun parseBooleanValue(value: Any?): Boolean =
    when (value) {
        is Boolean -> value
        is String -> when (value.trim().lowercase(Locale.ROOT)) {
            "true" -> true
            "false" -> false
            else -> throw ApiParamException("Invalid type for parameter(s): expected boolean")
        }
        else -> throw ApiParamException("Invalid type for parameter(s): expected boolean")
    }

private fun isTypeMatch(value: Any?, type: ApiParamType): Boolean =
    if (value == null) {
        // JSON null never matches any type.
        false
    } else when (type) {
        ApiParamType.STRING -> value is String
        ApiParamType.BOOLEAN -> when (value) {
            is Boolean -> true
            is String -> value.trim().lowercase(Locale.ROOT) == "true" || value.trim().lowercase(Locale.ROOT) == "false"
            else -> false
        }
        ApiParamType.INT -> isTypeMatch(value, ApiParamType.LONG) &&
            (if (value is String) value.toLong().toDouble() else (value as Number).toDouble()) in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble()
        ApiParamType.LONG -> when (value) {
            is Int, is Long, is Short, is Byte -> true
            is Float -> value % 1.0f == 0.0f
            is Double -> value % 1.0 == 0.0
            is Number -> value.toDouble() % 1.0 == 0.0
            is String -> value.toLongOrNull() != null
            else -> false
        }
        // Only fastjson JSONObject and JSONArray instances match, so a Map or List value fails.
        ApiParamType.OBJECT -> value is JSONObject
        ApiParamType.ARRAY -> value is JSONArray
    }

// The same validators in plain-function form, as the API services call them: requireParams(json, ...).
@JvmName("requireParamsOf")
fun requireParams(json: JSONObject, vararg params: Pair<String, ApiParamType>) = json.requireParams(*params)

@JvmName("checkParamTypesOf")
fun checkParamTypes(json: JSONObject, vararg params: Pair<String, ApiParamType>) = json.checkParamTypes(*params)

@JvmName("checkParamTypesOfArray")
fun checkParamTypes(json: JSONObject, params: Array<Pair<String, ApiParamType>>) = json.checkParamTypes(*params)

@JvmName("checkParamTypesArray")
fun JSONObject.checkParamTypes(params: Array<Pair<String, ApiParamType>>) = checkParamTypes(*params)

@JvmName("requireAnyKeyOf")
fun requireAnyKey(json: JSONObject, vararg keys: String) = json.requireAnyKey(*keys)

@JvmName("getBooleanCompatOf")
fun getBooleanCompat(json: JSONObject, key: String) = json.getBooleanCompat(key)
