/*
 * Starts the daemon's two embedded HTTP services on free ports and calls them the way a browser or
 * an XML-RPC client would. TomcatTools builds a Tomcat that serves files from the htdocs folder
 * under user.dir, so the first test points user.dir at a temporary folder before building it.
 * ListeningThread_WS answers CLM.genericCall at /xmlrpc: it decodes a Base64 request and returns a
 * StreamSV.
 */
package fr.pelneno.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.pelneno.fse.tools.fsv.library.StreamSV;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.apache.catalina.startup.Tomcat;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebServerTest {

    private static int portLibre() throws Exception {
        // Port 0 picks a free port; the socket is closed on return so the server under test can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void tomcatSertLeScriptDuDossierHtdocs(@TempDir Path dossier) throws Exception {
        String userDir = System.getProperty("user.dir");
        // user.dir is a JVM-wide property, so it is set before TomcatTools is built and restored
        // in finally.
        System.setProperty("user.dir", dossier.toString());
        Tomcat tomcat = null;
        try {
            int port = portLibre();
            tomcat = new TomcatTools(port).tomcat;
            // Written after construction: Files.writeString needs htdocs to exist, so TomcatTools
            // has created that folder by then.
            Files.writeString(dossier.resolve("htdocs/daemonId.js"), "function getDaemonVersion() {return \"3.35\";}");
            tomcat.start();

            HttpResponse<String> reponse = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/daemonId.js")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, reponse.statusCode());
            assertEquals("function getDaemonVersion() {return \"3.35\";}", reponse.body());
        } finally {
            System.setProperty("user.dir", userDir);
            if (tomcat != null) {
                tomcat.stop();
                tomcat.destroy();
            }
        }
    }

    @Test
    void appelXmlRpcDuGestionnaireCLM() throws Exception {
        int port = portLibre();
        // No start call follows, so the constructor alone is enough for the server to answer on
        // the port.
        new ListeningThread_WS(port, null, false, false);
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL("http://localhost:" + port + "/xmlrpc"));
        // Extensions let the client read back the serialized StreamSV object, which plain XML-RPC
        // types can't carry.
        config.setEnabledForExtensions(true);
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);

        StreamSV reponse = (StreamSV) client.execute("CLM.genericCall", List.of(Base64.getEncoder().encodeToString("<requete/>".getBytes())));
        assertEquals(0, reponse.getError());
        String decode = new String(Base64.getDecoder().decode(reponse.getBuffer()), StandardCharsets.UTF_8);
        // The decoded answer wraps the request in one outer element; the text between the first
        // '>' and the last '<' is the request as sent.
        assertEquals("<requete/>", decode.substring(decode.indexOf('>') + 1, decode.lastIndexOf('<')));

        // A parameter that isn't valid Base64 gives a StreamSV with error 1 rather than an XML-RPC
        // fault.
        assertEquals(1, ((StreamSV) client.execute("CLM.genericCall", List.of("pas du base 64 !"))).getError());
    }
}
