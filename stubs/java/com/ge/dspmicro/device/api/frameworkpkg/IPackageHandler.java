// Stand-in for the device container's API: only the members that the package framework calls.
package com.ge.dspmicro.device.api.frameworkpkg;

import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.EdgePackage;

import java.nio.file.Path;

/**
 * Installs the packages of one kind once they are downloaded into its install folder.
 */
public interface IPackageHandler {
    String getHandlerName();

    Path getInstallPath();

    void packageAvailable(Path packagePath, EdgePackage edgePackage, TaskType taskType);
}
