/*
 * Holds one resource's value: type says which field is used, value for "string" entries or values
 * for "array" entries.
 */
package com.ixdavo.base.language;

import java.util.Arrays;

public class LangValue {
    public static String LANG_VALUE_TYPE_STRING = "string";
    public static String LANG_VALUE_TYPE_ARRAY = "array";
    public String type;
    public String value;
    public String[] values;

    @Override
    public String toString() {
        return "LangValue{" +
                "type='" + type + '\'' +
                ", value='" + value + '\'' +
                ", values=" + Arrays.toString(values) +
                '}';
    }
}
