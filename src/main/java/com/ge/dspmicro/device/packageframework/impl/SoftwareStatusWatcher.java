package com.ge.dspmicro.device.packageframework.impl;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.packageframework.PackageFrameworkResources;
import com.ge.dspmicro.device.packageframework.api.PackageFrameworkConstants;
import com.ge.dspmicro.device.packageframework.api.PackageFrameworkUtils;
import com.ge.dspmicro.device.packageframework.api.ZipFileUtils;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;
import com.ge.predixmachine.datamodel.gateway.TaskType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches for Software Package Status and Signature files written by third party systems
 *
 */
public class SoftwareStatusWatcher extends Thread {

	private static final String PACKAGE_NAME_REGEX = "\\.";

	private static Logger _logger = LoggerFactory.getLogger(SoftwareStatusWatcher.class);
	private static PackageFrameworkResources _resources = PackageFrameworkResources.getInstance();

	private static Path WATCH_PATH = PackageFrameworkConstants.PM_PATH_APPDATA_PF;
	private static Path LOG_PATH = PackageFrameworkConstants.PM_PATH_INSTALLATION_LOGS;

	private WatchService watcher;
	/**
	 * Written by shutdown() from another thread and read by the run loop.
	 */
	private volatile boolean isShutdown = false;
	private IClientIdentity clientIdentity;
	private IHttpClient httpClient;
	private ICloudGateway cloudGateway;
	private ObjectMapper _mapper = new ObjectMapper();

	public void setClientIdentity(IClientIdentity clientIdentity) {
		this.clientIdentity = clientIdentity;
	}

	public void setHttpClient(IHttpClient httpClient) {
		this.httpClient = httpClient;
	}

