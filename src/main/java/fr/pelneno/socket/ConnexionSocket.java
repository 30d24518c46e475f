package fr.pelneno.socket;

import fr.pelneno.crypto.AES256;
import fr.pelneno.crypto.Blowfish;
import fr.pelneno.crypto.EncryptionAlgorithm;
import fr.pelneno.crypto.RSA;
import fr.pelneno.jfse.serveur.ExchangeMessage;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;

import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class ConnexionSocket.
 */
abstract class ConnexionSocket {

    public InetAddress ipServ;
    public int portServ;
    public String debugVar;
    public SocketAddress sockAddr;
    public Socket sock;
    public ObjectOutputStream fluxOut;
    public ObjectInputStream fluxIn;
    public boolean shutdown;
    public Thread t;
    /**
     * Any value other than "AES" selects Blowfish when the session key is first generated.
     */
    public String securityDialect = "BLOWFISH";
    public EncryptionAlgorithm encryptionAlgorithm = null;
    public byte[] encryptionKey = null;
    public byte[] rsaPublicKey = null;
    /**
     * Stays empty until the session key is sealed. sendCommand generates the key while it is
     * empty.
     */
    public String cryptedKey = "";
    public boolean cryptage = false;
    /**
     * 0 and 2 send a rebuilt plain copy of each message, 1 sends the message object itself, and
     * any other value sends nothing.
     */
    public int modeECF = 0;
    public boolean generalException = false;

    public static final int SOCK_TIMEOUT_INITIALIZATION = 30 * 1000;
    public static final int SOCK_WAITING_TIME = 5 * 60 * 1000;
    public static final int SOCK_TESTING_TIME = 10 * 1000;

    public static final Logger logger = LogManager.getLogger(ConnexionSocket.class);

    /**
     * Only classes under fr.pelneno and java packages are deserialized; every other class is
     * rejected.
     */
    private static final String STREAM_CLASS_FILTER = "fr.pelneno.**;java.**;!*";

    /**
     * Instantiates a new connexion socket.
     *
     * @param ip      the ip
     * @param port    the port
     * @param cryptage valeur du flag de cryptage
     */
    public ConnexionSocket(InetAddress ip, int port, boolean cryptage) {
        this.ipServ = ip;
        this.portServ = port;
        this.shutdown = false;
        this.cryptage = cryptage;
        this.generalException = false;
        try {
            sockAddr = new InetSocketAddress(ipServ, portServ);
            sock = new Socket();
            // A read blocked longer than 5 minutes throws SocketTimeoutException. The daemon
            // subclass treats it as inactivity.
            sock.setSoTimeout(SOCK_WAITING_TIME);
            sock.setKeepAlive(true);
            sock.connect(sockAddr, SOCK_TIMEOUT_INITIALIZATION);

            // The output stream is created and its header sent before the input stream is opened.
            // The ObjectInputStream constructor blocks until the peer's header arrives, so opening
            // input first on both ends would wait forever.
            fluxOut = new ObjectOutputStream(sock.getOutputStream());
            fluxIn = new ObjectInputStream(sock.getInputStream());
            fluxIn.setObjectInputFilter(ObjectInputFilter.Config.createFilter(STREAM_CLASS_FILTER));
            logger.info("Connexion socket [OK] : " + sock);
            if (!cryptage) {
                logger.warn("Sécurisation Cryptage [INACTIF]");
            }
        } catch (Exception e) {
            this.shutdown = true;
            this.generalException = true;
            this.modeECF = 0;
        }
    }

    public void sendCommand(ExchangeMessage messageOut) {
        this.sendCommand(messageOut, false, this.modeECF);
    }

    /**
     * Send command.
     *
     * @param messageOut the message out
     */
    public void sendCommand(ExchangeMessage messageOut, boolean sendKey, int modeECF) {
        try {
            Base64 b64 = new Base64();

            if (this.cryptage) {
                // One session key is generated per connection, on the first encrypted send whose key
                // can be sealed with the server's RSA key. Until rsaPublicKey is set, sealing fails
                // and nothing is sent.
                if (this.cryptedKey.length() == 0) {
                    switch (this.securityDialect) {
                        case "AES" -> this.encryptionAlgorithm = new AES256();
                        default -> this.encryptionAlgorithm = new Blowfish();
                    }
                    this.encryptionAlgorithm.generateKey();
                    this.encryptionKey = this.encryptionAlgorithm.getSecretKey();
                    RSA rsa = new RSA();
                    rsa.setPublicKey(this.rsaPublicKey);
                    this.cryptedKey = b64.encode(rsa.crypt(this.encryptionKey));
                    logger.info("Sécurisation Cryptage [ACTIF] - " + this.encryptionAlgorithm.getAlgorithm());
                }
            }
            // On crypte le message si l'agorithme est définie, ainsi que son secret de cryptage et la clé publique RSA du serveur Jfse.
            if (this.cryptage && this.encryptionKey != null && this.rsaPublicKey != null && this.cryptedKey.length() > 0) {
                String original_buffer = messageOut.getBuffer();
                byte[] cryptedBuffer = this.encryptionAlgorithm.crypt(original_buffer.getBytes());
                String newBuffer = "";
                // The sealed session key is sent only when sendKey is true. Other messages carry a
                // masked key attribute.
                if (sendKey) {
                    newBuffer = "<buffer algorithm=\"" + this.encryptionAlgorithm.getAlgorithm() + "\" bidirectional=\"1\" key=\"" + this.cryptedKey + "\">" + b64.encode(cryptedBuffer) + "</buffer>";
                } else {
                    newBuffer = "<buffer key=\"***\">" + b64.encode(cryptedBuffer) + "</buffer>";
                }
                messageOut.setBuffer(newBuffer);
            }

            // Only these five fields are copied, so any other state held by messageOut is not
            // serialized in modes 0 and 2.
            if (modeECF == 0 || modeECF == 2) {
                ExchangeMessage messageOutSimple = new ExchangeMessage();
                messageOutSimple.setArguments(messageOut.getArguments());
                messageOutSimple.setBuffer(messageOut.getBuffer());
                messageOutSimple.setErreurApi(messageOut.getErreurApi());
                messageOutSimple.setErreurglobale(messageOut.getErreurglobale());
                messageOutSimple.setNomFonction(messageOut.getNomFonction());
                fluxOut.writeObject(messageOutSimple);
                fluxOut.flush();
            } else if (modeECF == 1) {
                fluxOut.writeObject(messageOut);
                fluxOut.flush();
            }

        } catch (Exception e) {
            logger.error("", e);
        }
    }

    /**
     * Gets the shutdown.
     *
     * @return the shutdown
     */
    public boolean getShutdown() {
        return shutdown;
    }

    /**
     * Sets the shutdown.
     *
     * @param value the new shutdown
     */
    public void setShutdown(boolean value) {
        this.shutdown = value;
    }

}
