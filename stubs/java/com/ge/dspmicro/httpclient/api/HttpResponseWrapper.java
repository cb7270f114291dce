// Stand-in for the device container's API: only the members that the package framework calls.
package com.ge.dspmicro.httpclient.api;

import org.apache.http.Header;

/**
 * A response read whole.
 */
public class HttpResponseWrapper {
    private final int statusCode;
    private final String reasonPhrase;
    private final Header[] headers;
    private final byte[] content;

    public HttpResponseWrapper(int statusCode, String reasonPhrase, Header[] headers, byte[] content) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
        this.headers = headers;
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public Header[] getHeaders() {
        return headers;
    }

    public byte[] getContentAsBytes() {
        return content;
    }
}
