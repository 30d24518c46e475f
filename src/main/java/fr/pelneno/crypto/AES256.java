package fr.pelneno.crypto;

/**
 * Chiffrement AES, clé de 256 bits
 */
public class AES256 extends EncryptionAlgorithm {

    @Override
    public String getAlgorithm() {
        return "AES";
    }

    @Override
    protected int getKeySize() {
        return 256;
    }
}
