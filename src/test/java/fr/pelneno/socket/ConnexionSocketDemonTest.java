/*
 * Plays the FSE server side of ConnexionSocket_Demon over a loopback socket. connecter opens a
 * ServerSocket on a free port and starts the daemon on its own thread, which connects to it;
 * accepter wraps the accepted socket in object streams. Requests and replies are ExchangeMessage
 * objects, and lireReponse skips the PING messages the daemon sends on its own. The fields hold
 * one session at a time, and fermer closes it after each test.
 */
package fr.pelneno.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelneno.DaemonConfiguration;
import fr.pelneno.DemonMain;
import fr.pelneno.gui.DaemonGuiTools;
import fr.pelneno.gui.Utilisateur;
import fr.pelneno.jfse.serveur.ExchangeMessage;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Le test joue le serveur FSE sur une socket locale
 */
class ConnexionSocketDemonTest {

    private ServerSocket serveur;
    private Socket client;
    private ObjectOutputStream out;
    private ObjectInputStream in;
    private Thread demon;

    /**
     * modeECF is handed to the daemon as is; the tests use 0, and 2, in which pings stop after a
     * request until PINGON.
     */
    private void connecter(boolean cryptage, int modeECF) throws Exception {
        serveur = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        demon = new Thread(() -> new ConnexionSocket_Demon(InetAddress.getLoopbackAddress(), serveur.getLocalPort(), cryptage, modeECF,
                new DaemonGuiTools(null, null, null, null, false)));
        accepter();
    }

    private void accepter() throws Exception {
        demon.start();
        client = serveur.accept();
        // A 15-second read timeout makes a missing reply fail with SocketTimeoutException instead
        // of hanging the build.
        client.setSoTimeout(15000);
        // The ObjectInputStream constructor blocks until the daemon's stream header arrives, so
        // the output stream, which writes this side's header, is created first.
        out = new ObjectOutputStream(client.getOutputStream());
        in = new ObjectInputStream(client.getInputStream());
    }

    private void envoyer(String nom, String buffer, String arguments) throws Exception {
        ExchangeMessage message = new ExchangeMessage();
        message.setNomFonction(nom);
        message.setBuffer(buffer);
        message.setArguments(arguments);
        out.writeObject(message);
        out.flush();
    }

    private ExchangeMessage lire() throws Exception {
        return (ExchangeMessage) in.readObject();
    }

    private ExchangeMessage lireReponse() throws Exception {
        ExchangeMessage message = lire();
        // A PING can come between any request and its reply; if only pings arrive, the loop runs
        // until the read timeout.
        while (message.getNomFonction().equals("PING"))
            message = lire();
        return message;
    }

    @AfterEach
    void fermer() throws Exception {
        client.close();
        serveur.close();
        // join waits at most five seconds, so a daemon thread that doesn't stop won't block the
        // next test.
        demon.join(5000);
    }

    @Test
    void pingsAvecNumeroDeSerieSuspendusEnModeECFPuisRelancesParPingOn() throws Exception {
        connecter(false, 2);
        ExchangeMessage ping = lire();
        assertEquals("PING", ping.getNomFonction());
        // The first ping carries DaemonConfiguration.serialNumber as its buffer, and by then
        // DemonMain's status reads CONNECTED.
        assertEquals(DaemonConfiguration.serialNumber, ping.getBuffer());
        assertEquals("CONNECTED", DemonMain.getStatus().get("DESCRIPTION"));

        envoyer("KEEPALIVE", "", "");
        assertEquals("keepAlive", lireReponse().getNomFonction());
        // With modeECF 2, no ping follows the keepAlive reply, so seven seconds of silence end in
        // SocketTimeoutException; PINGON then brings the pings back.
        client.setSoTimeout(7000);
        assertThrows(SocketTimeoutException.class, this::lire);

        envoyer("PINGON", "", "");
        assertEquals("PING", lire().getNomFonction());
    }

    @ParameterizedTest
    @ValueSource(strings = { "AES", "Blowfish" })
    void echangeChiffreApresAccess(String algorithme) throws Exception {
        connecter(true, 0);
        KeyPairGenerator generateur = KeyPairGenerator.getInstance("RSA");
        generateur.initialize(2048);
        KeyPair rsa = generateur.generateKeyPair();
        // Une réponse avant ACCESS, quand la clé du serveur est encore inconnue, ne laisse pas la session en clair
        envoyer("KEEPALIVE", "", "");
        envoyer("ACCESS", "<publicKey>" + Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded()) + "</publicKey><algorithm>" + algorithme + "</algorithm>", "");

        String buffer = lireReponse().getBuffer();
        assertTrue(buffer.startsWith("<buffer algorithm=\"" + algorithme + "\""), buffer);
        // 6 is the length of ' key="', so debut points at the first character of the sealed
        // session key, which runs to the next quote.
        int debut = buffer.indexOf(" key=\"") + 6;
        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsaCipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        // The daemon sealed the session key with the RSA public key sent in ACCESS, so the test's
        // private key recovers the raw key bytes.
        SecretKeySpec cle = new SecretKeySpec(rsaCipher.doFinal(Base64.getDecoder().decode(buffer.substring(debut, buffer.indexOf('"', debut)))), algorithme);
        Cipher cipher = Cipher.getInstance(algorithme);
        cipher.init(Cipher.ENCRYPT_MODE, cle);
        // An encrypted request puts '#' before the Base64 cipher text of the function name, wraps
        // the encrypted buffer in <buffer> and puts the encrypted arguments, here an empty string,
        // inside CRYPTE[...].
        envoyer("#" + Base64.getEncoder().encodeToString(cipher.doFinal("IMPULSION".getBytes())),
                "<buffer>" + Base64.getEncoder().encodeToString(cipher.doFinal("<a>secret</a>".getBytes())) + "</buffer>",
                "CRYPTE[" + Base64.getEncoder().encodeToString(cipher.doFinal("".getBytes())) + "]");

