/*
 * Client side of a WebSocket link to the server. connect registers this annotated instance with
 * the container, which then calls the lifecycle methods on it. Each callback moves the shared
 * CardReaderActivity status: 2 on open, 3 while a message is processed, and 1 on close or error.
 * Every text message goes to a new TraitementSV, and any non-null reply is sent back as XML on the
 * same session if it is still open.
 */
package fr.pelneno.cardreader.client.websocket;

import fr.pelneno.DaemonConfiguration;
import fr.pelneno.TraitementSV;
import fr.pelneno.cardreader.client.CardReaderActivity;
import fr.pelneno.gui.DaemonGuiTools;
import fr.pelneno.jfse.serveur.ExchangeMessage;

import java.net.URI;

import javax.websocket.ClientEndpoint;
import javax.websocket.ContainerProvider;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Connexion WebSocket au serveur FSE : chaque message texte est traité par TraitementSV et la réponse renvoyée en XML
 */
@ClientEndpoint
public class WebSocketClientEndpoint {

    public static final Logger logger = LogManager.getLogger(WebSocketClientEndpoint.class);

    private final DaemonGuiTools daemonGuiTools;

    public WebSocketClientEndpoint(DaemonGuiTools daemonGuiTools) {
        this.daemonGuiTools = daemonGuiTools;
    }

    /**
     * Ouvre la session ; lève une exception si le serveur est absent
     */
    public void connect(String uri) throws Exception {
        // The container uses this very instance as the endpoint, so the callbacks below run with
        // the daemonGuiTools given to the constructor.
        ContainerProvider.getWebSocketContainer().connectToServer(this, new URI(uri));
    }

    @OnOpen
    public void onOpen(Session session) {
        logger.info("Connexion WebSocket [OK]");
        CardReaderActivity.setStatus(2);
    }

    @OnMessage
    public void onMessage(String message, Session session) throws Exception {
        CardReaderActivity.setStatus(3);
        ExchangeMessage reponse = new TraitementSV(null, DaemonConfiguration.modeECF, daemonGuiTools).processMessage(message);
        // Goes back to 2 only if the status is still 3. If a close or an error set it to 1 during
        // processing, that value is kept.
        if (CardReaderActivity.getStatus() == 3)
            CardReaderActivity.setStatus(2);
        if (reponse != null && session.isOpen())
            session.getBasicRemote().sendText(reponse.toXML());
    }

    @OnClose
    public void onClose(Session session) {
        logger.info("Connexion WebSocket fermée");
        CardReaderActivity.setStatus(1);
    }

    @OnError
    public void onError(Session session, Throwable t) {
        logger.error("Erreur WebSocket : ", t);
        CardReaderActivity.setStatus(1);
    }
}
