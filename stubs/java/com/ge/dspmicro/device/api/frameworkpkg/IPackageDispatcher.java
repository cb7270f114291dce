// Stand-in for the device container's API: only the members that the package framework calls.
package com.ge.dspmicro.device.api.frameworkpkg;

import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.EdgePackage;

/**
 * Takes the deployment tasks that come from the cloud.
 */
public interface IPackageDispatcher {
    void dispatchPackage(EdgePackage edgePackage, TaskType taskType);
}
