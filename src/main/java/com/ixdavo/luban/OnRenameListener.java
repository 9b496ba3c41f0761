/*
 * Maps one file path string to another.
 */
package com.ixdavo.luban;

public interface OnRenameListener {
    String rename(String filePath);
}