        ExchangeMessage reponse = lireReponse();
        // The reply's function name comes back in plain lowercase even though the request name was
        // encrypted.
        assertEquals("impulsion", reponse.getNomFonction());
        String chiffre = reponse.getBuffer();
        // Once the key has been sent, replies show it as ***; the cipher text lies between the
        // first '>' and the last '<'.
        assertTrue(chiffre.startsWith("<buffer key=\"***\">"), chiffre);
        cipher.init(Cipher.DECRYPT_MODE, cle);
        assertEquals("<a>secret</a>", new String(cipher.doFinal(Base64.getDecoder().decode(chiffre.substring(chiffre.indexOf('>') + 1, chiffre.lastIndexOf('<'))))));
    }

    @Test
    void sessionRepriseSurDeNouveauxFluxApresInactivite() throws Exception {
        serveur = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Le délai d'inactivité de 5 minutes est ramené à 2 secondes
        demon = new Thread(() -> new ConnexionSocket_Demon(InetAddress.getLoopbackAddress(), serveur.getLocalPort(), false, 2,
                new DaemonGuiTools(null, null, null, null, false)) {
            @Override
            public void run() {
                try {
                    // The timeout is set at the start of run, after the constructor has prepared
                    // sock and before super.run first reads from it.
                    sock.setSoTimeout(2000);
                } catch (SocketException e) {
                    // run can't throw the checked SocketException, so the exception is rethrown
                    // unchecked and ends the daemon thread.
                    throw new IllegalStateException(e);
                }
                super.run();
            }
        });
        accepter();
        envoyer("KEEPALIVE", "", "");
        assertEquals("keepAlive", lireReponse().getNomFonction());

        // Le démon rouvre ses flux après l'inactivité, le serveur fait de même
        in = new ObjectInputStream(client.getInputStream());
        out = new ObjectOutputStream(client.getOutputStream());
        envoyer("VERSION", "", "");
        // A reply to VERSION on the new streams shows that the session survived the inactivity.
        assertEquals("getVersion", lireReponse().getNomFonction());
    }

    @Test
    void disconnectRepondPuisTermineLaSession() throws Exception {
        connecter(false, 0);
        envoyer("DISCONNECT", "", "");
        assertEquals("disconnect", lireReponse().getNomFonction());
        demon.join(5000);
        // The daemon thread ends by itself after answering DISCONNECT, well before the five-second
        // join runs out.
        assertFalse(demon.isAlive());
        // The daemon has closed its end, so reading reaches end of stream, which ObjectInputStream
        // reports as EOFException.
        assertThrows(EOFException.class, this::lireReponse);
    }

    @Test
    void questionsRepondues() throws Exception {
        connecter(false, 0);
        envoyer("POSERQUESTION", "<question>Continuer ?</question>", "");
        Utilisateur.cliquer("Oui");
        // For POSERQUESTION, Oui answers "1".
        assertEquals("1", lireReponse().getBuffer());
        envoyer("POSERQUESTION2", "<question>Lequel ?</question><choix>A</choix><choix>B</choix>", "");
        Utilisateur.choisir(1);
        Utilisateur.cliquer("OK");
        // For POSERQUESTION2, the answer is the index picked in the combo box: choisir(1) gives
        // "1".
        assertEquals("1", lireReponse().getBuffer());
        envoyer("POSERQUESTION3", "<question>Nom ?</question>", "");
        Utilisateur.saisir("Martin");
        Utilisateur.cliquer("OK");
        ExchangeMessage reponse = lireReponse();
        assertEquals("poserQuestion", reponse.getNomFonction());
        // For POSERQUESTION3, the typed text comes back as the buffer of a poserQuestion reply.
        assertEquals("Martin", reponse.getBuffer());
    }

    @Test
    void questionsEnModeSilencieuxSansFenetre() throws Exception {
        connecter(false, 0);
        // modeSilencieux is a shared static flag, restored in finally. In silent mode no window
        // opens, and the answers are index 0, empty text and an empty reponse element.
        DaemonConfiguration.modeSilencieux = true;
        try {
            envoyer("POSERQUESTION2", "<question>Lequel ?</question><choix>A</choix><choix>B</choix>", "");
            assertEquals("0", lireReponse().getBuffer());
            envoyer("POSERQUESTION3", "<question>Nom ?</question>", "");
            assertEquals("", lireReponse().getBuffer());
            envoyer("CONFIRMDIALOG", "<message>Valider ?</message>", "");
            assertEquals("<reponse></reponse>", lireReponse().getBuffer());
        } finally {
            DaemonConfiguration.modeSilencieux = false;
        }
    }
}
