package com.ge.dspmicro.device.packageframework.api;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File utilities used within the PackageFramework.
 */
public class PackageFrameworkUtils {
	private static Logger _logger = LoggerFactory.getLogger(PackageFrameworkUtils.class);

	/**
	 * Deletes a file if it exists. A failure is logged, not thrown.
	 * @param file the file to delete
	 */
	public static void deleteFile(Path file) {
		try {
			Files.deleteIfExists(file);
		} catch (IOException e) {
			_logger.error("Unable to delete file " + file, e);
		}
	}
}
