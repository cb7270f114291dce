/*
 * Tests PackageService's download path. join passes the stub identity, security utils and HTTP
 * client factory, plus a gateway lambda, to Host.join. Each dispatched EdgePackage points at a JDK
 * HttpServer that serves files from the temporary "cloud" folder. The gateway lambda puts every
 * reported PackageStatus into statuses, and each handler only records the path it is handed in
 * handed. Tests read both queues to check the result, the file name and signature of the installed
 * package, and how partial downloads left in DOWNLOADS are resumed.
 */
package com.ge.dspmicro.device.packageframework.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;
import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.EdgePackage;
import com.ge.predixmachine.datamodel.packagecomm.PackageStatus;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ClientIdentity;
import standin.Cloud;
import standin.Host;
import standin.HttpClientFactory;
import standin.PackageHandler;
import standin.SecurityUtils;

/**
 * Dispatch and download, through a PackageService bound to the stand-ins as standin.Host binds
 * them, with standin.Cloud serving the packages.
 */
public class PackageServiceTest {
    /**
     * The service's download folder; predix.data.dir must be set before the class loads, as
     * Paths.get is given its value. Each task gets its own subfolder named by the task id.
     */
    private static final Path DOWNLOADS = Paths.get(System.getProperty("predix.data.dir"), "appdata", "packageframework");

    /**
     * A fresh folder for each test; it holds the served "cloud" folder and one install folder per
     * handler, named after the handler.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled by the gateway lambda. Tests that dispatch a download wait on it with a timeout; the
     * failure tests poll it at once.
     */
    private final BlockingQueue<PackageStatus> statuses = new LinkedBlockingQueue<>();
    /**
     * The package paths that the recording handlers were given, in hand-over order.
     */
    private final BlockingQueue<Path> handed = new LinkedBlockingQueue<>();
    private HttpServer cloud;
    private Path store;
    private PackageService service;

    /**
     * Port 0 lets the server pick a free port; edgePackage reads it back from cloud.getAddress().
     */
    @Before
    public void startCloud() throws Exception {
        store = tmp.newFolder("cloud").toPath();
        cloud = Cloud.start(0, store);
    }

    @After
    public void stop() {
        // Only the server is stopped; these tests never activate the service, so there is nothing
        // to deactivate.
        cloud.stop(0);
    }

    /**
     * Binds one recording handler per name, whose install folder is tmp/NAME; a null identity
     * part, factory or utils is bound as null, which the failure test relies on.
     */
    private PackageService join(IClientIdentity identity, IPredixCloudHttpClientFactory factory, ISecurityUtils utils,
            String... handlerNames) throws Exception {
        List<PackageHandler> handlers = new ArrayList<>();
        for (String name : handlerNames) {
            handlers.add(new PackageHandler(name, tmp.getRoot().toPath().resolve(name)) {
                @Override
                public void packageAvailable(Path packagePath, EdgePackage edgePackage, TaskType taskType) {
                    handed.add(packagePath);
                }
            });
        }
        // Host.join takes identity, security utils, factory, gateway and handlers in that order,
        // so utils and factory swap places here.
        return Host.join(identity, utils, factory, (status, taskType) -> statuses.add(status), handlers);
    }

    private PackageService joinAll(String... handlerNames) throws Exception {
        // The upload URL has no port because these tests never upload a log.
        return join(new ClientIdentity("device-1", "http://127.0.0.1"), new HttpClientFactory(), new SecurityUtils(),
                handlerNames);
    }

    private EdgePackage edgePackage(String id, String handler, String file) {
        return EdgePackage.newBuilder().setId(id).setPackageHandler(handler)
                .setDownloadUrl("http://127.0.0.1:" + cloud.getAddress().getPort() + "/" + file).build();
    }

    /**
     * The bytes are seeded by size, so the same size always gives the same content. The NAME.sig
     * beside the package holds a fixed line, which the tests later find as the first line of the
     * installed .sig.
     */
    private byte[] publish(String name, int size) throws Exception {
        byte[] content = new byte[size];
        new Random(size).nextBytes(content);
        Files.write(store.resolve(name), content);
        Files.write(store.resolve(name + ".sig"), "hash=0123abcd\n".getBytes("UTF-8"));
        return content;
    }

    /**
     * Downloads finish on another thread, so this waits up to 20 s for the status.
     */
    private PackageStatus nextStatus() throws InterruptedException {
        PackageStatus status = statuses.poll(20, TimeUnit.SECONDS);
        assertNotNull("no status reported", status);
        return status;
    }

