package stubs;

import fr.pelneno.jfse.serveur.ExchangeMessage;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.catalina.Context;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.websocket.server.WsSci;

/**
 * STAND-IN for the FSE server, which commands other machines and is not rebuilt here.
 * It accepts the daemon on a TCP port (serialized ExchangeMessage on object streams), sends it
 * the functions it is given, one a line "NAME|BUFFER|ARGUMENTS" (from a file, then its standard
 * input), and prints every message it receives. With encryption (AES or BLOWFISH) it first sends
 * ACCESS with its RSA public key, unseals the session key of the reply and then sends the functions
 * encrypted and decrypts the replies; with OFF it sends them plain. The daemon may connect again:
 * each new connection becomes the current session. With WS it is a WebSocket server instead
 * (ws://localhost:PORT/fse): the functions go out as the XML of ExchangeMessage.toXML() and the
 * replies are printed as they come.
 *
 * Usage: FseServer PORT [AES|BLOWFISH|OFF|WS] [FUNCTIONS_FILE]
 */
public class FseServer {

    private static final Base64.Encoder B64 = Base64.getEncoder();
    private static final Base64.Decoder B64D = Base64.getMimeDecoder();

    private final String encryption;
    private final KeyPair rsa;
    private volatile ObjectOutputStream out;
    private volatile SecretKeySpec sessionKey;
    private static volatile Session wsSession;

    FseServer(String encryption) throws Exception {
        this.encryption = encryption.toUpperCase();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.rsa = generator.generateKeyPair();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        FseServer server = new FseServer(args.length > 1 ? args[1] : "AES");
        if (server.encryption.equals("WS"))
            startWebSocket(port);
        else
            server.acceptTcp(port);
        if (args.length > 2)
            server.sendAll(new FileReader(args[2]));
        server.sendAll(new InputStreamReader(System.in));
        Thread.sleep(2000);
        System.exit(0);
    }

    private static void startWebSocket(int port) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new java.io.File(System.getProperty("java.io.tmpdir"), "fse-stub." + port).getAbsolutePath());
        tomcat.setPort(port);
        tomcat.getConnector();
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "default", new DefaultServlet());
        context.addServletMappingDecoded("/", "default");
        context.addServletContainerInitializer(new WsSci(), Set.of(WebSocketEndpoint.class));
        tomcat.start();
        System.out.println("FSE server stand-in listening on ws://localhost:" + port + "/fse");
    }

    @ServerEndpoint("/fse")
    public static class WebSocketEndpoint {
        @OnOpen
        public void open(Session session) {
            System.out.println("CONNECTED " + session.getId());
            wsSession = session;
        }

        @OnMessage
        public void message(String text) {
            System.out.println("RECEIVED " + text);
        }

        @OnClose
        public void close(Session session) {
            System.out.println("SESSION ENDED " + session.getId());
            if (wsSession == session)
                wsSession = null;
        }
    }

    private void acceptTcp(int port) throws Exception {
        ServerSocket serverSocket = new ServerSocket(port);
        System.out.println("FSE server stand-in listening on port " + port);
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    session(serverSocket.accept());
                } catch (Exception e) {
                    System.out.println("SESSION ENDED: " + e);
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private void sendAll(Reader reader) throws Exception {
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            if (line.isBlank())
                continue;
            String[] parts = line.split("\\|", 3);
            while (encryption.equals("WS") ? wsSession == null : (out == null || (!encryption.equals("OFF") && sessionKey == null)))
                Thread.sleep(100);
            send(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
        }
    }

    private void session(Socket socket) throws Exception {
        System.out.println("CONNECTED " + socket.getRemoteSocketAddress());
        sessionKey = null;
        ObjectOutputStream output = new ObjectOutputStream(socket.getOutputStream());
        ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
        out = output;
        if (!encryption.equals("OFF"))
            write(message("ACCESS", "<publicKey>" + B64.encodeToString(rsa.getPublic().getEncoded()) + "</publicKey><algorithm>" + encryption + "</algorithm>", ""));
        try {
            while (true) {
                ExchangeMessage message = (ExchangeMessage) in.readObject();
                String buffer = message.getBuffer();
                if (buffer != null && buffer.startsWith("<buffer ")) {
                    if (buffer.contains(" key=\"") && !buffer.contains("key=\"***\"")) {
                        String sealed = buffer.substring(buffer.indexOf(" key=\"") + 6, buffer.indexOf('"', buffer.indexOf(" key=\"") + 6));
                        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                        cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
                        sessionKey = new SecretKeySpec(cipher.doFinal(B64D.decode(sealed)), encryption.equals("AES") ? "AES" : "Blowfish");
                        System.out.println("SESSION KEY " + sessionKey.getAlgorithm());
                    }
                    buffer = new String(crypt(Cipher.DECRYPT_MODE, B64D.decode(buffer.substring(buffer.indexOf('>') + 1, buffer.lastIndexOf('<')))));
                }
                System.out.println("RECEIVED " + message.getNomFonction() + " erreurApi=" + message.getErreurApi() + " erreurglobale=" + message.getErreurglobale() + " buffer=" + buffer);
            }
        } finally {
            if (out == output)
                out = null;
            socket.close();
        }
    }

    private void send(String name, String buffer, String arguments) throws Exception {
        if (encryption.equals("WS")) {
            wsSession.getBasicRemote().sendText(message(name, buffer, arguments).toXML());
        } else if (sessionKey == null) {
            write(message(name, buffer, arguments));
        } else {
            write(message("#" + encode(name), "<buffer>" + encode(buffer) + "</buffer>", "CRYPTE[" + encode(arguments) + "]"));
        }
        System.out.println("SENT " + name);
    }

    private String encode(String text) throws Exception {
        return B64.encodeToString(crypt(Cipher.ENCRYPT_MODE, text.getBytes()));
    }

    private byte[] crypt(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(sessionKey.getAlgorithm());
        cipher.init(mode, sessionKey);
        return cipher.doFinal(data);
    }

    private void write(ExchangeMessage message) throws Exception {
        synchronized (out) {
            out.writeObject(message);
            out.flush();
        }
    }

    static ExchangeMessage message(String name, String buffer, String arguments) {
        ExchangeMessage message = new ExchangeMessage();
        message.setNomFonction(name);
        message.setBuffer(buffer);
        message.setArguments(arguments);
        return message;
    }
}
