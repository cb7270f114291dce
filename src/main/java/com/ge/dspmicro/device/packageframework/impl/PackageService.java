/*
 * Receives edge packages for application, configuration and container tasks, checks that the
 * device is enrolled and the needed services are bound, picks a handler by name and queues the
 * download on one background worker. The bound client identity, HTTP client and cloud gateway are
 * kept in fields and also forwarded to a SoftwareStatusWatcher, which is created and started in
 * activate, so a rebind after activation reaches it too. Handlers live in a concurrent map keyed
 * by lower-cased name. Each rejected dispatch is reported through the static submitPackageStatus
 * helpers, which do nothing while no cloud gateway is bound.
 */
package com.ge.dspmicro.device.packageframework.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.frameworkpkg.IPackageDispatcher;
import com.ge.dspmicro.device.api.frameworkpkg.IPackageHandler;
import com.ge.dspmicro.device.packageframework.PackageFrameworkResources;
import com.ge.dspmicro.device.packageframework.api.PackageDownloadException;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;
import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.EdgePackage;
import com.ge.predixmachine.datamodel.packagecomm.PackageStatus;
import com.google.protobuf.util.Timestamps;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts as soon as its references are satisfied, ignores any configuration, and is published only
 * as IPackageDispatcher.
 */
@Component(immediate = true, name = PackageService.SERVICE_PID, configurationPolicy = ConfigurationPolicy.ignore, provide = IPackageDispatcher.class)
public class PackageService implements IPackageDispatcher {
    private static Logger _logger = LoggerFactory.getLogger(PackageService.class);
    private static PackageFrameworkResources _resources = PackageFrameworkResources.getInstance();

    protected static final String SERVICE_PID = "com.ge.dspmicro.device.packageframework";
    /**
     * Only these three task types pass the first check in dispatchPackage; any other type, or
     * null, is reported as a failure.
     */
    protected static final EnumSet<TaskType> TASK_TYPE_SET = EnumSet.of(TaskType.APPLICATION, TaskType.CONFIGURATION,
            TaskType.CONTAINER);

    /**
     * With a single worker, downloads run one at a time in the order they were submitted.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Fallback handler for configuration tasks; it is looked up lower-cased, so a handler must
     * register under a name that lower-cases to the same key.
     */
    private static final String MANAGEMENT_BUS_HANDLER_KEY = "___MANAGEMENT_BUS___";

    private SoftwareStatusWatcher watcher;

    private IClientIdentity clientIdentity;
    private ISecurityUtils securityUtils;
    private IPredixCloudHttpClientFactory predixHttpClientFactory;
    private IHttpClient httpClient;
    private ICloudGateway cloudGateway;

    /**
     * Keys are lower-cased handler names, so lookups ignore case: "MyHandler" and "myhandler"
     * share one entry.
     */
    private Map<String, IPackageHandler> packageHandlerMap = new ConcurrentHashMap<String, IPackageHandler>();

    @Activate
    public void activate(ComponentContext ctx) throws IOException {
        _logger.info("Starting package framework service.");

        try {
            watcher = new SoftwareStatusWatcher();
            watcher.setClientIdentity(clientIdentity);
            watcher.setHttpClient(httpClient);
            watcher.setCloudGateway(cloudGateway);
            watcher.start();
        } catch (IOException e) {
            // The exception is rethrown after logging, so activation fails rather than running
            // without a watcher.
            _logger.error(_resources.getString("PackageService.watcher.create.error"), e);
            throw e;
        }
    }

    @Deactivate
    public void deactivate(ComponentContext ctx) {
        // Clearing the field stops the reference setters from forwarding to a watcher that has
        // been shut down.
        if (watcher != null) {
            watcher.shutdown();
            watcher = null;
        }

        // shutdownNow interrupts a running download and drops any that are still queued.
        executorService.shutdownNow();
    }

