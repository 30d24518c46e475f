package fr.pelneno.socket;

import fr.pelneno.TraitementSV;
import fr.pelneno.cardreader.client.CardReaderActivity;
import fr.pelneno.gui.DaemonGuiTools;
import fr.pelneno.jfse.serveur.ExchangeMessage;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;

import java.io.InterruptedIOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class ConnexionSocket_Demon.
 */
public class ConnexionSocket_Demon extends ConnexionSocket {

    public static final Logger logger = LogManager.getLogger(ConnexionSocket_Demon.class);
    /**
     * The same filter as the parent, reapplied whenever the streams are recreated after a timeout.
     */
    private static final String STREAM_CLASS_FILTER = "fr.pelneno.**;java.**;!*";
    private DaemonGuiTools daemonGuiTools = null;
    public PingServer pingServer;

    /**
     * Gets the daemon gui tools.
     *
     * @return daemon gui tools
     */
    public DaemonGuiTools getDaemonGuiTools() {
        return daemonGuiTools;
    }

    /**
     * Instantiates a new connexion socket_ demon.
     *
     * @param ip            the ip du serveur jFSE
     * @param port          the port du serveur jFSE
     * @param cryptage      valeur du flag de cryptage
     * @param modeECF       valeur du flag d'ECF
     * @param daemonGuiTools the daemon gui tools
     */
    public ConnexionSocket_Demon(InetAddress ip, int port, boolean cryptage, int modeECF, DaemonGuiTools daemonGuiTools) {
        super(ip, port, cryptage);
        this.daemonGuiTools = daemonGuiTools;
        this.modeECF = modeECF;
        this.run();
    }

    /**
     * Renseigne la Clé publique RSA du serveur distant (jFSE), fournie dans la WebConfig.
     *
     * @param key the new RSA public key
     */
    public void setRSAPublicKey(byte[] key) {
        this.rsaPublicKey = key;
    }

    /**
     * Reads repeatedly until shutdown; after a timeout the streams are reopened and reading
     * resumes. On exit the ping status is set to 0 and the reader status to 1.
     */
    public void run() {
        pingServer = new PingServer(2, 5000L, fluxOut, fluxIn, sock);

        while (!super.getShutdown()) {
            GetDatafromSocket();
        }
        pingServer.setStatut(0);
        CardReaderActivity.setStatus(1);
    }

    /**
     * Creates de message a partir des données de la socket
     */
    private void GetDatafromSocket() {
        Base64 b64 = new Base64();
        try {
            while (!super.getShutdown()) {
                CardReaderActivity.setStatus(2);
                ExchangeMessage message = (ExchangeMessage) fluxIn.readObject();
                if (message != null) {

                    if (message.getNomFonction().startsWith("#")) {

                        // A name starting with "#" marks an encrypted message. This needs
                        // encryptionAlgorithm, which exists only after an encrypted send;
                        // otherwise the exception ends the session. The buffer drops "<buffer>" (8
                        // chars) and "</buffer>" (9 chars); the arguments drop the first 7 chars
                        // and the last one.
                        message.setNomFonction(new String(this.encryptionAlgorithm.decrypt(b64.decode(message.getNomFonction().substring(1)))));
                        message.setBuffer(new String(this.encryptionAlgorithm.decrypt(b64.decode(message.getBuffer().substring(8, message.getBuffer().length() - 9)))));
                        message.setArguments(new String(this.encryptionAlgorithm.decrypt(b64.decode(message.getArguments().substring(7, message.getArguments().length() - 1)))));
                    }

                    // PING messages are read and then ignored.
                    if (!message.getNomFonction().equalsIgnoreCase("PING")) {

                        CardReaderActivity.setStatus(3);
                        TraitementSV traitement = new TraitementSV(this, this.modeECF, daemonGuiTools);
                        traitement.processMessage(message.toXML());

                        // After the first non-ping message in mode 2, the connection switches to
                        // mode 1 and the ping status is set to 1.
                        if (this.modeECF == 2) {
                            this.modeECF = 1;
                            pingServer.setStatut(1);
                        }
                    }
                } else {
                    // A null object ends the session and closes the socket.
                    super.setShutdown(true);
                    sock.close();
                }
            }
        } catch (SocketTimeoutException timeoutE) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            String monHeure = sdf.format(new Date());
            logger.info("TimeOutException - " + monHeure + " : " + timeoutE.getMessage() + " - (cause probable d'inactivité)");
            try {
                // On reinitialise les flux sur la même socket (les fermer fermerait la socket)
                this.fluxOut = new ObjectOutputStream(sock.getOutputStream());
                this.fluxIn = new ObjectInputStream(sock.getInputStream());
                this.fluxIn.setObjectInputFilter(ObjectInputFilter.Config.createFilter(STREAM_CLASS_FILTER));
            } catch (Exception e2) {
                super.setShutdown(true);
            }
        } catch (InterruptedIOException e) {
            logger.error("Erreur - InterruptedIOException ", e);
            this.generalException = true;
            super.setShutdown(true);

        } catch (Exception e) {
            // Exceptions without a message are not logged but still end the session.
            if (e.getMessage() != null)
                logger.error("Erreur : ", e);
            this.generalException = true;
            super.setShutdown(true);
        }
    }

}