    @Test
    public void downloadsSignsAndHandsOverThePackage() throws Exception {
        // 1024 * 1024 + 123457 gives 1,172,033 bytes, just over 1 MiB.
        byte[] content = publish("pkg.zip", 1024 * 1024 + 123457);
        service = joinAll("apps");
        String id = UUID.randomUUID().toString();

        service.dispatchPackage(edgePackage(id, "apps", "pkg.zip"), TaskType.APPLICATION);

        PackageStatus status = nextStatus();
        assertEquals(status.getStatusMessage(), TaskStatus.DOWNLOADED, status.getStatus());
        assertEquals(id, status.getTaskId());
        // Installed packages are named TASKID.TASKTYPE.FILENAME inside the handler's folder, for
        // example "<id>.APPLICATION.pkg.zip" under tmp/apps.
        Path installed = tmp.getRoot().toPath().resolve("apps").resolve(id + ".APPLICATION.pkg.zip");
        // handed is read without waiting, so the handler must already have been called when the
        // DOWNLOADED status arrives.
        assertEquals(installed, handed.poll());
        assertArrayEquals(content, Files.readAllBytes(installed));
        List<String> sig = Files.readAllLines(Paths.get(installed + ".sig"));
        assertEquals("hash=0123abcd", sig.get(0));
        // The last line of the installed .sig is a digest line with a Base64 value of at least 300
        // characters, made by the security utils' signData.
        assertTrue(sig.get(sig.size() - 1), sig.get(sig.size() - 1).matches("digest=[A-Za-z0-9+/]{300,}=*"));
        // After a successful hand-over the task's download subfolder must be gone.
        assertFalse(Files.exists(DOWNLOADS.resolve(id)));
    }

    /**
     * Seven tasks, each failing one check: an UNKNOWN or null task type, a device that is not
     * enrolled, no HTTP client factory, no security utils, an empty handler name, and an unknown
     * handler for a CONTAINER task. CONTAINER tasks get no fallback handler.
     */
    @Test
    public void eachFailedCheckReportsFailure() throws Exception {
        PackageService full = joinAll("apps");
        PackageService notEnrolled = join(new ClientIdentity(null, null), new HttpClientFactory(), new SecurityUtils(),
                "apps");
        PackageService noHttpClient = join(new ClientIdentity("device-1", null), null, new SecurityUtils(), "apps");
        PackageService noSecurityUtils = join(new ClientIdentity("device-1", null), new HttpClientFactory(), null,
                "apps");

        full.dispatchPackage(edgePackage("t1", "apps", "pkg.zip"), TaskType.UNKNOWN);
        full.dispatchPackage(edgePackage("t2", "apps", "pkg.zip"), null);
        notEnrolled.dispatchPackage(edgePackage("t3", "apps", "pkg.zip"), TaskType.APPLICATION);
        noHttpClient.dispatchPackage(edgePackage("t4", "apps", "pkg.zip"), TaskType.APPLICATION);
        noSecurityUtils.dispatchPackage(edgePackage("t5", "apps", "pkg.zip"), TaskType.APPLICATION);
        full.dispatchPackage(edgePackage("t6", "", "pkg.zip"), TaskType.APPLICATION);
        full.dispatchPackage(edgePackage("t7", "nosuch", "pkg.zip"), TaskType.CONTAINER);

        // Polling without a wait means each failure is reported before dispatchPackage returns,
        // and in dispatch order t1 to t7.
        for (int i = 1; i <= 7; i++) {
            PackageStatus status = statuses.poll();
            assertNotNull("no status for t" + i, status);
            assertEquals("t" + i, status.getTaskId());
            assertEquals(TaskStatus.FAILURE, status.getStatus());
        }
        assertNull(handed.poll(1, TimeUnit.SECONDS));
    }

    /**
     * Handler names are matched ignoring case ("aPPs" finds "Apps"). A CONFIGURATION task whose
     * handler is unknown goes to the handler named ___MANAGEMENT_BUS___.
     */
    @Test
    public void handlerLookupIgnoresCaseAndConfigurationFallsBackToManagementBus() throws Exception {
        publish("conf.zip", 10);
        service = joinAll("Apps", "___MANAGEMENT_BUS___");

        service.dispatchPackage(edgePackage("a-1", "aPPs", "conf.zip"), TaskType.APPLICATION);
        assertEquals(TaskStatus.DOWNLOADED, nextStatus().getStatus());
        assertEquals(tmp.getRoot().toPath().resolve("Apps").resolve("a-1.APPLICATION.conf.zip"), handed.poll());

        service.dispatchPackage(edgePackage("c-1", "nosuch", "conf.zip"), TaskType.CONFIGURATION);
        assertEquals(TaskStatus.DOWNLOADED, nextStatus().getStatus());
        assertEquals(tmp.getRoot().toPath().resolve("___MANAGEMENT_BUS___").resolve("c-1.CONFIGURATION.conf.zip"),
                handed.poll());
    }

