// Stand-in for the device container's Base64 utility: only the member that the package framework
// calls, handed on to java.util.Base64.
package com.prosyst.util.encode;

public final class Base64 {
    private Base64() {
    }

    /**
     * @param data the bytes to encode
     * @param lineLength ignored: the result is one line
     * @return the bytes in standard Base64
     */
    public static byte[] encode(byte[] data, int lineLength) {
        return java.util.Base64.getEncoder().encode(data);
    }
}
