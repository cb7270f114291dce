// Stand-in for the device container's client identity service: enrolled while a device id is set.
package standin;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;

import java.net.MalformedURLException;
import java.net.URL;

public class ClientIdentity implements IClientIdentity {
    private final String deviceId;
    private final URL uploadUrl;

    /**
     * @param deviceId the device id, or null while the device is not enrolled
     * @param uploadUrl the cloud's upload URL, such as http://127.0.0.1, or null
     */
    public ClientIdentity(String deviceId, String uploadUrl) throws MalformedURLException {
        this.deviceId = deviceId;
        this.uploadUrl = uploadUrl == null ? null : new URL(uploadUrl);
    }

    @Override
    public boolean isEnrolled() {
        return deviceId != null;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public URL getCloudUploadURL() {
        return uploadUrl;
    }
}
