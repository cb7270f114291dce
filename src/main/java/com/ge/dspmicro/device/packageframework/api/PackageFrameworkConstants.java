package com.ge.dspmicro.device.packageframework.api;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Constants used by various classes within the PackageFramework.  Also used by clients of the
 * PackageFramework  API
 */
public final class PackageFrameworkConstants {

	// The root folders - the predix.home.dir / predix.data.dir properties, falling back to the current directory
	public static final String PREDIX_MACHINE_ROOT = 
			System.getProperty("predix.home.dir") == null ? System.getProperty("user.dir") : System.getProperty("predix.home.dir");
	public static final String PREDIX_MACHINE_DATA_ROOT = 
			System.getProperty("predix.data.dir") == null  ? System.getProperty("user.dir") : System.getProperty("predix.data.dir");

	// File system location constants
	public static final Path PM_PATH_APPDATA_PF = Paths.get(PREDIX_MACHINE_DATA_ROOT, "appdata", "packageframework");
	public static final Path PM_PATH_INSTALLATION_LOGS = Paths.get(PREDIX_MACHINE_DATA_ROOT, "logs", "installations");

	// File extension constants
	public final static String FILE_EXTENSION_LOG = ".log";
	public final static String FILE_EXTENSION_ZIP = ".zip";
	public static final String FILE_EXTENSION_JSON = ".json";
	public final static String FILE_EXTENSION_GZIP = ".gz";
	public final static String FILE_EXTENSION_TAR_GZ = ".tar.gz";
	public final static String FILE_EXTENSION_SIGNATURE = ".sig";
	public final static String FILE_EXTENSION_PROPERTIES = ".properties";
	
	// Data sizes
	public final static int IO_BUFFER_SIZE = 4096;	// Size of buffer for copying I/O data streams

    // PACKAGE_DEPLOYMENT_LOG_ENDPOINT
    public static final String PACKAGE_DEPLOYMENT_LOG_ENDPOINT = "/svc/gateway/v1/upload/%s/%s/%s";
	
	// Execution log 
	public final static String EXECUTION_LOG_NAME = "executionLog" + FILE_EXTENSION_LOG + FILE_EXTENSION_GZIP;
}
