/*
 * Puts the command string under /params/cmd in a params document and sends its text through a dmsg
 * request to /upgrade/root/cmd.
 */
package com.ixdavo.utils;

import com.ixdavo.v700.dmsg;
import com.ixdavo.v700.dxml;

public class Utils {
    private static final String TAG = "Utils";

    public static void execCmd(String cmd) {
        dmsg req = new dmsg();
        dxml params = new dxml();
        params.setText("/params/cmd", cmd);
        req.to("/upgrade/root/cmd", params.toString());
    }
}
