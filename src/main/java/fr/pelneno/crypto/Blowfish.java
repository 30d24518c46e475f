/*
 * Supplies the cipher name and 128-bit key size that the shared symmetric encryption base class
 * uses.
 */
package fr.pelneno.crypto;

/**
 * Chiffrement Blowfish, clé de 128 bits
 */
public class Blowfish extends EncryptionAlgorithm {

    @Override
    public String getAlgorithm() {
        return "Blowfish";
    }

    @Override
    protected int getKeySize() {
        return 128;
    }
}