    /**
     * Each step removes one more binding, and the expected messages show the order of the checks.
     * With the handler gone, "No package handler" is reported; once the factory is gone as well,
     * "No HTTP client" is reported instead; with the identity also gone, "not enrolled" wins. So
     * enrollment is checked first, then the HTTP client, then the handler lookup.
     */
    @Test
    public void unboundServicesAndHandlersNoLongerServe() throws Exception {
        ClientIdentity identity = new ClientIdentity("device-1", null);
        HttpClientFactory factory = new HttpClientFactory();
        service = join(identity, factory, new SecurityUtils());
        PackageHandler handler = new PackageHandler("Apps", tmp.getRoot().toPath());
        service.addPackageHandler(handler);

        service.removePackageHandler(handler);
        service.dispatchPackage(edgePackage("u-1", "apps", "pkg.zip"), TaskType.APPLICATION);
        assertTrue(statuses.poll().getStatusMessage().contains("No package handler"));
        service.unsetPredixHttpClientFactory(factory);
        service.dispatchPackage(edgePackage("u-2", "apps", "pkg.zip"), TaskType.APPLICATION);
        assertTrue(statuses.poll().getStatusMessage().contains("No HTTP client"));
        service.unsetClientIdentity(identity);
        service.dispatchPackage(edgePackage("u-3", "apps", "pkg.zip"), TaskType.APPLICATION);
        assertTrue(statuses.poll().getStatusMessage().contains("not enrolled"));
    }

    /**
     * A new factory is bound before the old one is unbound. Unbinding the old reference must not
     * drop the newer one, so the dispatch still downloads.
     */
    @Test
    public void replacementFactoryBoundBeforeTheOldIsUnboundKeepsServing() throws Exception {
        publish("pkg.zip", 10);
        HttpClientFactory old = new HttpClientFactory();
        service = join(new ClientIdentity("device-1", null), old, new SecurityUtils(), "apps");

        service.setPredixHttpClientFactory(new HttpClientFactory());
        service.unsetPredixHttpClientFactory(old);
        service.dispatchPackage(edgePackage("r-1", "apps", "pkg.zip"), TaskType.APPLICATION);

        PackageStatus status = nextStatus();
        assertEquals(status.getStatusMessage(), TaskStatus.DOWNLOADED, status.getStatus());
    }

    @Test
    public void missingPackageOrSignatureReportsFailure() throws Exception {
        Files.write(store.resolve("nosig.zip"), new byte[] { 1, 2, 3 });
        service = joinAll("apps");

        // absent.zip is not in store, so the server answers 404, and that code must appear in the
        // detailed message.
        service.dispatchPackage(edgePackage("m-1", "apps", "absent.zip"), TaskType.APPLICATION);
        PackageStatus status = nextStatus();
        assertEquals(TaskStatus.FAILURE, status.getStatus());
        assertTrue(status.getStatusDetailedMessage(), status.getStatusDetailedMessage().contains("404"));

        // nosig.zip exists but nosig.zip.sig does not, so the signature fetch fails; the status
        // message names the signature and no handler is called.
        service.dispatchPackage(edgePackage("m-2", "apps", "nosig.zip"), TaskType.APPLICATION);
        status = nextStatus();
        assertEquals(TaskStatus.FAILURE, status.getStatus());
        assertTrue(status.getStatusMessage(), status.getStatusMessage().contains("signature"));
        assertNull(handed.poll());
    }

    @Test
    public void partialDownloadIsResumedFromItsByteCount() throws Exception {
        // 1024 * 1024 + 5000 gives 1,053,576 bytes.
        byte[] content = publish("big.zip", 1024 * 1024 + 5000);
        String id = UUID.randomUUID().toString();
        int done = 700000;
        // The partial part holds zeros, so the result shows which bytes were fetched again.
        Files.createDirectories(DOWNLOADS.resolve(id));
        // A partial download is stored as TASKID.TYPE.FILENAME.BYTECOUNT in the task's subfolder.
        // Here it holds 700,000 zero bytes, so only bytes 700,000 and later should be fetched.
        Files.write(DOWNLOADS.resolve(id).resolve(id + ".APPLICATION.big.zip." + done), new byte[done]);
        service = joinAll("apps");

        service.dispatchPackage(edgePackage(id, "apps", "big.zip"), TaskType.APPLICATION);

        assertEquals(TaskStatus.DOWNLOADED, nextStatus().getStatus());
        byte[] expected = content.clone();
        // The expected file is the served content with its first 700,000 bytes zeroed, as those
        // bytes come from the partial file.
        Arrays.fill(expected, 0, done, (byte) 0);
        assertArrayEquals(expected, Files.readAllBytes(handed.poll()));

        // a partial signature is resumed by the signature download alone
        id = UUID.randomUUID().toString();
        Files.createDirectories(DOWNLOADS.resolve(id));
        // "hash=" is 5 bytes, matching the .sig.5 suffix. The package itself starts from scratch,
        // and the signature continues from byte 5; since the served .sig also begins "hash=", the
        // joined first line is "hash=0123abcd".
        Files.write(DOWNLOADS.resolve(id).resolve(id + ".APPLICATION.big.zip.sig.5"), "hash=".getBytes("UTF-8"));

        service.dispatchPackage(edgePackage(id, "apps", "big.zip"), TaskType.APPLICATION);

        assertEquals(TaskStatus.DOWNLOADED, nextStatus().getStatus());
        Path installed = handed.poll();
        assertArrayEquals(content, Files.readAllBytes(installed));
        assertEquals("hash=0123abcd", Files.readAllLines(Paths.get(installed + ".sig")).get(0));
    }
}
