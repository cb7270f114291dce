// Stand-in for the device container's API: only the members that the package framework calls.
package com.ge.dspmicro.httpclient.api;

import org.osgi.service.cm.ConfigurationException;

/**
 * Creates and deletes the HTTP clients to the cloud.
 */
public interface IPredixCloudHttpClientFactory {
    IHttpClient createPredixCloudHttpClient() throws ConfigurationException;

    void deleteHttpClient(IHttpClient httpClient);
}
