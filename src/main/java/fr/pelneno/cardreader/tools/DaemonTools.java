package fr.pelneno.cardreader.tools;

/**
 * Outils système du démon
 */
public class DaemonTools {

    /**
     * @return 1 Windows, 2 macOS, 3 Linux (et autres)
     */
    public static int getOSType() {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.startsWith("windows"))
            return 1;
        if (os.startsWith("mac"))
            return 2;
        return 3;
    }
}