    @Reference
    public void setClientIdentity(IClientIdentity clientIdentity) {
        // A null identity is logged but still stored, so dispatchPackage later rejects packages at
        // its enrollment check.
        if (clientIdentity == null) {
            _logger.error(_resources.getString("PackageService.null.cloud.identity"));
        }
        this.clientIdentity = clientIdentity;

        // The watcher is non-null only between activate and deactivate; before that, activate
        // copies this field itself.
        if (watcher != null) {
            watcher.setClientIdentity(this.clientIdentity);
        }
    }

    /**
     * The argument is ignored; the field is cleared unconditionally.
     */
    public void unsetClientIdentity(IClientIdentity clientIdentity) {
        this.clientIdentity = null;

        if (watcher != null) {
            watcher.setClientIdentity(null);
        }
    }

    @Reference
    public void setSecurityUtils(ISecurityUtils securityUtils) {
        if (securityUtils == null) {
            _logger.error(_resources.getString("PackageService.null.security.utils"));
        }
        this.securityUtils = securityUtils;
    }

    public void unsetSecurityUtils(ISecurityUtils securityUtils) {
        this.securityUtils = null;

    }

    /**
     * Optional reference: without a factory the component still runs, but dispatchPackage fails
     * each package with the HTTP-client-unavailable message.
     */
    @Reference(type = '?')
    public void setPredixHttpClientFactory(IPredixCloudHttpClientFactory predixHttpClientFactory)
            throws ConfigurationException {
        if (predixHttpClientFactory == null) {
            _logger.error(_resources.getString("PackageService.null.http.client"));
            // Returning early leaves any previous factory and client in place.
            return;
        }
        // a factory bound before this one gets its client back, as its unbind would give it
        unsetPredixHttpClientFactory(this.predixHttpClientFactory);
        this.predixHttpClientFactory = predixHttpClientFactory;
        // One client is created per bind and shared by the watcher and every download queued
        // afterwards.
        this.httpClient = this.predixHttpClientFactory.createPredixCloudHttpClient();

        if (watcher != null) {
            watcher.setHttpClient(httpClient);
        }
    }

    /**
     * The client goes back to the factory that created it, and only if one was created and that
     * factory is the one unbound. The watcher is then given null.
     */
    public void unsetPredixHttpClientFactory(IPredixCloudHttpClientFactory predixHttpClientFactory) {
        // Example: with factory A bound, binding B first runs this method with A and deletes A's
        // client; a later unbind of A then compares A with B and leaves B's client alone.
        if (this.httpClient != null && this.predixHttpClientFactory == predixHttpClientFactory) {
            if (this.predixHttpClientFactory != null) {
                this.predixHttpClientFactory.deleteHttpClient(this.httpClient);
            }
            this.httpClient = null;

            if (watcher != null) {
                watcher.setHttpClient(null);
            }
        }
    }

    @Reference
    public void setCloudGateway(ICloudGateway cloudGateway) {
        // Unlike the other setters, null is not logged here; status reports are simply skipped
        // while the gateway is null.
        this.cloudGateway = cloudGateway;

        if (watcher != null) {
            watcher.setCloudGateway(cloudGateway);
        }
    }

    public void unsetCloudGateway(ICloudGateway cloudGateway) {
        this.cloudGateway = null;

        if (watcher != null) {
            watcher.setCloudGateway(null);
        }
    }

