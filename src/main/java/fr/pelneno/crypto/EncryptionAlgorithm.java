package fr.pelneno.crypto;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * Algorithme de chiffrement symétrique de la session avec le serveur FSE
 */
public abstract class EncryptionAlgorithm {

    private byte[] secretKey = null;

    /**
     * @return le nom de l'algorithme (nom JCE)
     */
    public abstract String getAlgorithm();

    /**
     * @return la taille de la clé en bits
     */
    protected abstract int getKeySize();

    public void generateKey() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance(getAlgorithm());
        generator.init(getKeySize());
        secretKey = generator.generateKey().getEncoded();
    }

    public byte[] getSecretKey() {
        return secretKey;
    }

    public byte[] crypt(byte[] data) throws Exception {
        return process(Cipher.ENCRYPT_MODE, data);
    }

    public byte[] decrypt(byte[] data) throws Exception {
        return process(Cipher.DECRYPT_MODE, data);
    }

    private byte[] process(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(getAlgorithm());
        cipher.init(mode, new SecretKeySpec(secretKey, getAlgorithm()));
        return cipher.doFinal(data);
    }
}
