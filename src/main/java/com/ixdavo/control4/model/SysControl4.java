/*
 * Holds two int descriptor fields starting at 0; finalization runs a shell command that stops
 * sddpd, discarding its output.
 */
package com.ixdavo.control4.model;

import com.ixdavo.v700.utils;

public class SysControl4 {
    int m_socket_fd = 0;
    int m_listen_fd = 0;

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        utils.doCMD("killall sddpd > /dev/null 2>&1");
    }
}
