/*
 * Reads a language file that has no sections into a map from key to LangValue. Plain key=value
 * lines become string values, and key[index]=value lines are gathered into string arrays. Array
 * entries build up in an ordered temporary map and are copied into the result as array values. A
 * missing file yields an empty map, and read errors propagate as IOException.
 */
package com.ixdavo.base.language;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 多语言析解
 */
public class LangIniParser {
    /**
     * Lines are trimmed, and lines that are blank or start with ; or # are skipped. Lines without
     * = are ignored. No charset is passed, so decoding uses the platform default.
     */
    public static HashMap<String, LangValue> parseNoSection(String filePath) throws IOException {
        File file = new File(filePath);
        HashMap<String, LangValue> data = new HashMap<>();
        LinkedHashMap<String, List<String>> arrayTemp = new LinkedHashMap<>();
        if (file.exists()) {
            InputStream inputStream = new FileInputStream(filePath);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {

                String line;

                // The key must be word characters only. For example, "days[2] = Tue" gives key
                // days, index 2 and value Tue, while "my-key[0]=x" does not match and is stored as
                // a plain string under my-key[0].
                Pattern pattern = Pattern.compile("(\\w+)\\[(\\d+)]\\s*=\\s*(.*)");

                while ((line = reader.readLine()) != null) {
                    line = line.trim();

                    if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
                        // skip empty lines and comments
                        continue;
                    }

                    if (line.contains("=")) {
                        Matcher matcher = pattern.matcher(line);

                        String key;
                        String value;

                        // parse the value of array
                        if (matcher.matches()) {
                            key = matcher.group(1).trim();
                            // An index too large for int throws NumberFormatException out of the
                            // method.
                            int index = Integer.parseInt(matcher.group(2));
                            value = matcher.group(3).trim();

                            List<String> list = arrayTemp.get(key);

                            if (list == null) {
                                list = new ArrayList<>();
                                arrayTemp.put(key, list);
                            }

                            // Pads with empty strings up to the index, so days[2] on an empty list
                            // gives ["", "", "Tue"]. A repeated index keeps the last value.
                            while (list.size() <= index) {
                                list.add("");
                            }

                            list.set(index, value);
                        } else {
                            // parse the single value
                            String[] parts = line.split("=", 2);
                            key = parts[0].trim();
                            value = parts[1].trim();

                            LangValue langValue = new LangValue();
                            langValue.value = value;
                            langValue.type = LangValue.LANG_VALUE_TYPE_STRING;
                            data.put(key, langValue);
                        }
                    }
                    // Runs after every line that is not blank or a comment and re-puts every array
                    // gathered so far into data. An array key therefore wins over a plain value
                    // with the same name, whichever comes first.
                    for (Map.Entry<String, List<String>> entry : arrayTemp.entrySet()) {
                        String key = entry.getKey();
                        List<String> list = entry.getValue();
                        LangValue langValue = new LangValue();
                        langValue.type = "array";
                        langValue.values = list.toArray(new String[0]);
                        data.put(key, langValue);
                    }
                }
            }

        }
        return data;
    }
}
