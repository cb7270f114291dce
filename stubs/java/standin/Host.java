// Stand-in for the device container's part in running the package framework: it binds the
// stand-in services to a PackageService, activates it, hands it the tasks typed on standard input
// and, at end of input, stops it as the container does.
package standin;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.frameworkpkg.IPackageHandler;
import com.ge.dspmicro.device.packageframework.impl.PackageService;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.EdgePackage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.osgi.service.cm.ConfigurationException;

/**
 * Arguments: the package handlers, each name=folder. System properties: device.id (unset: not
 * enrolled), cloud.upload.url and predix.data.dir. Each input line: taskId taskType handlerName downloadUrl.
 */
public final class Host {

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        ClientIdentity clientIdentity = new ClientIdentity(System.getProperty("device.id"),
                System.getProperty("cloud.upload.url"));
        SecurityUtils securityUtils = new SecurityUtils();
        HttpClientFactory httpClientFactory = new HttpClientFactory();
        CloudGateway cloudGateway = new CloudGateway();
        List<PackageHandler> handlers = new ArrayList<>();
        for (String arg : args) {
            String[] nameAndFolder = arg.split("=", 2);
            handlers.add(new PackageHandler(nameAndFolder[0], Paths.get(nameAndFolder[1])));
        }

        PackageService service = join(clientIdentity, securityUtils, httpClientFactory, cloudGateway, handlers);
        service.activate(null);
        System.out.println("Host ready: type taskId taskType handlerName downloadUrl, one task a line");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] fields = Arrays.copyOf(line.trim().split("\\s+"), 4);
            EdgePackage edgePackage = EdgePackage.newBuilder().setId(orEmpty(fields[0]))
                    .setPackageHandler(orEmpty(fields[2])).setDownloadUrl(orEmpty(fields[3])).build();
            service.dispatchPackage(edgePackage, taskType(orEmpty(fields[1])));
        }

        service.deactivate(null);
        service.unsetCloudGateway(cloudGateway);
        service.unsetPredixHttpClientFactory(httpClientFactory);
        service.unsetSecurityUtils(securityUtils);
        service.unsetClientIdentity(clientIdentity);
        for (PackageHandler handler : handlers) {
            service.removePackageHandler(handler);
        }
        System.out.println("Host stopped");
    }

    /**
     * Binds the services and handlers to a new PackageService as the container does; a null service
     * is bound as null.
     */
    public static PackageService join(IClientIdentity clientIdentity, ISecurityUtils securityUtils,
            IPredixCloudHttpClientFactory httpClientFactory, ICloudGateway cloudGateway,
            List<? extends IPackageHandler> handlers) throws ConfigurationException {
        PackageService service = new PackageService();
        service.setClientIdentity(clientIdentity);
        service.setSecurityUtils(securityUtils);
        service.setPredixHttpClientFactory(httpClientFactory);
        service.setCloudGateway(cloudGateway);
        for (IPackageHandler handler : handlers) {
            service.addPackageHandler(handler);
        }
        return service;
    }

    private static String orEmpty(String field) {
        return field == null ? "" : field;
    }

    private static TaskType taskType(String name) {
        try {
            return TaskType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