	/**
	 * Constructor
	 *
	 * @throws IOException
	 */
	public SoftwareStatusWatcher() throws IOException {
		// create the directory if it does not exist
		if (Files.notExists(WATCH_PATH)) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("SoftwareStatusWatcher.create.watch.dir", WATCH_PATH));
			}
			File watchPathDir = WATCH_PATH.toFile();
			watchPathDir.mkdirs();
		}

		watcher = FileSystems.getDefault().newWatchService();
	}

	/**
	 * Shutdown the Watcher
	 */
	public void shutdown() {
		// The flag is set before close() so the loop exits when poll() throws
		// ClosedWatchServiceException.
		isShutdown = true;

		if (watcher != null) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("SoftwareStatusWatcher.shutting.down"));
			}
			try {
				watcher.close();
			} catch (Exception e) {
				_logger.error(_resources.getString("SoftwareStatusWatcher.watcher.close.error", e));
			}

			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("SoftwareStatusWatcher.shut.down.complete"));
			}
		}
	}

	/**
	 * @return true if the SoftwareStatusWatcher has been shutdown
	 */
	public boolean isShutdown() {
		return isShutdown;
	}

	/**
	 * Registers the watch directory and processes the watched files
	 */
	@Override
	public void run() {
		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("SoftwareStatusWatcher.watcher.started", WATCH_PATH));
		}
		try {
			WATCH_PATH.register(watcher, StandardWatchEventKinds.ENTRY_CREATE);

			// Process events
			processWatchEvents();
		} catch (IOException e) {
			_logger.error(_resources.getString("SoftwareStatusWatcher.watcher.register.error", WATCH_PATH), e);
		} catch (ClosedWatchServiceException ce) {
			_logger.info(_resources.getString("SoftwareStatusWatcher.watcher.closed", WATCH_PATH));
		}
	}

	/**
	 * Process watch events
	 */
	private void processWatchEvents() {
		// Check for entries at start up if the service has been stopped and started or restarted
		checkFilesAtStartup(true);

		// Iterate until the Watcher stops or goes invalid
		while (!isShutdown) {
			WatchKey watchKey;
			List<WatchEvent<?>> events;
			try {
				// A 30-second timeout lets the loop recheck isShutdown and rescan the directory
				// even when no events arrive.
				watchKey = watcher.poll(30L, TimeUnit.SECONDS);
				// pollEvents() removes the pending events, so they are read only once
				events = watchKey == null ? null : watchKey.pollEvents();
				// Every 30 seconds without any event the directory is scanned
				if (events == null || events.size() == 0) {
					if (_logger.isDebugEnabled()) {
						_logger.debug(_resources.getString("SoftwareStatusWatcher.watch.key.noevent"));
					}
					// Look for existing file like status and signature in case if they were created before watcher started
					checkFilesAtStartup(false);
					continue;
				}
			} catch (InterruptedException | ClosedWatchServiceException e) {
				_logger.info(_resources.getString("SoftwareStatusWatcher.watcher.closed", WATCH_PATH));
				// The loop ends only through isShutdown. Interruption or closing alone just
				// retries the poll.
				continue;
			}

			for (WatchEvent<?> event : events) {
				if (_logger.isDebugEnabled()) {
					_logger.debug(_resources.getString("SoftwareStatusWatcher.watch.key.event", event.kind()));
				}
				if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
					_logger.error(_resources.getString("SoftwareStatusWatcher.watch.key.overflow.error",
							event.kind()));
					continue;
				}
				if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
					// The event context is relative to the watched directory.
					Path filePath = WATCH_PATH.resolve((Path) event.context());
					processCreateEvent(filePath);
				}
			}

			// The key must be reset to receive further events. An invalid key, such as after the
			// directory is removed, stops the watcher.
			boolean valid = watchKey.reset();
			if (!valid) {
				_logger.error(_resources.getString("SoftwareStatusWatcher.watch.key.invalid", WATCH_PATH));
				shutdown();
			}
		}
		// After this, shutdown() skips close() because it checks for a null watcher.
		watcher = null;
	}

	/**
	 * Checks if there are any files present at start up of service. This is done because we need to make sure that any
	 * queued status and sig file present is processed and cleaned.
	 *
	 *
	 * @param deleteDir
	 *            if true will delete any directories at start of services
	 */
	private void checkFilesAtStartup(boolean deleteDir) {
		for (String file : WATCH_PATH.toFile().list()) {
			Path filePath = Paths.get(WATCH_PATH.toString(), file);
			File currentFile = new File(filePath.toString());
			// always delete any directories left behind during the shutdown
			if (currentFile.isDirectory() && deleteDir) {
				deleteDirectory(currentFile);
				continue;
			}
			processCreateEvent(filePath);
		}
	}

	/**
	 * Deletes the Directory in WATCH_PATH
	 *
	 * @param currentFile
	 */
	private void deleteDirectory(File currentFile) {
		// Only direct children are removed. A non-empty subdirectory fails to delete, and then so
		// does this directory.
		for (File dirFile : currentFile.listFiles()) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("SoftwareStatusWatcher.deleting.partial.file", dirFile.getName()));
			}
			dirFile.delete();
		}
		if (!currentFile.delete()) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("SoftwareStatusWatcher.unable.to.delete.dir", currentFile.getName()));
			}
		}
	}

	/**
	 * Detects whether file name corresponds to correct file type and processes if matches with correct data. Associates
	 * the file name to its task.
	 *
	 * @param filePath
	 */
	private void processCreateEvent(Path filePath) {
		// Only .json and .zip.sig/.gz.sig files are handled. A .properties file is read only
		// alongside its .json.
		if (!isJsonFile(filePath.toFile()) && !isSignatureFile(filePath.toFile())) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("SoftwareStatusWatcher.file.detected", filePath));
			}
			return;
		}
		// The files are left in place here, so the periodic rescan retries them once the device is
		// enrolled.
		if (clientIdentity == null || !clientIdentity.isEnrolled()) {
			_logger.error(_resources.getString("SoftwareStatusWatcher.device.not.enrolled"));
			return;
		}

		String packageName = filePath.getFileName().toString();
		if (isSignatureFile(filePath.toFile())) {
			packageName = FilenameUtils.removeExtension(packageName);
			// Signature names carry two extensions, or three for .tar.gz. For example,
			// "x.tar.gz.sig" becomes "x.tar.gz" and then "x.tar" here, and the removal below turns
			// that into "x". "x.zip.sig" and "x.gz.sig" reach "x" through the removal below alone.
			if (packageName.endsWith(PackageFrameworkConstants.FILE_EXTENSION_TAR_GZ)) {
				packageName = FilenameUtils.removeExtension(packageName);
			}
		}
		packageName = FilenameUtils.removeExtension(packageName);
		// A valid name has at least three dot-separated parts. The first is a task id of five
		// dash-separated parts and the second is a TaskType in TASK_TYPE_SET. For example,
		// "a-b-c-d-e.<TaskType>.pkg".
		String[] packageNameList = splitValidFileName(packageName);
		if (packageNameList == null) {
			// bad file name for the status and/or signature files...
			// remove these files (they can never be associated with a task...)
			cleanupSigFiles(packageName);
			cleanupStatusFiles(packageName);
			return;
		}
		String taskId = packageNameList[0];
		// This cannot throw, because splitValidFileName already checked that this part names a
		// TaskType.
		TaskType taskType = Enum.valueOf(TaskType.class, packageNameList[1]);

		if (isJsonFile(filePath.toFile())) {
			/*
			 * Status .json file processing
			 */
			if (!waitForFileToTransfer(filePath.toFile())) {
				_logger.error(_resources.getString("SoftwareStatusWatcher.file.json.copy.incomplete",
						filePath.getFileName().toString()));
				cleanupStatusFiles(packageName);
				return;
			}

			/**
			 * Every message logged in this section is also appended to statusDetailedMessage, which is passed to
			 * PackageService.submitPackageStatus(...) as the detailed status.
			 */
			StringBuffer statusDetailedMessage = new StringBuffer();

			// Get the timestamps from the properties file
			Path executionTimePropFile = Paths.get(WATCH_PATH.toString(), packageName + PackageFrameworkConstants.FILE_EXTENSION_PROPERTIES);
			// The properties file is optional. Without it, the start and end times stay 0.
			Properties executionTimeProps = getPropsFromPath(executionTimePropFile);
			Long startTime = 0L;
			Long endTime = 0L;

			if (executionTimeProps == null) {
				String errMsg = _resources.getString("SoftwareStatusWatcher.package.missing.execution.time",
						packageName);
				_logger.warn(errMsg);
				statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), errMsg));
			} else {
				try {
					// The timestamps are multiplied by 1000, so 1500 becomes 1500000. A missing
					// key counts as "0".
					startTime = Long.valueOf(executionTimeProps.getProperty("startTimestamp", "0").trim()) * 1000;
					endTime = Long.valueOf(executionTimeProps.getProperty("endTimestamp", "0").trim()) * 1000;
				} catch (NumberFormatException e) {
					String errMsg = _resources.getString("SoftwareStatusWatcher.package.missing.execution.time",
							packageName);
					_logger.warn(errMsg);
					statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), errMsg));
					// Both are reset because startTime may already hold a value when only endTime
					// fails to parse.
					startTime = 0L;
					endTime = 0L;
				}
			} // executionTimeProps

			YetiStatus yetiStatus;
			try {
				yetiStatus = _mapper.readValue(filePath.toFile(), YetiStatus.class);
			} catch (IOException e) {
				String errMsg = _resources.getString("SoftwareStatusWatcher.package.status.json.read.failed", taskId);
				_logger.error(errMsg);
				statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), errMsg));
				// The failure is reported with whatever times were found so far. The status files
				// are then removed so they are not reported again.
				PackageService.submitPackageStatus(cloudGateway, taskId, TaskStatus.FAILURE, errMsg,
						statusDetailedMessage, taskType, startTime, endTime);

				cleanupStatusFiles(packageName);
				return;
			} // readValue

			// Both status and message must be present in the .json.
			if ((yetiStatus.getStatus() == null) || (yetiStatus.getMessage() == null)) {
				String errMsg = _resources.getString("SoftwareStatusWatcher.package.status.json.missing.fields", taskId);
				_logger.error(errMsg);
				statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), errMsg));
				PackageService.submitPackageStatus(cloudGateway, taskId, TaskStatus.FAILURE, errMsg,
						statusDetailedMessage, taskType, startTime, endTime);

				cleanupStatusFiles(packageName);
				return;
			}

			String dbgMsg = _resources.getString("SoftwareStatusWatcher.package.status.json.read.success", taskId);
			if (_logger.isDebugEnabled()) {
				_logger.debug(dbgMsg);
			}
			statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), dbgMsg));

			TaskStatus taskStatus = null;
			// The status is matched case-insensitively. Any other value is reported as FAILURE
			// below.
			if (yetiStatus.getStatus().equalsIgnoreCase(TaskStatus.SUCCESS.name())) {
				taskStatus = TaskStatus.SUCCESS;
			} else if (yetiStatus.getStatus().equalsIgnoreCase(TaskStatus.FAILURE.name())) {
				taskStatus = TaskStatus.FAILURE;
			}

			if (taskStatus == null) {
				taskStatus = TaskStatus.FAILURE;
				String errMsg = _resources.getString("SoftwareStatusWatcher.package.task-status.null", taskId);
				_logger.error(errMsg);
				statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), errMsg));
				PackageService.submitPackageStatus(cloudGateway, taskId, TaskStatus.FAILURE, errMsg,
						statusDetailedMessage, taskType, startTime, endTime);

				cleanupStatusFiles(packageName);
				return;
			}

			String statusMessage = yetiStatus.getMessage();
			statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), statusMessage));

			// if the start/end time is present in the .json object...set it...
			if ((yetiStatus.getStartTime() != null) && (yetiStatus.getEndTime() != null)) {
				// Times from the .json replace the ones from the .properties file, but only when
				// both are present. They are scaled by 1000 the same way.
				startTime = yetiStatus.getStartTime() * 1000;
				endTime = yetiStatus.getEndTime() * 1000;
			}

			PackageService.submitPackageStatus(cloudGateway, taskId, taskStatus, statusMessage, statusDetailedMessage,
					taskType, startTime, endTime);
			cleanupStatusFiles(packageName);
		} else if (isSignatureFile(filePath.toFile())) {
			if (!waitForFileToTransfer(filePath.toFile())) {
				_logger.error(_resources.getString("SoftwareStatusWatcher.file.sig.copy.incomplete",
						filePath.getFileName().toString()));
				cleanupSigFiles(packageName);
				return;
			}
			// Check if correct Content is present in the Sig file
			Properties sigProps = getPropsFromPath(filePath);
			if (sigProps == null) {
				_logger.error(_resources.getString("SoftwareStatusWatcher.package.missing.signature", packageName));
				cleanupSigFiles(packageName);
				return;
			}

			// The log is looked up under LOG_PATH using the same package name as the signature.
			Path logFile = Paths.get(LOG_PATH.toString(), packageName + PackageFrameworkConstants.FILE_EXTENSION_LOG);
			if (!Files.exists(logFile)) {
				_logger.error(_resources.getString("SoftwareStatusWatcher.package.missing.log", packageName));
				cleanupSigFiles(packageName);
				return;
			}

			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("SoftwareStatusWatcher.compressing.file", logFile.toString()));
			}
			byte[] gzippedLogFile = ZipFileUtils.gzipFile(logFile.toFile());

			// A null result means compression failed. The signature is removed, so this upload is
			// not retried.
			if (gzippedLogFile == null) {
				_logger.error(_resources.getString("SoftwareStatusWatcher.null.compressed.log", packageName));
				cleanupSigFiles(packageName);
				return;
			}

			// The signature files are removed after this call whether the upload succeeded or not.
			// Upload failures are only logged.
			postDeploymentLogs(this.clientIdentity.getDeviceId(), taskId, taskType, gzippedLogFile);
			cleanupSigFiles(packageName);
		}
	}

	/**
	 * Checks to see if the file transfer is complete to detect whether the file can be operated on. If file size does
	 * not change between two checks one second apart, then the transfer is complete
	 *
	 * @param file
	 * @return false if the file was still growing after 10 checks
	 */
	private boolean waitForFileToTransfer(File file) {
		// give up after 10 checks
		int waitCnt = 0;
		// Starting with currentSize above prevSize makes the loop run at least once. A stable
		// 500-byte file takes two checks: 1 then 500, then 500 then 500, about two seconds. An
		// empty or one-byte file passes after one check.
		long currentSize = 1;
		long prevSize = 0;
		while (currentSize > prevSize) {
			// wait 1 sec
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// The interruption is only logged and the wait goes on. The interrupt flag is not
				// restored.
				_logger.error(_resources.getString("SoftwareStatusWatcher.interrupted"));
			}
			prevSize = currentSize;
			currentSize = FileUtils.sizeOf(file);
			waitCnt++;

			// There are at most ten one-second checks. Reaching the tenth counts as failure even
			// if the size stopped changing on that check.
			if (waitCnt >= 10) {
				break;
			}
		}
		if (waitCnt >= 10) {
			return false;
		}
		return true;
	}

	/**
	 * Removes all Status files for a package from the watch directory.
	 *
	 * @param packageName
	 */
	private void cleanupStatusFiles(String packageName) {
		Path packagePath = Paths.get(WATCH_PATH.toString(), packageName);
		Path executionPropertiesPath = Paths.get(packagePath.toString() + PackageFrameworkConstants.FILE_EXTENSION_PROPERTIES);
		Path executionStatusJsonPath = Paths.get(packagePath.toString() + PackageFrameworkConstants.FILE_EXTENSION_JSON);
		PackageFrameworkUtils.deleteFile(executionPropertiesPath);
		PackageFrameworkUtils.deleteFile(executionStatusJsonPath);
	}

	/**
	 * Removes all the Signature Files for a package from the watched directory.
	 *
	 * @param packageName
	 */
	private void cleanupSigFiles(String packageName) {
		Path packagePath = Paths.get(WATCH_PATH.toString(), packageName);
		// All three variants are deleted because the package name no longer shows which one
		// arrived.
		Path sigFilePath = Paths.get(packagePath.toString() + PackageFrameworkConstants.FILE_EXTENSION_ZIP + PackageFrameworkConstants.FILE_EXTENSION_SIGNATURE);
		Path sigFilePathDocker = Paths.get(packagePath.toString() + PackageFrameworkConstants.FILE_EXTENSION_GZIP + PackageFrameworkConstants.FILE_EXTENSION_SIGNATURE);
		Path sigFilePathDockerTar = Paths.get(packagePath.toString() + PackageFrameworkConstants.FILE_EXTENSION_TAR_GZ + PackageFrameworkConstants.FILE_EXTENSION_SIGNATURE);
		PackageFrameworkUtils.deleteFile(sigFilePath);
		PackageFrameworkUtils.deleteFile(sigFilePathDocker);
		PackageFrameworkUtils.deleteFile(sigFilePathDockerTar);
	}

	/**
	 * Detects if a file is a Signature file
	 *
	 * @param file
	 * @return
	 */
	private boolean isSignatureFile(File file) {
		if (file == null) {
			return false;
		} else if (file.isDirectory()) {
			return false;
		}
		if (file.getName().toLowerCase().endsWith(PackageFrameworkConstants.FILE_EXTENSION_ZIP + PackageFrameworkConstants.FILE_EXTENSION_SIGNATURE)) {
			return true;
		}
		// This also matches ".tar.gz.sig".
		if (file.getName().toLowerCase().endsWith(
				PackageFrameworkConstants.FILE_EXTENSION_GZIP + PackageFrameworkConstants.FILE_EXTENSION_SIGNATURE)) {
			return true;
		}
		return false;
	}

	/**
	 * Detects if a file is a Status File
	 *
	 * @param file
	 * @return
	 */
	private boolean isJsonFile(File file) {
		if (file == null) {
			return false;
		} else if (file.isDirectory()) {
			return false;
		}
		if (file.getName().toLowerCase()
				.endsWith(PackageFrameworkConstants.FILE_EXTENSION_JSON)) {
			return true;
		}
		return false;
	}

	/**
	 * Extracts the properties from the file
	 *
	 * @param filePath
	 * @return
	 */
	private Properties getPropsFromPath(Path filePath) {
		try (FileInputStream fis = new FileInputStream(filePath.toFile())) {
			Properties props = new Properties();
			props.load(fis);
			return props;
		} catch (IOException | IllegalArgumentException e) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("SoftwareStatusWatcher.properties.missing", filePath));
			}
		}
		return null;
	}

	/**
	 * Uploads the compressed deployment log of a task to the cloud
	 *
	 *
	 * @param deviceId
	 * @param taskId
	 * @param taskType
	 * @param gzippedLogFile
	 */
	private void postDeploymentLogs(String deviceId, String taskId, TaskType taskType, byte[] gzippedLogFile) {
		if (clientIdentity == null || !clientIdentity.isEnrolled() || httpClient == null) {
			_logger.error(_resources.getString("SoftwareStatusWatcher.device.not.enrolled"));
			return;
		}

		// For example, task type number 3, device "d1" and task "t1" give
		// "/svc/gateway/v1/upload/3/d1/t1".
		final String extension = String.format(PackageFrameworkConstants.PACKAGE_DEPLOYMENT_LOG_ENDPOINT,
				String.valueOf(taskType.getNumber()), deviceId, taskId);
		URI uploadURI = null;
		try {
			final URL uploadURL = clientIdentity.getCloudUploadURL();
			// Only the protocol, host and port of the upload URL are kept. Its path is dropped.
			uploadURI = new URL(uploadURL.getProtocol(), uploadURL.getHost(), uploadURL.getPort(), extension).toURI();
		} catch (MalformedURLException | URISyntaxException e) {
			_logger.error(_resources.getString("SoftwareStatusWatcher.malformed.url"), e);
			return;
		}

		HttpEntity entity = MultipartEntityBuilder.create()
				.addPart("file",
						new InputStreamBody(new ByteArrayInputStream(gzippedLogFile), PackageFrameworkConstants.EXECUTION_LOG_NAME))
				.setContentType(ContentType.MULTIPART_FORM_DATA).build();
		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("SoftwareStatusWatcher.sending.request", taskId));
		}
		try {
			HttpResponseWrapper newResponse = null;
			HttpPut httpPut = new HttpPut(uploadURI);
			httpPut.setEntity(entity);
			httpPut.addHeader("Content-Disposition", "attachment; filename=" + PackageFrameworkConstants.EXECUTION_LOG_NAME);
			httpPut.setConfig(httpClient.getDefaultRequestConfig());
			newResponse = httpClient.sendRequest(httpPut);
			if (newResponse == null) {
				_logger.error(_resources.getString("SoftwareStatusWatcher.sending.request.null.response", uploadURI));
				return;
			}
			// Any 2xx response counts as success.
			if (newResponse.getStatusCode() >= 200 && newResponse.getStatusCode() < 300) {
				if (_logger.isDebugEnabled()) {
					_logger.debug(_resources.getString("SoftwareStatusWatcher.upload.log.success", taskId));
				}
			} else {
				_logger.error(_resources.getString("SoftwareStatusWatcher.sending.request.bad.response", uploadURI,
						newResponse.getStatusCode(), newResponse.getReasonPhrase()));
			}
		} catch (InterruptedException e) {
			_logger.error(_resources.getString("SoftwareStatusWatcher.sending.request.fail", uploadURI), e.getMessage());
		}
	}

	public void setCloudGateway(ICloudGateway cloudGateway) {
		this.cloudGateway = cloudGateway;
	}

	private String[] splitValidFileName(String fileName) {
		// The dot is escaped because split takes a regex. Trailing empty parts are dropped, so
		// "a.b." gives two parts.
		String[] packageNameList = fileName.split(PACKAGE_NAME_REGEX);
		if (packageNameList.length < 3) {
			_logger.error(_resources.getString("SoftwareStatusWatcher.invalid.packagename", fileName));
			return null;
		}
		String taskId = packageNameList[0];
		TaskType taskType;
		try {
			taskType = Enum.valueOf(TaskType.class, packageNameList[1]);
		} catch (IllegalArgumentException e) {
			// the file name does not have a valid task-type in it...
			_logger.error(_resources.getString("SoftwareStatusWatcher.bad.task.type", packageNameList[1], fileName));
			return null;
		}
		// a task id consists of five dash-separated parts
		if (taskId.split("-").length != 5) {
			// Log wrong TaskId error
			_logger.error(_resources.getString("SoftwareStatusWatcher.bad.task.id", taskId, fileName));
			return null;
		}

		// taskType must be in our set...
		if (!PackageService.TASK_TYPE_SET.contains(taskType)) {
			_logger.error(_resources.getString("SoftwareStatusWatcher.bad.task.type", taskType.toString(), fileName));
			return null;
		}
		return packageNameList;
	}
}
