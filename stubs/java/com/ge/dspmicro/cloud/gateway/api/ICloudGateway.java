// Stand-in for the device container's API: only the members that the package framework calls.
package com.ge.dspmicro.cloud.gateway.api;

import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.PackageStatus;

/**
 * Reports the status of a task to the cloud.
 */
public interface ICloudGateway {
    void submitStatus(PackageStatus status, TaskType taskType);
}
