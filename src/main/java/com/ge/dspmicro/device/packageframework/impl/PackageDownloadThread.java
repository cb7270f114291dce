/*
 * Fetches one edge package and its companion signature file over HTTP into a per-package folder
 * under the data root, resuming an interrupted download from a partial file whose name ends in the
 * byte count already stored. run() drives the whole sequence: download the package, then the
 * signature, append a locally signed digest to the signature, move both into the handler's install
 * path, and call packageAvailable on the handler. Every outcome is reported through
 * PackageService.submitPackageStatus, which receives the progress log that all methods append to
 * statusDetailedMessage. Callers construct the object, then set the HTTP client, security utils
 * and cloud gateway before run(), because run() and downloadFile() use them without checking.
 */
package com.ge.dspmicro.device.packageframework.impl;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.device.api.frameworkpkg.IPackageHandler;
import com.ge.dspmicro.device.packageframework.PackageFrameworkResources;
import com.ge.dspmicro.device.packageframework.api.PackageDownloadException;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;
import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.EdgePackage;
import com.prosyst.util.encode.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads a package and its signature, and hands the package to its handler.
 */
public class PackageDownloadThread implements Runnable {

	// Service PersistentID 
	protected static final String SERVICE_PID = "com.ge.dspmicro.device.packageframework";

	// Logger
	private static Logger _logger = LoggerFactory.getLogger(PackageDownloadThread.class);
	/**
	 * Shared resource bundle that supplies every log and status message text used below.
	 */
	private static PackageFrameworkResources _resources = PackageFrameworkResources.getInstance();

	//Data Root Folder
	private static final String DATA_ROOT_FOLDER =
			System.getProperty("predix.data.dir") == null ? System.getProperty("user.dir") : System.getProperty("predix.data.dir");

	// The Folder name where the downloaded packages needing installation reside
	private static final String PACKAGE_FRAMEWORK_DOWNLOADS_FOLDER = DATA_ROOT_FOLDER + File.separator + "appdata" + File.separator + "packageframework";

	// Filename extension regex parser
	private static final String PARTIAL_FILE_REGEX_PATTERN = ".*\\.(\\d+)$";

	//DOWNLOAD_BUFFER_SIZE
	private static final int DOWNLOAD_BUFFER_SIZE = 1024 * 1024;

	//SIGNATURE file extension
	private static final String SIGNATURE_EXTENSION = ".sig";

	/**
	 * The hash key within the signature metadata whose value is signed.
	 */
	private static final String HASH_KEY = "hash";
	
	/**
	 * Key of the line that signFile() appends to the signature file, holding the Base64 form of
	 * the locally signed hash.
	 */
	private static final String DIGEST_KEY = "digest";

	/**
	 * Serves both as the name of the download subfolder and as the prefix of every downloaded file
	 * name, so the constructor rejects values that could point outside that folder.
	 */
	private String packageId;

	private URI packageDownloadUri;

	/**
	 * Always the package URL with ".sig" appended; for example ".../pkg.zip" gives
	 * ".../pkg.zip.sig".
	 */
	private URI signatureDownloadUri;

	/**
	 * Must be set before run(); downloadFile() calls it without a null check.
	 */
	private IHttpClient httpClient;

	/**
	 * Must be set before run(); signFile() uses it to sign the hash.
	 */
	private ISecurityUtils securityUtils;

	/**
	 * Passed to every status submission; it is never checked here.
	 */
	private ICloudGateway cloudGateway;

	/**
	 * Read before each chunk request; while true, the chunk loop stops and the partial file is
	 * kept under a byte-count name so a later run can resume.
	 */
	private boolean isDownloadPaused = false;

	/**
	 * Accumulates progress messages for the whole run, both downloads included, and is sent in
	 * full with each status report.
	 */
	private StringBuffer statusDetailedMessage = new StringBuffer();

	private IPackageHandler packageHandler;

	/**
	 * Embedded in the final and partial file names, between the package id and the server-supplied
	 * file name.
	 */
	private TaskType taskType;

	/**
	 * Handed unchanged to the package handler once the files have been moved.
	 */
	private EdgePackage edgePackage;

