package com.ixdavo.base.base;

import com.ixdavo.v700.dxml;

/** The base module's name for {@link dxml}: the same document, for its callers in base, cloud and talkhelper. */
public class Dxml extends dxml {
    public Dxml() {
        super();
    }

    public Dxml(String xml) {
        super(xml);
    }
}
