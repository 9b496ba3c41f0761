/*
 * Describes one language entry: slot index, id, file name, display name and locale tag. The
 * defaults (index -1, empty id, isDefaultLang true) mean the packaged resources.
 */
package com.ixdavo.base.language;

public class LangObj {
    public int index = -1;
    public String id = "";
    public boolean isDefaultLang = true;
    public String lang;
    public String name;
    public String fileName;

    @Override
    public String toString() {
        return "LangObj{" +
                "index=" + index +
                ", id='" + id + '\'' +
                ", isDefaultLang=" + isDefaultLang +
                ", lang='" + lang + '\'' +
                ", name='" + name + '\'' +
                ", fileName='" + fileName + '\'' +
                '}';
    }
}
