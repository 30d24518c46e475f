/*
 * Checks WebSocketClientEndpoint against an embedded Tomcat hosting the test endpoint /fse. The
 * endpoint sends a VERSION request as soon as the client connects and queues every text it
 * receives. The test reads the client's answer from that queue, sends an unknown function, then
 * closes the session and checks that CardReaderActivity's status moves from 2 to 1.
 */
package fr.pelneno.cardreader.client.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelneno.TraitementSVTest;
import fr.pelneno.cardreader.client.CardReaderActivity;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.catalina.Context;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.websocket.server.WsSci;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class WebSocketClientEndpointTest {

    /**
     * Static, because the container creates the endpoint instances; both fields carry data from
     * container threads to the test thread, and session is volatile for that reason.
     */
    static final BlockingQueue<String> recus = new LinkedBlockingQueue<>();
    static volatile Session session;

    /**
     * Serveur FSE du test : envoie VERSION à l'ouverture et garde les réponses
     */
    @ServerEndpoint("/fse")
    public static class Serveur {
        @OnOpen
        public void open(Session s) throws Exception {
            session = s;
            s.getBasicRemote().sendText("<message><function><name>VERSION</name><buffer></buffer><arguments></arguments></function></message>");
        }

        @OnMessage
        public void message(String texte) {
            recus.add(texte);
        }
    }

    @Test
    @Timeout(30)
    void versionRecueEtReponduParWebSocketPuisFinDeSession(@TempDir Path dossier) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(dossier.toString());
        // Port 0 lets the system pick a free port, which getLocalPort reads back after start.
        tomcat.setPort(0);
        tomcat.getConnector();
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "default", new DefaultServlet());
        context.addServletMappingDecoded("/", "default");
        // WsSci adds WebSocket support to the context and registers the annotated Serveur class.
        context.addServletContainerInitializer(new WsSci(), Set.of(Serveur.class));
        tomcat.start();
        try {
            new WebSocketClientEndpoint(TraitementSVTest.sansFenetre()).connect("ws://localhost:" + tomcat.getConnector().getLocalPort() + "/fse");

            // poll returns null if no message arrives within ten seconds; @Timeout(30) bounds the
            // whole test.
            String reponse = recus.poll(10, TimeUnit.SECONDS);
            assertTrue(reponse.startsWith("<message><function><name>getVersion</name><buffer><record><versionDemon>"), reponse);
            assertEquals(2, CardReaderActivity.getStatus());

            session.getBasicRemote().sendText("<message><function><name>PASUNEFONCTION</name><buffer></buffer><arguments></arguments></function></message>");
            reponse = recus.poll(10, TimeUnit.SECONDS);
            assertTrue(reponse.endsWith("<erreurglobale>-1</erreurglobale></function></message>"), reponse);

            session.close();
            CardReaderActivity.waitForStartConnexion();
            assertEquals(1, CardReaderActivity.getStatus());
        } finally {
            // stop and then destroy release the connector and the container even when an assertion
            // fails.
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
