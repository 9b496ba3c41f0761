package com.ixdavo.v700;

import java.io.BufferedReader;
import java.io.FileReader;

/** Ethernet link state. */
public class eDhcp {
    public static final String CARRIER = "/sys/class/net/eth0/carrier";

    /** 1 when eth0 has a link, 0 when not, previous when the state cannot be read. */
    public static int getLanCarrier(int previous) {
        try (BufferedReader r = new BufferedReader(new FileReader(CARRIER))) {
            return "1".equals(String.valueOf(r.readLine()).trim()) ? 1 : 0;
        } catch (Exception e) {
            return previous;
        }
    }
}
