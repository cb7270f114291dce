// Stand-in for one of the device's installers: prints each package that it is handed.
package standin;

import com.ge.dspmicro.device.api.frameworkpkg.IPackageHandler;
import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.EdgePackage;

import java.nio.file.Path;

public class PackageHandler implements IPackageHandler {
    private final String name;
    private final Path installPath;

    public PackageHandler(String name, Path installPath) {
        this.name = name;
        this.installPath = installPath;
    }

    @Override
    public String getHandlerName() {
        return name;
    }

    @Override
    public Path getInstallPath() {
        return installPath;
    }

    @Override
    public void packageAvailable(Path packagePath, EdgePackage edgePackage, TaskType taskType) {
        // Only prints, and the downloaded file at packagePath is left as is.
        System.out.println("HANDLER " + name + " package=" + edgePackage.getId() + " path=" + packagePath);
    }
}
