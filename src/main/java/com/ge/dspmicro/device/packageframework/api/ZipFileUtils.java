package com.ge.dspmicro.device.packageframework.api;

import com.ge.dspmicro.device.packageframework.PackageFrameworkResources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipFileUtils {
	private static Logger _logger = LoggerFactory.getLogger(ZipFileUtils.class);
	private static PackageFrameworkResources _resources = PackageFrameworkResources.getInstance();
	
	/**
	 * Utility method to gzip a file and return its contents in a byte array
	 * @param toGzip the file to gzip
	 * @return a byte array containing the compressed file contents.
	 */
	public static byte[] gzipFile(File toGzip) {
		
		if (toGzip == null) {
			_logger.warn("Nothing to compress. File is null.");
			return null;
		}
		
		if(!toGzip.exists()) {
			_logger.warn("Nothing to compress. file " + toGzip + " doesn't exist.");
			return null;			
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// allocate input stream
		try (FileInputStream fis = new FileInputStream(toGzip);
			GZIPOutputStream gzop = new GZIPOutputStream(baos)) {
			
			byte[] buffer = new byte[1024];
			int numBytesRead;

			while((numBytesRead = fis.read(buffer)) != -1) {
				gzop.write(buffer, 0, numBytesRead);
			}
		
			gzop.close();	
			return baos.toByteArray();
			
		} catch (Exception ex) {
			
			_logger.error(_resources.getString("ZipFileUtils.gzip.error", toGzip));
			return null;
		}		
	}	
}
