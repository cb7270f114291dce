// Stand-in for the device container's security service: signs with SHA256withRSA under a key pair
// made when it is created.
package standin;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

public class SecurityUtils implements ISecurityUtils {
    private final KeyPair keyPair;

    public SecurityUtils() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
    }

    @Override
    public byte[] signData(byte[] data) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
