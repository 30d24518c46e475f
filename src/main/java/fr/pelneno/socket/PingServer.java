/*
 * Starts a daemon thread from its own constructor. The thread sleeps for the interval, then writes
 * a PING message carrying the serial number to the server stream whenever the status is 2. Status
 * 1 keeps the loop sleeping without sending. Status 0, set through setStatut or after a failure,
 * ends the loop. Writes lock on the output stream, so they cannot interleave with other code that
 * synchronizes on the same object.
 */
package fr.pelneno.socket;

import fr.pelneno.DaemonConfiguration;
import fr.pelneno.jfse.serveur.ExchangeMessage;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Envoi périodique d'un PING au serveur FSE : statut 2 actif, 1 en pause, 0 arrêt
 */
public class PingServer extends Thread {

    public static final Logger logger = LogManager.getLogger(PingServer.class);

    /**
     * Volatile, so a change made through setStatut on another thread is seen at the next loop
     * check.
     */
    private volatile int statut;
    private final long intervalle;
    private final ObjectOutputStream fluxOut;
    private final Socket sock;

    public PingServer(int statut, long intervalle, ObjectOutputStream fluxOut, ObjectInputStream fluxIn, Socket sock) {
        this.statut = statut;
        this.intervalle = intervalle;
        this.fluxOut = fluxOut;
        this.sock = sock;
        // As a daemon thread, it does not keep the JVM running.
        setDaemon(true);
        setName("PingServer");
        start();
    }

    public void setStatut(int statut) {
        this.statut = statut;
    }

    @Override
    public void run() {
        // Connexion échouée : rien à faire
        if (fluxOut == null)
            return;
        while (statut != 0) {
            try {
                // The sleep comes first, so the first PING goes out one full interval after start.
                // A status change takes effect within at most one interval.
                Thread.sleep(intervalle);
                if (statut == 2) {
                    ExchangeMessage ping = new ExchangeMessage();
                    ping.setNomFonction("PING");
                    ping.setBuffer(DaemonConfiguration.serialNumber);
                    ping.setArguments("");
                    synchronized (fluxOut) {
                        fluxOut.writeObject(ping);
                        fluxOut.flush();
                    }
                }
            } catch (Exception e) {
                // Le serveur ne répond plus : la fermeture de la socket termine la session
                logger.warn("Impossible d'envoyer le PING au serveur : " + e.getMessage());
                // Any failure, including an interrupt during the sleep, stops the loop and closes
                // the socket. Errors from closing the socket are ignored.
                statut = 0;
                try {
                    sock.close();
                } catch (Exception e2) {
                }
            }
        }
    }
}
