package com.ge.dspmicro.device.packageframework.api;

/**
 * PackageDownloadException class to wrap all exceptions that can occur during the package download.
 */
public class PackageDownloadException extends Exception {

    /**
     * generated serial version UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor - create an instance with the specified message and stack trace
     * @param message the exception message
     * @param cause the throwable that caused this exception
     */
    public PackageDownloadException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor - create an instance with the specified message
     * @param message the exception message
     */
    public PackageDownloadException(String message) {
        super(message);
    }
}