	/**
	 * PackageDownloadThread constructor
	 * @param pkg the package to download
	 * @param handler the handler notified once the package is available
	 * @param taskType the type of the task
	 * @throws PackageDownloadException if the package id or download URL is missing or malformed
	 */
	public PackageDownloadThread(EdgePackage pkg, IPackageHandler handler, TaskType taskType) throws PackageDownloadException {
		this.edgePackage = pkg;
		this.packageId = pkg.getId();
		this.packageHandler = handler;
		this.taskType = taskType;
		String downloadUrl = pkg.getDownloadUrl() ;
		// An empty id or URL fails fast here; a null from the package would instead throw
		// NullPointerException.
		if(packageId.isEmpty() || downloadUrl.isEmpty()) {
			String errMsg = _resources.getString("PackageDownloadThread.missing.fields", packageId, downloadUrl);
			_logger.error(errMsg);
			throw new PackageDownloadException(errMsg);
		}
		// The id later becomes a folder and file name, so a value such as "../x" or "a/b" is
		// rejected before any path is built from it.
		if(!isSingleFileName(packageId)) {
			String errMsg = "Invalid package id: " + packageId;
			_logger.error(errMsg);
			throw new PackageDownloadException(errMsg);
		}
		try {
			packageDownloadUri = new URI(downloadUrl);
			// Both URIs are built up front, so a malformed URL fails construction instead of
			// failing later inside run().
			signatureDownloadUri = new URI(downloadUrl + SIGNATURE_EXTENSION);
		} catch (URISyntaxException e) {
			String errMsg = _resources.getString("PackageDownloadThread.url.malformed", downloadUrl, packageId);
			_logger.error(errMsg);
			throw new PackageDownloadException(errMsg, e);
		}

		String infoMsg =  _resources.getString("PackageDownloadThread.package-download.info.found", packageId);
		_logger.info(infoMsg);
		// Starts the detailed status log with the discovery message, so later status reports
		// include it.
		statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), infoMsg));
	}

	/**
	 * Check that a name denotes a single entry within a folder.
	 * @param name the name to check
	 * @return true if the name contains no path separators and is not a relative folder reference
	 */
	private static boolean isSingleFileName(String name) {
		// Rejects forward and back slashes, NUL and the two relative folder names; any other
		// non-empty string, including one with dots, is accepted.
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
				&& !name.equals(".") && !name.equals("..");
	}

	/**
	 * Download the package and its signature, sign it and hand it over to the package handler.
	 */
	@Override
	public void run() {
		// The package must be complete before the signature is requested; a null means a failure
		// or a pause, and both are reported as FAILURE here.
		File packageFile = downloadFile(packageDownloadUri, false);
		if (packageFile == null) {
			String dbgMsg = _resources.getString("PackageDownloadThread.package-download.failed", packageId);
			if(_logger.isDebugEnabled()) { _logger.debug(dbgMsg); }
			statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), dbgMsg));
			PackageService.submitPackageStatus(cloudGateway,packageId, TaskStatus.FAILURE, dbgMsg, statusDetailedMessage, taskType);
			return;
		}
		File signatureFile = downloadFile(signatureDownloadUri, true);
		if (signatureFile == null) {
			String dbgMsg = _resources.getString("PackageDownloadThread.signature-download.failed", packageId);
			if(_logger.isDebugEnabled()) { _logger.debug(dbgMsg); }
			statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), dbgMsg));
			PackageService.submitPackageStatus(cloudGateway,packageId, TaskStatus.FAILURE, dbgMsg, statusDetailedMessage, taskType);
			return;
		}
		try {
			// Signing rewrites the signature file in place and must happen before the move,
			// because the handler receives the files only after this step.
			signFile(signatureFile);
		} catch (IOException signException) {
			String errMsg = _resources.getString("PackageDownloadThread.signature.digest.signing.fail", signatureFile.getName());
			_logger.error(errMsg, signException.getMessage());
			statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), errMsg));
			PackageService.submitPackageStatus(cloudGateway, packageId, TaskStatus.FAILURE, errMsg, statusDetailedMessage, taskType);
			return;
		}

		try {
			// Only the package's new location is passed on; the signature is moved next to it
			// under its own name.
			File movedFile = moveFile(packageFile);
			moveFile(signatureFile);

			//clean up files from downloads folder
			packageFile.getParentFile().delete();

			// call package available to continue installing
			packageHandler.packageAvailable(movedFile.toPath(), this.edgePackage, this.taskType);
		} catch (IOException moveException) {
			// A failed move of either file ends the run with FAILURE; a package moved before the
			// signature failed stays in the install folder.
			String errMsg = _resources.getString("PackageDownloadThread.files.move.fail", packageFile.getName(), signatureFile.getName(), packageHandler.getInstallPath().toString());
			_logger.error(errMsg, moveException.getMessage());
			statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), errMsg));
			PackageService.submitPackageStatus(cloudGateway, packageId, TaskStatus.FAILURE, errMsg, statusDetailedMessage, taskType);
			return;
		}
		String dbgMsg = _resources.getString("PackageDownloadThread.files.move.success", packageFile.getName(), signatureFile.getName(), packageHandler.getInstallPath().toString());
		if(_logger.isDebugEnabled()) { _logger.debug(dbgMsg); }
		statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), dbgMsg));
		// DOWNLOADED is reported only after packageAvailable has returned without an exception
		// escaping this method.
		PackageService.submitPackageStatus(cloudGateway,packageId, TaskStatus.DOWNLOADED, dbgMsg, statusDetailedMessage, taskType);
	}

	/**
	 * Sign the Package based on the hash read from the signature file.
	 * 
	 * @param signatureFile the signature in .properties format
	 */
	protected void signFile(File signatureFile) throws IOException {
		Properties sigProps = new Properties();
		String hash = null;
		try (FileInputStream fis = new FileInputStream(signatureFile)) {
			// The signature file is read as Java properties, so its hash must appear as a
			// "hash=..." line.
			sigProps.load(fis);
			hash = sigProps.getProperty(HASH_KEY);
		} 

		if (hash == null) {
			throw new IOException("No hash found in signature file: " + signatureFile.getName());
		}

		// The hash text is turned into bytes with the platform default charset, signed, and
		// Base64-encoded with the -1 argument as written.
		byte[] signature = Base64.encode(securityUtils.signData(hash.getBytes()), -1);

		// Newlines from the Base64 output are removed so the digest stays one property line; the
		// leading line separator keeps it off the last existing line even when the file lacks a
		// trailing newline.
		List<String> lineToWrite = Arrays.asList(System.lineSeparator() + DIGEST_KEY + "=" + new String(signature).replaceAll("\n", "").trim());
		Files.write(signatureFile.toPath(), lineToWrite, StandardOpenOption.APPEND);
	}

	/**
	 * Move the package to the installation folder
	 * @param packageFile the package to be moved
	 * @return the path of the moved file
	 * @throws IOException if the move fails
	 */
	protected File moveFile(File packageFile) throws IOException {
		// create the destination

		File installationsPackageFile = new File(packageHandler.getInstallPath() + File.separator + packageFile.getName());
		// Creates the install folder if needed, since the handler's install path may not exist
		// yet.
		installationsPackageFile.getParentFile().mkdirs();
		// ATOMIC_MOVE throws an IOException rather than copying when an atomic move is impossible,
		// for example across file systems, and run() reports that as FAILURE.
		Files.move(packageFile.toPath(), installationsPackageFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
		return installationsPackageFile;
	}

	/**
	 * Method to download a package from cloud service
	 */
	protected File downloadFile(URI downloadUri, boolean isSignature) {
		int totalBytesDownloaded = 0;
		File currentDownloadFile = null;

		// Check if any of the file chunks downloads exist under the download folder. If so, resume 
		// downloading the file from the point it left off.
		int totalFileSize = 0;
		int endByte = 0;
		String downloadFileName = null;
		String logMsg;
		// Partial and finished files of both the package and its signature share this one folder,
		// named after the package id.
		String downloadDirPath = PACKAGE_FRAMEWORK_DOWNLOADS_FOLDER + File.separator + packageId;
		File downloadDir = new File(downloadDirPath);
		File files[] = downloadDir.listFiles();
		if(files != null) {
			logMsg = _resources.getString("PackageDownloadThread.download-path.exists", packageId);
			if(_logger.isDebugEnabled()) { _logger.debug(logMsg); }
			statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), logMsg));
			Pattern p = Pattern.compile(PARTIAL_FILE_REGEX_PATTERN);
			for (File file : files) {
				Matcher m = p.matcher(file.getName());
				// Partial files end in ".N", where N is the byte count already written; for
				// example "p1.INSTALL.pkg.zip.2048" resumes at byte 2048.
				if (m.find()) {
					// a partial file of the other kind, package or signature, is left to its own download
					if (isSignature != file.getName().substring(0, m.start(1) - 1).endsWith(SIGNATURE_EXTENSION)) {
						continue;
					}
					logMsg = _resources.getString("PackageDownloadThread.package.exists.partial", packageId);
					if(_logger.isDebugEnabled()) { _logger.debug(logMsg); }
					statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), logMsg));
					currentDownloadFile = file;
					// The count comes from the file name, not the file length, so it relies on the
					// rename steps below having recorded it correctly.
					totalBytesDownloaded = Integer.parseInt(m.group(1));
					break;
				}
				// see if the package has already been downloaded
				else if (file.getName().startsWith(packageId) && (isSignature && file.getName().endsWith(SIGNATURE_EXTENSION) || 
						!isSignature && !file.getName().endsWith(SIGNATURE_EXTENSION))) {
					logMsg = _resources.getString("PackageDownloadThread.package.exists", packageId);
					if(_logger.isDebugEnabled()) { _logger.debug(logMsg); }
					statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), logMsg));
					return file;
				}
			} // end Iteration of downloads
		} // end: files found under downloads folder

		// Create the directory where the chunks associated with this package would be stored.
		if(currentDownloadFile == null) {
			logMsg =  _resources.getString("PackageDownloadThread.download-path.not-found");
			if(_logger.isDebugEnabled()) { _logger.debug(logMsg); }
			statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), logMsg));
			downloadDir.mkdirs();
			// A fresh download is first written to a file named only by the package id, and
			// renamed once the server's file name is known.
			currentDownloadFile = new File(downloadDirPath + File.separator + packageId);
		}

		HttpGet downloadRequest = new HttpGet(downloadUri);
		RequestConfig config = httpClient.getDefaultRequestConfig();
		downloadRequest.setConfig(config);
		downloadRequest.addHeader("Content-Type", "application/octet-stream");
		// Requesting only the first byte makes the response headers reveal the file name and total
		// size; a server that ignores ranges answers 200 with the whole body, handled below.
		downloadRequest.addHeader("Range", "bytes=0-0");

		logMsg =  _resources.getString("PackageDownloadThread.download.start", packageId);
		if(_logger.isDebugEnabled()) { _logger.debug(logMsg); }
		statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), logMsg));

		try {
			HttpResponseWrapper response = httpClient.sendRequest(downloadRequest);
			// Successful initial range request will have the HTTP 206 status; while the status is 200
			// if the content is not chunked. Accessing the file size from the content related headers.
			int status = response.getStatusCode();
			// Any status other than 206 or 200 ends the download with null, leaving files on disk
			// untouched.
			if(status != HttpStatus.SC_PARTIAL_CONTENT && status != HttpStatus.SC_OK) {
				logMsg = _resources.getString("PackageDownloadThread.download.fail.bad-response",
						packageId ,response.getStatusCode(), response.getReasonPhrase() );
				if(_logger.isDebugEnabled()) { _logger.debug(logMsg); }
				statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), logMsg));
				return null;
			}
			Header responseHeaders[] = response.getHeaders();
			for(Header header: responseHeaders) {
				String headerName = header.getName();
				if(headerName.equalsIgnoreCase("Content-Disposition")) {
					if(header.getValue().contains("filename=")) {
						if(header.getValue().split("filename=").length > 1) {
							downloadFileName = header.getValue().split("filename=")[1];
						}
					}                        
				}
				else if(headerName.equalsIgnoreCase("Content-Range")) {
					// Takes the total after the slash; "bytes 0-0/5000" gives 5000, and a total
					// too large for an int raises NumberFormatException, caught below and returned
					// as null.
					totalFileSize = Integer.parseInt(header.getValue().split("/")[1]);
				}
			}
			// Without a Content-Disposition file name the final name cannot be built, so the
			// download stops here even when the size is known.
			if(downloadFileName == null) {
				logMsg =  _resources.getString("PackageDownloadThread.download.fail.missing.filename");
				if(_logger.isDebugEnabled()) { _logger.debug(logMsg); }
				statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), logMsg));
				return null;
			}
			// Keeps only the part after the last slash or backslash and drops NUL characters, so
			// "a/b\c.zip" becomes "c.zip" and the name stays inside the download folder.
			downloadFileName = downloadFileName.substring(Math.max(downloadFileName.lastIndexOf('/'), downloadFileName.lastIndexOf('\\')) + 1).replace("\0", "");
			// A 200 reply already carries the whole file, so it is written in one step and the
			// chunk loop below is skipped.
			if (status == HttpStatus.SC_OK ) {
				byte[] downloadedBytes = response.getContentAsBytes();
				if(downloadedBytes.length == 0) {
					logMsg = _resources.getString("PackageDownloadThread.download.fail", packageId);
					if(_logger.isDebugEnabled()) { _logger.debug(logMsg); }
					statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), logMsg));
					return null;
				}
				// Opened in append mode, so the bytes go after anything already present in the
				// current download file.
				try(FileOutputStream fos = new FileOutputStream(currentDownloadFile, true);) {
					fos.write(downloadedBytes);
					fos.flush();
				} catch(IOException writeException) {
					logMsg = _resources.getString("PackageDownloadThread.file.write.fail",
							writeException.getMessage());
					if(_logger.isDebugEnabled()) { _logger.debug(logMsg); }
					statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), logMsg));
					// The file is removed on a write failure, so a later run starts this download
					// from the beginning.
					currentDownloadFile.delete();
					return null;
				}
				logMsg = _resources.getString("PackageDownloadThread.download.success", 
						downloadFileName);
				if(_logger.isDebugEnabled()) { _logger.debug(logMsg); }
				statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), logMsg));
				// The final name is "<id>.<taskType>.<server file name>", which the folder scan
				// recognises on a later run as a finished file.
				File newRenamedFile = new File(currentDownloadFile.getParent() + File.separator + packageId + "." + taskType.toString() + "."+ downloadFileName);
				currentDownloadFile.renameTo(newRenamedFile);
				return newRenamedFile;				
			}
			else if(totalFileSize == 0) {
				logMsg =  _resources.getString("PackageDownloadThread.download.fail.missing.filesize");
				if(_logger.isDebugEnabled()) { _logger.debug(logMsg); }
				statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), logMsg));
				return null;
			}
		} catch (InterruptedException | NumberFormatException e) {
			logMsg = _resources.getString("PackageDownloadThread.download.fail.bad-request", e.getMessage());
			if(_logger.isDebugEnabled()) { _logger.debug(logMsg); }
			statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), logMsg));
			return null;
		}
		// The first chunk spans 1 MiB from the resume point; starting at 0 it requests bytes
		// 0-1048575.
		endByte = totalBytesDownloaded + DOWNLOAD_BUFFER_SIZE - 1;

		logMsg = _resources.getString("PackageDownloadThread.download.info", 
				downloadFileName, totalFileSize);
		if(_logger.isDebugEnabled()) { _logger.debug(logMsg); }
		statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), logMsg));

		try(FileOutputStream fos = new FileOutputStream(currentDownloadFile, true);) {
			// Each pass fetches one range and appends it; the loop ends when the byte count
			// reaches the total, when a pause is requested, or on a break below.
			while ((totalBytesDownloaded < totalFileSize) && !isDownloadPaused) {
				// The previous Range header is removed first so each request carries exactly one
				// range.
				downloadRequest.removeHeaders("Range");
				downloadRequest.addHeader("Range", "bytes=" + totalBytesDownloaded + "-" + endByte);
				try {
					HttpResponseWrapper response = httpClient.sendRequest(downloadRequest);
					// Successful range request will have the HTTP 206 status
					int status = response.getStatusCode();
					// Any status other than 206 ends the loop; the shortfall is then handled as an
					// incomplete download below.
					if(status != HttpStatus.SC_PARTIAL_CONTENT) {
						logMsg = _resources.getString("PackageDownloadThread.download.fail.bad-response", 
								packageId ,response.getStatusCode(), response.getReasonPhrase() );
						if(_logger.isDebugEnabled()) { _logger.debug(logMsg); }
						statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), logMsg));
						break;
					}
					byte[] downloadedBytes = response.getContentAsBytes();
					// An empty body would leave the count unchanged and repeat the same request
					// forever, so it ends the loop.
					if(downloadedBytes.length == 0) {
						break;
					}
					fos.write(downloadedBytes);
					fos.flush();
					totalBytesDownloaded += downloadedBytes.length;
					// The next end byte is based on the length just received: after a full first
					// chunk, the count is 1048576 and the end is 1048576 + 1048576 - 1 = 2097151.
					endByte = totalBytesDownloaded + downloadedBytes.length -1;
				} catch (InterruptedException interruptedEx) {
					logMsg = _resources.getString("PackageDownloadThread.download.fail.bad-request", interruptedEx.getMessage());
					if(_logger.isDebugEnabled()) { _logger.debug(logMsg); }
					statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), logMsg));
					break;
				}
			} // end Iteration of download requests
		} catch(IOException e) {
			logMsg = _resources.getString("PackageDownloadThread.file.write.fail",
					e.getMessage());
			if(_logger.isDebugEnabled()) { _logger.debug(logMsg); }
			statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), logMsg));
			// Recording the bytes written so far in the file name lets the next folder scan resume
			// from that offset instead of restarting.
			currentDownloadFile.renameTo(new File(currentDownloadFile.getParent() + File.separator + packageId + "." + taskType.toString() + "." +  downloadFileName + "." + totalBytesDownloaded));
			return null;
		} // end File OutputStream

		// Reached on a pause, a bad status, an empty chunk or an interrupted request; each case
		// keeps the partial file and returns null.
		if(totalBytesDownloaded < totalFileSize) {
			if(isDownloadPaused) {
				logMsg = _resources.getString("PackageDownloadThread.file.paused", packageId );
				if(_logger.isDebugEnabled()) { _logger.debug(logMsg); }
				statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), logMsg));
			}
			else {
				logMsg = _resources.getString("PackageDownloadThread.file.incomplete", packageId);
				if(_logger.isDebugEnabled()) { _logger.debug(logMsg); }
				statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), logMsg));
			}
			// Same resumable name as above, for example "p1.INSTALL.pkg.zip.3145728" after three
			// full chunks.
			currentDownloadFile.renameTo(new File(currentDownloadFile.getParent() + File.separator + packageId + "." + taskType.toString() + "." + downloadFileName +  "." + totalBytesDownloaded));
			return null;
		}
		// We have the full file downloaded at this point
		logMsg = _resources.getString("PackageDownloadThread.download.success", 
				downloadFileName);
		if(_logger.isDebugEnabled()) { _logger.debug(logMsg); }
		statusDetailedMessage.append(PackageService.statusDetailsMsg(this.getClass().toString(), logMsg));
		// Same final naming as the 200 path, so both paths leave a finished file in the same form
		// for the folder scan.
		File newRenamedFile = new File(currentDownloadFile.getParent() + File.separator + packageId + "." + taskType.toString() + "."+ downloadFileName);
		currentDownloadFile.renameTo(newRenamedFile);
		return newRenamedFile;
	}

	/**
	 * Set the httpClient.
	 * @param httpClient the httpClient to set
	 */
	public void setHttpClient(IHttpClient httpClient) {
		// Must be called before run(); the initial request and every chunk request use this
		// client.
		this.httpClient = httpClient;
	}

	/** 
	 * set the security utils service.
	 * @param securityUtils the Security Utils service that is used to sign the package signature
	 */
	public void setSecurityUtils(ISecurityUtils securityUtils) {
		// Must be called before run(); without it signFile() cannot sign the hash.
		this.securityUtils = securityUtils;
	}

	/** 
	 * set the cloud gateway service.
	 * @param cloudGateway the Cloud Gateway service used to report the package status
	 */
	public void setCloudGateway(ICloudGateway cloudGateway) {
		// Set before run() so that every status report, failures included, has a gateway to go to.
		this.cloudGateway = cloudGateway;
	}
}
