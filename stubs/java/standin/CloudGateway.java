// Stand-in for the device container's cloud gateway: prints every status it is handed.
package standin;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.PackageStatus;
import com.google.protobuf.util.Timestamps;

public class CloudGateway implements ICloudGateway {

    @Override
    public void submitStatus(PackageStatus status, TaskType taskType) {
        // Prints the status rather than sending it anywhere.
        System.out.println("STATUS " + status.getStatus() + " task=" + status.getTaskId() + " type=" + taskType
                + " start=" + Timestamps.toString(status.getStartTime()) + " end="
                + Timestamps.toString(status.getEndTime()) + " message=" + status.getStatusMessage()
                + "\n  detail:\n  " + status.getStatusDetailedMessage().trim().replace("\n", "\n  "));
    }
}
