/*
 * Tests the status watcher that PackageService.activate starts on DATA/appdata/packageframework.
 * The service is activated once for the whole class with no package handlers, and the tests drop
 * files into the watched folder. A status .json, with a .properties of times beside it, becomes a
 * status report. A .sig with a matching log under logs/installations makes its log be uploaded
 * gzipped to the server. Badly named files are deleted silently, and bad status files give a
 * FAILURE report. The service, the server and the statuses queue are shared by all tests, so the
 * queue is cleared before each one.
 */
package com.ge.dspmicro.device.packageframework.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ge.predixmachine.datamodel.gateway.TaskStatus;
import com.ge.predixmachine.datamodel.packagecomm.PackageStatus;
import com.google.protobuf.util.Timestamps;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ClientIdentity;
import standin.Cloud;
import standin.Host;
import standin.HttpClientFactory;
import standin.SecurityUtils;

/**
 * The status watcher, started by PackageService.activate with the stand-ins bound as standin.Host
 * binds them, and standin.Cloud taking the log uploads.
 */
public class SoftwareStatusWatcherTest {
    /**
     * Must match the predix.data.dir the service reads; WATCHED is the folder the watcher scans.
     */
    private static final Path DATA = Paths.get(System.getProperty("predix.data.dir"));
    private static final Path WATCHED = DATA.resolve("appdata").resolve("packageframework");

    /**
     * A single folder for the whole class; the server stores uploads under its uploads subfolder.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final BlockingQueue<PackageStatus> statuses = new LinkedBlockingQueue<>();
    private static HttpServer cloud;
    private static PackageService service;

    /**
     * The upload URL carries the server's port, so log uploads reach its PUT handler.
     * activate(null) starts the watcher, and the installation log folder is created so the
     * signature tests can write logs into it.
     */
    @BeforeClass
    public static void activate() throws Exception {
        cloud = Cloud.start(0, tmp.getRoot().toPath());
        service = Host.join(new ClientIdentity("device-1", "http://127.0.0.1:" + cloud.getAddress().getPort()), new SecurityUtils(),
                new HttpClientFactory(), (status, taskType) -> statuses.add(status), Collections.emptyList());
        service.activate(null);
        Files.createDirectories(DATA.resolve("logs").resolve("installations"));
        // lets the watcher finish its start-up scan before the tests write files
        Thread.sleep(1000);
    }

    @AfterClass
    public static void deactivate() {
        // Stops the watcher before the server that takes its uploads.
        service.deactivate(null);
        cloud.stop(0);
    }

    @Before
    public void clear() {
        // Drops reports left by an earlier test, so that the polls for no report start from an
        // empty queue.
        statuses.clear();
    }

