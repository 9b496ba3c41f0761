/*
 * One-method test on a path string, returning true or false.
 */
package com.ixdavo.luban;

public interface CompressionPredicate {

    boolean apply(String path);
}
