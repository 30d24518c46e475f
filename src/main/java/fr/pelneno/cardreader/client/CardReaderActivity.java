package fr.pelneno.cardreader.client;

/**
 * Etat de la connexion du démon au serveur FSE : 1 déconnecté, 2 connecté, 3 occupé
 */
public class CardReaderActivity {

    private static final Object verrou = new Object();
    private static int status = 1;
    private static boolean startConnexion = true;

    public static int getStatus() {
        return status;
    }

    public static void setStatus(int value) {
        synchronized (verrou) {
            status = value;
            verrou.notifyAll();
        }
    }

    /**
     * @return true tant qu'aucun arrêt n'a été demandé
     */
    public static boolean getStartConnexion() {
        return startConnexion;
    }

    public static void setStartConnexion(boolean value) {
        synchronized (verrou) {
            startConnexion = value;
            verrou.notifyAll();
        }
    }

    /**
     * Bloque tant que la session WebSocket est ouverte (jusqu'au retour au statut 1 ou à une demande d'arrêt)
     */
    public static void waitForStartConnexion() throws InterruptedException {
        synchronized (verrou) {
            while (status != 1 && startConnexion)
                verrou.wait();
        }
    }
}
