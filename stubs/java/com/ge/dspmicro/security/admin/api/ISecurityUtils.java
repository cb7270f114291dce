// Stand-in for the device container's API: only the members that the package framework calls.
package com.ge.dspmicro.security.admin.api;

/**
 * Signs data with the device's key.
 */
public interface ISecurityUtils {
    byte[] signData(byte[] data);
}
