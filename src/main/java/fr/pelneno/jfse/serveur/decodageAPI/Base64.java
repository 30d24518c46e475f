package fr.pelneno.jfse.serveur.decodageAPI;

/**
 * Encodage / décodage base 64
 */
public class Base64 {

    public String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Les retours à la ligne sont ignorés ; tout autre caractère hors base 64 lève une exception
     */
    public byte[] decode(String data) {
        return java.util.Base64.getDecoder().decode(data.replaceAll("[\\r\\n]", ""));
    }
}
