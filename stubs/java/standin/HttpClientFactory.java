// Stand-in for the device container's cloud HTTP client factory: its clients send each request
// with Apache HttpClient and read each response whole.
package standin;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;

import java.io.IOException;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpClientFactory implements IPredixCloudHttpClientFactory {

    @Override
    public IHttpClient createPredixCloudHttpClient() {
        // Never throws ConfigurationException, and each call opens a new Apache client.
        return new Client(HttpClients.createDefault());
    }

    @Override
    public void deleteHttpClient(IHttpClient httpClient) {
        try {
            ((Client) httpClient).http.close();
        } catch (IOException e) {
            System.err.println("Unable to close the HTTP client: " + e);
        }
    }

    private static final class Client implements IHttpClient {
        private final CloseableHttpClient http;

        Client(CloseableHttpClient http) {
            this.http = http;
        }

        @Override
        public RequestConfig getDefaultRequestConfig() {
            // Apache's DEFAULT config leaves timeouts undefined.
            return RequestConfig.DEFAULT;
        }

        @Override
        public HttpResponseWrapper sendRequest(HttpUriRequest request) throws InterruptedException {
            try (CloseableHttpResponse response = http.execute(request)) {
                byte[] content = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
                return new HttpResponseWrapper(response.getStatusLine().getStatusCode(),
                        response.getStatusLine().getReasonPhrase(), response.getAllHeaders(), content);
            } catch (IOException e) {
                // I/O failures become InterruptedException keeping only the message, and no
                // interrupt flag is set.
                throw new InterruptedException(e.getMessage());
            }
        }
    }
}
