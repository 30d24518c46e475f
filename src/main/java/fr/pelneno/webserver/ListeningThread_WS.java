/*
 * Starts an Apache XML-RPC web server on the given port and exposes the CLM class under the
 * handler name "CLM". The constructor does all the work, logs the port once the server has started
 * and keeps no reference to it.
 */
package fr.pelneno.webserver;

import fr.pelneno.DemonMain;
import fr.pelneno.xmlRPCServeur.CLM;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;

/**
 * Serveur web XML-RPC (gestionnaire CLM), démarré par le constructeur
 */
public class ListeningThread_WS {

    public static final Logger logger = LogManager.getLogger(ListeningThread_WS.class);

    public ListeningThread_WS(int port, DemonMain demonMain, boolean useProgramDataConfigFile, boolean saveIntoProgramData) throws Exception {
        WebServer webServer = new WebServer(port);
        PropertyHandlerMapping mapping = new PropertyHandlerMapping();
        mapping.addHandler("CLM", CLM.class);
        webServer.getXmlRpcServer().setHandlerMapping(mapping);
        XmlRpcServerConfigImpl config = (XmlRpcServerConfigImpl) webServer.getXmlRpcServer().getConfig();
        // Extensions let client and server exchange types beyond the base XML-RPC specification,
        // such as null values and longs.
        config.setEnabledForExtensions(true);
        webServer.start();
        logger.info("Serveur web XML-RPC : écoute sur le port " + port);
    }
}