    private static Path write(Path file, String text) throws Exception {
        return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Waits up to 200 × 100 ms = 20 s for each file, as the watcher deletes files on its own
     * thread.
     */
    private static void awaitGone(Path... files) throws InterruptedException {
        for (Path file : files) {
            for (int i = 0; i < 200 && Files.exists(file); i++) {
                Thread.sleep(100);
            }
            assertFalse(file + " is still there", Files.exists(file));
        }
    }

    /**
     * Status reports come from the watcher's thread, so this waits up to 20 s.
     */
    private static PackageStatus nextStatus() throws InterruptedException {
        PackageStatus status = statuses.poll(20, TimeUnit.SECONDS);
        assertNotNull("no status reported", status);
        return status;
    }

    @Test
    public void statusFileBecomesStatusReportWithItsTimes() throws Exception {
        String id = UUID.randomUUID().toString();
        // The .properties is written first, so it already exists when the .json appears and its
        // times can be used. The times are in epoch seconds and are reported in milliseconds:
        // 1765900000 becomes 1765900000000.
        Path props = write(WATCHED.resolve(id + ".APPLICATION.pkg.properties"),
                "startTimestamp=1765900000\nendTimestamp=1765900060\n");
        Path json = write(WATCHED.resolve(id + ".APPLICATION.pkg.json"), "{\"status\":\"success\",\"message\":\"installed\"}");

        PackageStatus status = nextStatus();
        assertEquals(id, status.getTaskId());
        assertEquals(TaskStatus.SUCCESS, status.getStatus());
        assertEquals("installed", status.getStatusMessage());
        assertEquals(1765900000000L, Timestamps.toMillis(status.getStartTime()));
        assertEquals(1765900060000L, Timestamps.toMillis(status.getEndTime()));
        // Both the .json and its .properties are deleted after the report.
        awaitGone(json, props);

        // the .json's own times win, and its status is read whatever its case
        write(WATCHED.resolve(id + ".CONTAINER.c.properties"), "startTimestamp=1\nendTimestamp=2\n");
        // The .json's startTime and endTime override the .properties values 1 and 2, and "FAILURE"
        // in upper case is still read as a failure.
        write(WATCHED.resolve(id + ".CONTAINER.c.json"),
                "{\"status\":\"FAILURE\",\"message\":\"broke\",\"startTime\":1765900100,\"endTime\":1765900200}");
        status = nextStatus();
        assertEquals(TaskStatus.FAILURE, status.getStatus());
        assertEquals("broke", status.getStatusMessage());
        assertEquals(1765900100000L, Timestamps.toMillis(status.getStartTime()));
        assertEquals(1765900200000L, Timestamps.toMillis(status.getEndTime()));

        // unreadable times leave them at 0, and the watcher goes on
        write(WATCHED.resolve(id + ".CONFIGURATION.d.properties"), "startTimestamp=\\u12\n");
        write(WATCHED.resolve(id + ".CONFIGURATION.d.json"), "{\"status\":\"success\",\"message\":\"done\"}");
        status = nextStatus();
        assertEquals(TaskStatus.SUCCESS, status.getStatus());
        assertEquals(0L, Timestamps.toMillis(status.getStartTime()));
    }

    @Test
    public void signatureWithLogUploadsTheGzippedLog() throws Exception {
        String id = UUID.randomUUID().toString();
        // The log name matches the signature's TASKID.TYPE.NAME prefix, with cfg.log in place of
        // cfg.zip.sig.
        write(DATA.resolve("logs").resolve("installations").resolve(id + ".CONFIGURATION.cfg.log"), "step 1\nstep 2\n");
        Path sig = write(WATCHED.resolve(id + ".CONFIGURATION.cfg.zip.sig"), "hash=abc\n");

        awaitGone(sig);
        // The server stored the upload as uploads/2/device-1/TASKID, so a CONFIGURATION task is
        // uploaded under type 2.
        byte[] body = Files.readAllBytes(tmp.getRoot().toPath().resolve("uploads/2/device-1/" + id));
        String text = new String(body, StandardCharsets.ISO_8859_1);
        assertTrue(text, text.contains("name=\"file\"; filename=\"executionLog.log.gz\""));
        // The body is multipart, so the gzip data starts after the first blank line that ends the
        // part headers.
        int start = text.indexOf("\r\n\r\n") + 4;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body, start, body.length - start))) {
            byte[] buffer = new byte[256];
            for (int read; (read = in.read(buffer)) > 0; ) {
                log.write(buffer, 0, read);
            }
        }
        assertEquals("step 1\nstep 2\n", log.toString("UTF-8"));
        // A log upload reports no status.
        assertNull(statuses.poll());
    }

    @Test
    public void badFileNamesAreRemovedWithoutReport() throws Exception {
        String id = UUID.randomUUID().toString();
        String status = "{\"status\":\"success\",\"message\":\"m\"}";
        // The names fail in three ways: "a-b-c" is not accepted as a task id, NOSUCH is not a task
        // type, and UNKNOWN is not accepted for a signature. All three are deleted, and no report
        // follows within 1 s.
        Path badId = write(WATCHED.resolve("a-b-c.APPLICATION.pkg.json"), status);
        Path unknownType = write(WATCHED.resolve(id + ".NOSUCH.pkg.json"), status);
        Path unsupportedType = write(WATCHED.resolve(id + ".UNKNOWN.pkg.zip.sig"), "hash=abc\n");

        awaitGone(badId, unknownType, unsupportedType);
        assertNull(statuses.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void badStatusFilesReportFailureAndAreRemoved() throws Exception {
        // The contents are: text that is not JSON, a status with no message, and a status other
        // than success or failure. Each gives a FAILURE report under the id from the file name,
        // and the file is deleted.
        String[] contents = { "not a status", "{\"status\":\"success\"}", "{\"status\":\"pending\",\"message\":\"m\"}" };
        for (String content : contents) {
            String id = UUID.randomUUID().toString();
            Path json = write(WATCHED.resolve(id + ".APPLICATION.pkg.json"), content);

            PackageStatus status = nextStatus();
            assertEquals(content, id, status.getTaskId());
            assertEquals(content, TaskStatus.FAILURE, status.getStatus());
            awaitGone(json);
        }
    }

    @Test
    public void signatureWithoutLogIsRemovedAndNothingSent() throws Exception {
        String id = UUID.randomUUID().toString();
        Path sig = write(WATCHED.resolve(id + ".APPLICATION.pkg.gz.sig"), "hash=abc\n");

        awaitGone(sig);
        // There is no log for this APPLICATION task, so nothing appears under upload type 1, the
        // signature is still deleted, and no status is sent.
        assertFalse(Files.exists(tmp.getRoot().toPath().resolve("uploads/1/device-1/" + id)));
        assertNull(statuses.poll());
    }
}
