// Stand-in for the device container's API: only the members that the package framework calls.
package com.ge.dspmicro.httpclient.api;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * An HTTP client to the cloud.
 */
public interface IHttpClient {
    RequestConfig getDefaultRequestConfig();

    HttpResponseWrapper sendRequest(HttpUriRequest request) throws InterruptedException;
}
