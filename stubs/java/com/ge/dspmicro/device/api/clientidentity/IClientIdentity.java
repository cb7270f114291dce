// Stand-in for the device container's API: only the members that the package framework calls.
package com.ge.dspmicro.device.api.clientidentity;

import java.net.URL;

/**
 * The device's identity in the cloud.
 */
public interface IClientIdentity {
    boolean isEnrolled();

    String getDeviceId();

    URL getCloudUploadURL();
}
