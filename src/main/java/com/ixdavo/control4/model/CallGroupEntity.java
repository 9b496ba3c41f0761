/*
 * Mutable holder for a single call group string; null until set.
 */
package com.ixdavo.control4.model;

public class CallGroupEntity {

    private String callGroup;

    public String getCallGroup() {
        return callGroup;
    }

    public void setCallGroup(String callGroup) {
        this.callGroup = callGroup;
    }
}
