package fr.pelneno.crypto;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Chiffrement RSA avec la clé publique du serveur FSE (scellement de la clé de session)
 */
public class RSA {

    private PublicKey publicKey = null;

    /**
     * @param x509 clé publique encodée X.509
     */
    public void setPublicKey(byte[] x509) throws Exception {
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509));
    }

    public byte[] crypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }
}