    /**
     * Any number of handlers may be bound, including none.
     */
    @Reference(type = '*')
    public void addPackageHandler(IPackageHandler packageHandler) {
        // A duplicate name is logged as an error but not refused, so the handler bound last wins.
        if (packageHandlerMap.containsKey(packageHandler.getHandlerName().toLowerCase())) {
            IPackageHandler replacedHandler = packageHandlerMap.get(packageHandler.getHandlerName().toLowerCase());

            _logger.error(_resources.getString("PackageService.replacing.handler",
                    replacedHandler.getHandlerName(), replacedHandler.getInstallPath().toString(),
                    packageHandler.getInstallPath().toString()));
        }

        packageHandlerMap.put(packageHandler.getHandlerName().toLowerCase(), packageHandler);

        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("PackageService.added.package.handler",
                    packageHandler.getHandlerName(), packageHandler.getInstallPath().toString()));
        }

    }

    /**
     * Removal is by lower-cased name, matching the key used in addPackageHandler, and only while
     * this handler is the one registered under it.
     */
    public void removePackageHandler(IPackageHandler packageHandler) {
        // The two-argument remove deletes the entry only if it still maps to this instance; for
        // example, if X was replaced by Y under "foo", unbinding X leaves Y registered.
        if (packageHandlerMap.remove(packageHandler.getHandlerName().toLowerCase(), packageHandler)) {

            if (_logger.isDebugEnabled()) {
                _logger.debug(
                        _resources.getString("PackageService.removed.package.handler",
                                packageHandler.getHandlerName(), packageHandler.getInstallPath().toString()));
            }
        }
    }

    @Override
    public void dispatchPackage(EdgePackage edgePackage, TaskType taskType) {

        String errMsg;

        if ((taskType == null) || !TASK_TYPE_SET.contains(taskType)) {
            // A null task type appears in the message as the text null.
            errMsg = _resources.getString("PackageService.tasktype.not.supported", taskType);

            _logger.error(errMsg);

            submitPackageStatus(cloudGateway, edgePackage.getId(), TaskStatus.FAILURE, errMsg, new StringBuffer(),
                    taskType);

            return;
        }

        if ((clientIdentity == null) || !clientIdentity.isEnrolled()) {
            errMsg = _resources.getString("PackageService.device.not.enrolled",
                    edgePackage.getId());

            _logger.error(errMsg);

            submitPackageStatus(cloudGateway, edgePackage.getId(), TaskStatus.FAILURE, errMsg, new StringBuffer(),
                    taskType);

            return;
        }

        if (httpClient == null) {
            errMsg = _resources.getString("PackageService.httpclient.unavailable",
                    edgePackage.getId());

            _logger.error(errMsg);

            submitPackageStatus(cloudGateway, edgePackage.getId(), TaskStatus.FAILURE, errMsg, new StringBuffer(),
                    taskType);

            return;
        }

        if (securityUtils == null) {
            errMsg = _resources.getString("PackageService.security.utils.unavailable",
                    edgePackage.getId());

            _logger.error(errMsg);

            submitPackageStatus(cloudGateway, edgePackage.getId(), TaskStatus.FAILURE, errMsg, new StringBuffer(),
                    taskType);

            return;
        }

        // Find PackageHandler
        String packageHandlerName = edgePackage.getPackageHandler();
        // An empty handler name is rejected before any lookup is tried.
        if (packageHandlerName.isEmpty()) {
            errMsg = _resources.getString("PackageService.no.handlername.included.in.task");

            _logger.error(errMsg);

            submitPackageStatus(cloudGateway, edgePackage.getId(), TaskStatus.FAILURE, errMsg, new StringBuffer(),
                    taskType);

            return;
        }

        IPackageHandler packageHandler = packageHandlerMap.get(packageHandlerName.toLowerCase());

        // If no configuration handler found then use the management bus configuration
        // handler
        if ((packageHandler == null) && (taskType == TaskType.CONFIGURATION)) {
            if (_logger.isDebugEnabled()) {
              _logger.debug(_resources.getString("PackageService.setting.managementbus.handler", MANAGEMENT_BUS_HANDLER_KEY));
            }

            packageHandler = packageHandlerMap.get(MANAGEMENT_BUS_HANDLER_KEY.toLowerCase());
        }

        if (packageHandler == null) {
            errMsg = _resources.getString("PackageService.no.handler.available",
                    packageHandlerName);

            _logger.error(errMsg);

            submitPackageStatus(cloudGateway, edgePackage.getId(), TaskStatus.FAILURE, errMsg, new StringBuffer(),
                    taskType);

            return;

        }

        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("PackageService.set.package.handler",
                    packageHandler.getHandlerName()));
        }

        // Create the package download thread
        PackageDownloadThread packageDownloadThread;
        try {
            // The constructor can reject the package; its localized message becomes both the
            // status message and the detailed message.
            packageDownloadThread = new PackageDownloadThread(edgePackage, packageHandler, taskType);
        } catch (PackageDownloadException e) {
            submitPackageStatus(cloudGateway, edgePackage.getId(), TaskStatus.FAILURE, e.getLocalizedMessage(),
                    new StringBuffer().append(e.getLocalizedMessage()), taskType);
            return;
        }

        // The dependencies are read at dispatch time, so rebinding a service later does not change
        // a thread that is already queued.
        packageDownloadThread.setHttpClient(httpClient);
        packageDownloadThread.setSecurityUtils(securityUtils);
        packageDownloadThread.setCloudGateway(cloudGateway);

        // Submit the package download thread
        // Runs the submit with this bundle's own permissions. Under a security manager, the single
        // worker thread is created on the first execute, and that would otherwise be checked
        // against every caller on the stack.
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            @Override
            public Object run() {
                executorService.execute(packageDownloadThread);
                return null;
            }
        });
    }

    /**
     * Reports a status without start or end times; the detailed buffer must be non-null, because
     * it is converted with toString.
     */
    public static void submitPackageStatus(ICloudGateway cloudGateway, String packageId, TaskStatus taskStatus,
            String statusMessage, StringBuffer statusDetailedMessage, TaskType taskType) {
        if (cloudGateway == null) {
            return;
        }

        PackageStatus.Builder packageStatusBuilder = createPackageStatus(packageId, taskStatus, statusMessage,
                statusDetailedMessage);

        // Submit status
        cloudGateway.submitStatus(packageStatusBuilder.build(), taskType);
    }

    /**
     * Same as the overload above, but also sets start and end times from epoch milliseconds.
     */
    public static void submitPackageStatus(ICloudGateway cloudGateway, String packageId, TaskStatus taskStatus,
            String statusMessage, StringBuffer statusDetailedMessage, TaskType taskType, long startTime, long endTime) {
        if (cloudGateway == null) {
            return;
        }

        PackageStatus.Builder packageStatusBuilder = createPackageStatus(packageId, taskStatus, statusMessage,
                statusDetailedMessage);
        // Timestamps.fromMillis splits the milliseconds into seconds and nanos; for example, 1500
        // gives 1 second and 500000000 nanos.
        packageStatusBuilder.setStartTime(Timestamps.fromMillis(startTime));
        packageStatusBuilder.setEndTime(Timestamps.fromMillis(endTime));

        // Submit status
        cloudGateway.submitStatus(packageStatusBuilder.build(), taskType);

    }

    /**
     * The package id is stored as the task id, and the detailed buffer is copied as a string when
     * the builder is created, so later appends are not included.
     */
    private static PackageStatus.Builder createPackageStatus(String packageId, TaskStatus taskStatus,
            String statusMessage, StringBuffer statusDetailedMessage) {
        // Create PackageStatus
        return PackageStatus.newBuilder().setTaskId(packageId)
                .setStatus(taskStatus).setStatusMessage(statusMessage)
                .setStatusDetailedMessage(statusDetailedMessage.toString());
    }

    /**
     * Builds one line of the form "<current date> | <className> | <detailedMsg>" ending in a
     * newline, ready to be appended to a detailed-message buffer; statusDetailsMsg("Foo", "done")
     * gives the current date followed by " | Foo | done\n", and Date.toString uses the default
     * time zone.
     */
    public static String statusDetailsMsg(String className, String detailedMsg) {
        return new Date().toString() + " | " + className + " | " + detailedMsg + "\n";

    }

}
