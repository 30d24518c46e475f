/*
 * Checks that ConnexionSocket_Serveur.sendXMLRequest calls a method on the XML-RPC server named by
 * DaemonConfiguration, passing the non-null parameters in order. An Apache XML-RPC WebServer on a
 * free loopback port exposes Facturation. Its recevoir method records its arguments in the static
 * queue recus, which the test reads.
 */
package fr.pelneno.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.pelneno.DaemonConfiguration;
import fr.pelneno.DemonMain;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;
import org.junit.jupiter.api.Test;

class ConnexionSocketServeurTest {

    /**
     * The queue is static and thread-safe because PropertyHandlerMapping makes its own Facturation
     * instance and calls it on a server thread.
     */
    static final BlockingQueue<List<Object>> recus = new LinkedBlockingQueue<>();

    /**
     * Serveur XML-RPC du test
     */
    public static class Facturation {
        public int recevoir(String identifiant, String arguments, int etablissement) {
            recus.add(List.of(identifiant, arguments, etablissement));
            return 0;
        }
    }

    @Test
    void requeteXmlRpcAvecLesParametresDansLOrdreSansLesNuls() throws Exception {
        WebServer serveur = new WebServer(0, InetAddress.getLoopbackAddress());
        PropertyHandlerMapping mapping = new PropertyHandlerMapping();
        mapping.addHandler("Facturation", Facturation.class);
        serveur.getXmlRpcServer().setHandlerMapping(mapping);
        serveur.start();
        DaemonConfiguration.adresseServeur = InetAddress.getLoopbackAddress();
        DaemonConfiguration.portServeurXmlRPC = serveur.getPort();
        try {
            // The null after the method name doesn't reach the server; the three remaining values
            // match recevoir(String, String, int).
            new ConnexionSocket_Serveur(new DemonMain()).sendXMLRequest("Facturation", "recevoir", null, "SV1", "<args/>", 12);
            // poll waits up to ten seconds and gives null on timeout, so a call that never arrives
            // fails the assertion instead of hanging.
            assertEquals(List.of("SV1", "<args/>", 12), recus.poll(10, TimeUnit.SECONDS));
        } finally {
            serveur.shutdown();
            DaemonConfiguration.adresseServeur = null;
        }
    }
}
