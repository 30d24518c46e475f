/*
 * Carries out each server function for the daemon. Most functions go through appelApi: the
 * message's buffer and arguments are passed, together with the CPS and Vitale reader resources, to
 * FsvWrapper.appel. The library's output and return code then go to repondre, which builds the
 * ExchangeMessage, sends it on the TCP socket when there is one, updates the main window and
 * returns it to the caller. The other functions run locally: reading a code from a serial port,
 * webcam or prompt, asking for the holder code, managing virtual cards, reading the CPS
 * certificate, and closing or securing the session.
 */
package fr.pelneno.cardreader.services;

import com.cegedim.clm.cryptolib.model.CPSCard;
import com.fazecast.jSerialComm.SerialPort;
import com.github.sarxos.webcam.Webcam;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import fr.pelneno.DaemonConfiguration;
import fr.pelneno.DemonMain;
import fr.pelneno.TraitementSV;
import fr.pelneno.cardreader.client.CardReaderActivity;
import fr.pelneno.crypto.CertificateTools;
import fr.pelneno.fse.tools.fsv.library.FsvWrapper;
import fr.pelneno.fse.tools.fsv.library.StreamSV;
import fr.pelneno.gui.DaemonGuiTools;
import fr.pelneno.jfse.serveur.ExchangeMessage;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;
import fr.pelneno.socket.ConnexionSocket_Demon;
import fr.pelneno.utils.CartesVirtuelles;
import fr.pelneno.utils.Utilitaires;
import fr.pelneno.xmlRPCServeur.CLM;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Traitements des fonctions du serveur FSE ; les fonctions Sesam-Vitale passent par la librairie native (JNA)
 */
public class MessageProcessingJNA implements MessageProcessingInterface {

    public static final Logger logger = LogManager.getLogger(MessageProcessingJNA.class);

    /**
     * Durée maximale de lecture d'un code (port série, webcam) ; sous Linux, jSerialComm n'attend pas plus de 25 500 ms
     */
    private static final int CONST_TIMEOUT_SCAN = 25000;

    /**
     * May be null. Every use in this class is guarded, and without a socket the replies are only
     * returned to the caller, never sent.
     */
    private final ConnexionSocket_Demon sckDemon;
    private final DaemonGuiTools daemonGuiTools;
    private final Utilitaires util = new Utilitaires();
    private final Base64 b64 = new Base64();

    public MessageProcessingJNA(ConnexionSocket_Demon sckDemon, DaemonGuiTools daemonGuiTools) {
        this.sckDemon = sckDemon;
        this.daemonGuiTools = daemonGuiTools;
    }

    /**
     * Contenu XML du buffer du message
     */
    private String getBuffer(Element root) {
        // Serializes the children of function/buffer (text and elements) back to XML text, so
        // nested markup reaches the library as a string. A missing buffer gives "", but a message
        // with no function child throws NullPointerException here.
        Element buffer = root.getChild("function").getChild("buffer");
        return buffer == null ? "" : new XMLOutputter().outputString(buffer.getContent());
    }

    private String getArguments(Element root) {
        // getChildText returns null when arguments is absent; mapping that to "" means the library
        // always receives a string.
        String arguments = root.getChild("function").getChildText("arguments");
        return arguments == null ? "" : arguments;
    }

    /**
     * Construit la réponse, l'envoie au serveur et l'affiche dans la fenêtre principale
     */
    private ExchangeMessage repondre(String fonction, String buffer, int erreurApi, int erreurGlobale) {
        if (daemonGuiTools.getDaemonFrame() != null)
            daemonGuiTools.getDaemonFrame().setFonctionExecutee(fonction);
        // The same message object is both sent on the socket and returned, so the caller gets
        // exactly what went out.
        ExchangeMessage out = MessageProcessingTools.generateRequest(fonction, buffer, erreurApi, erreurGlobale);
        if (sckDemon != null)
            sckDemon.sendCommand(out);
        if (daemonGuiTools.getDaemonFrame() != null)
            daemonGuiTools.getDaemonFrame().setErreur(erreurGlobale != 0 ? erreurGlobale : erreurApi);
        return out;
    }

    /**
     * Appel de la librairie Sesam-Vitale avec les ressources lecteur, la fenêtre d'attente affichée (hors mode silencieux)
     */
    private StreamSV appelLibrairie(String fonction, String buffer, String arguments) {
        logger.info("Execution de la fonction : " + fonction);
        // The same flag decides both showing and hiding, so this call hides the busy window only
        // if it showed it.
        boolean afficher = !DaemonConfiguration.modeSilencieux && daemonGuiTools.getBusyFrame() != null;
        if (afficher)
            daemonGuiTools.getBusyFrame().setVisible(true);
        try {
            return FsvWrapper.appel(fonction, DemonMain.getRessourceLecteurCPS(true), DemonMain.getRessourceLecteurVitale(true), buffer, arguments);
        } finally {
            // This runs in finally, so the busy window is hidden even when the native call throws,
            // UnsatisfiedLinkError included.
            if (afficher)
                daemonGuiTools.getBusyFrame().setVisible(false);
        }
    }

    /**
     * Route commune des fonctions Sesam-Vitale : la sortie de la librairie en buffer, son code retour en erreur API
     */
    private ExchangeMessage appelApi(String fonction, Element root) {
        try {
            StreamSV stream = appelLibrairie(fonction, getBuffer(root), getArguments(root));
            // The library's return code travels as the API error while the global error stays 0,
            // so a failure reported by the library is passed on and not counted as a daemon
            // failure.
            return repondre(fonction, stream.getBuffer(), stream.getError(), 0);
        } catch (Exception | UnsatisfiedLinkError e) {
            // Any exception or missing native library, including a message with no function child,
            // is answered with an empty buffer and global error -1 instead of being propagated.
            logger.error("Erreur lors de l'appel de la fonction " + fonction, e);
            return repondre(fonction, "", 0, -1);
        }
    }

    @Override
    public ExchangeMessage CLM_GenericCall(Element root) {
        // The buffer XML is encoded as UTF-8 and then Base64 before the CLM call, and the result
        // is Base64-decoded back to UTF-8 text. A null result buffer becomes "". Nothing is caught
        // here, so failures reach the caller.
        StreamSV stream = new CLM().genericCall(b64.encode(getBuffer(root).getBytes(StandardCharsets.UTF_8)));
        String buffer = stream.getBuffer() == null ? "" : new String(b64.decode(stream.getBuffer()), StandardCharsets.UTF_8);
        return repondre("CLM_GenericCall", buffer, stream.getError(), 0);
    }

    @Override
    public ExchangeMessage COMMON_Disconnect() {
        // The reply is built and sent before fermerSession, so it still goes out while the socket
        // is open.
        ExchangeMessage out = repondre("disconnect", "", 0, 0);
        fermerSession();
        return out;
    }

    /**
     * Termine la session TCP : la boucle de lecture s'arrête et DemonMain se reconnecte (sauf arrêt demandé)
     */
    private void fermerSession() {
        if (sckDemon != null) {
            // The flag is set before the close, so it is already visible when the close makes a
            // read blocked on the socket fail.
            sckDemon.setShutdown(true);
            try {
                sckDemon.sock.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void COMMON_Shutdown() {
        logger.info("Arrêt du lecteur de cartes demandé par le serveur");
        // The setter also calls notifyAll, which wakes any thread waiting in
        // CardReaderActivity.waitForStartConnexion.
        CardReaderActivity.setStartConnexion(false);
        if (daemonGuiTools.getDemonMain() != null)
            daemonGuiTools.getDemonMain().setShutdown(true);
        DaemonConfiguration.nettoyageFichierMultiMode();
        fermerSession();
    }

    @Override
    public void SV_Access(Element root) {
        if (sckDemon == null)
            return;
        // Expects a buffer with algorithm and publicKey children. A missing buffer throws
        // NullPointerException here, and nothing in this method catches it.
        Element buffer = root.getChild("function").getChild("buffer");
        // Any value other than AES (case-insensitive) selects BLOWFISH, including a missing
        // algorithm: getChildTextTrim then gives null, and equalsIgnoreCase(null) is false.
        sckDemon.securityDialect = "AES".equalsIgnoreCase(buffer.getChildTextTrim("algorithm")) ? "AES" : "BLOWFISH";
        sckDemon.setRSAPublicKey(b64.decode(buffer.getChildTextTrim("publicKey")));
        // Le premier envoi chiffré transmet la clé de session scellée par la clé RSA du serveur
        ExchangeMessage out = MessageProcessingTools.generateRequest("access", "", 0, 0);
        // Sent directly instead of through repondre, so the main window is not updated and no
        // reply is returned to the caller.
        sckDemon.sendCommand(out, true, sckDemon.modeECF);
    }

    @Override
    public void COMMON_PingOn() {
        // Sets status 2 only when a ping handler exists; no reply message is produced.
        if (sckDemon != null && sckDemon.pingServer != null)
            sckDemon.pingServer.setStatut(2);
    }

    @Override
    public ExchangeMessage COMMON_KeepAlive() {
        return repondre("keepAlive", "", 0, 0);
    }

    @Override
    public ExchangeMessage COMMON_Impulsion(Element root) {
        return repondre("impulsion", getBuffer(root), 0, 0);
    }

    @Override
    public ExchangeMessage COMMON_KillProgressBarFrame() {
        if (daemonGuiTools.getProgressBarFrame() != null)
            daemonGuiTools.getProgressBarFrame().setVisible(false);
        return repondre("killProgressBar", "", 0, 0);
    }

    @Override
    public ExchangeMessage COMMON_GetCPSRessource(Element root) {
        // The reader resource is XML-escaped so that it can sit inside the reply's XML buffer.
        return repondre("getCPSRessource", util.xmlFormat(DemonMain.getRessourceLecteurCPS(true, true)), 0, 0);
    }

    @Override
    public ExchangeMessage SV_MapPCSC(Element root) {
        StringBuilder buffer = new StringBuilder();
        if (daemonGuiTools.getDemonMain() != null) {
            // Copying into a TreeMap sorts the readers by number: keys 3, 1, 2 come out as
            // num="1", then "2", then "3". With no DemonMain the buffer is empty, but the reply
            // still reports success.
            for (Map.Entry<Integer, String> lecteur : new TreeMap<>(daemonGuiTools.getDemonMain().mapPCSC).entrySet())
                buffer.append("<lecteur num=\"").append(lecteur.getKey()).append("\">").append(util.xmlFormat(lecteur.getValue())).append("</lecteur>");
        }
        return repondre("mapPCSC", buffer.toString(), 0, 0);
    }

    @Override
    public ExchangeMessage COMMON_GetCodePorteur(Element root) {
        // The modal dialog blocks this thread until the user answers; 8 is only the field's
        // display width in columns.
        JPasswordField saisie = new JPasswordField(8);
        int choix = JOptionPane.showConfirmDialog(null, saisie, "Saisissez le code porteur de la carte CPS", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        // Cancel or closing the dialog gives an empty buffer with global error -1.
        if (choix != JOptionPane.OK_OPTION)
            return repondre("getCodePorteur", "", 0, -1);
        return repondre("getCodePorteur", util.xmlFormat(new String(saisie.getPassword())), 0, 0);
    }

    @Override
    public ExchangeMessage COMMON_ScanCode() {
        String code = null;
        try {
            // The configured reader type picks the source. Any unlisted type falls back to a
            // manual input dialog, and Cancel there returns null.
            switch (DaemonConfiguration.qrCodeReaderType) {
                case DaemonConfiguration.CONST_QRCODEREADER_COM -> code = lireCodePortSerie();
                case DaemonConfiguration.CONST_QRCODEREADER_WEBCAM -> code = lireCodeWebcam();
                case DaemonConfiguration.CONST_QRCODEREADER_ESKAP -> {
                    StreamSV stream = appelLibrairie("ESKAP_GenericCall", "", "");
                    // A non-zero library code leaves code null, which ends as a -1 reply.
                    if (stream.getError() == 0)
                        code = stream.getBuffer();
                }
                default -> code = JOptionPane.showInputDialog(null, "Scannez le code", "Lecture de code", JOptionPane.QUESTION_MESSAGE);
            }
        } catch (Exception | UnsatisfiedLinkError e) {
            // Any failure, including a missing native library, is only logged; it also leaves code
            // null, so the reply carries -1.
            logger.error("Impossible de lire le code", e);
        }
        if (code == null)
            return repondre("scanCode", "", 0, -1);
        // Surrounding whitespace is trimmed before the code is XML-escaped into the buffer.
        return repondre("scanCode", util.xmlFormat(code.trim()), 0, 0);
    }

    /**
     * Une ligne lue sur le port série du lecteur (qrCodeReaderName)
     */
    private String lireCodePortSerie() throws IOException {
        SerialPort port = SerialPort.getCommPort(DaemonConfiguration.qrCodeReaderName);
        // Semi-blocking reads wait up to CONST_TIMEOUT_SCAN ms for data; the port is closed in
        // finally whatever the outcome.
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, CONST_TIMEOUT_SCAN, 0);
        if (!port.openPort())
            throw new IOException("Impossible d'ouvrir le port " + DaemonConfiguration.qrCodeReaderName);
        try {
            // readLine returns the text before the first line end. If the stream ends before any
            // data arrives it returns null, which is reported as a scan failure.
            return new BufferedReader(new InputStreamReader(port.getInputStream(), StandardCharsets.UTF_8)).readLine();
        } finally {
            port.closePort();
        }
    }

    /**
     * Le premier code décodé (ZXing) dans les images de la webcam
     */
    private String lireCodeWebcam() throws InterruptedException {
        // When no camera is found, the exception raised here or by open reaches COMMON_ScanCode,
        // which logs it and replies -1.
        Webcam webcam = Webcam.getDefault();
        webcam.open();
        try {
            // Polls until a deadline: one frame every 200 ms plus decoding time, for at most 25 s,
            // so about 125 attempts at most.
            long fin = System.currentTimeMillis() + CONST_TIMEOUT_SCAN;
            while (System.currentTimeMillis() < fin) {
                BufferedImage image = webcam.getImage();
                if (image != null) {
                    try {
                        // decode throws NotFoundException when the frame holds no code; the
                        // exception is swallowed and the next frame is tried after the pause.
                        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)))).getText();
                    } catch (NotFoundException e) {
                    }
                }
                Thread.sleep(200);
            }
            // Reaching the deadline returns null, which COMMON_ScanCode reports as -1; the finally
            // block still releases the camera.
            return null;
        } finally {
            webcam.close();
        }
    }

    @Override
    public ExchangeMessage COMMON_ShowApiFrame(Element root, int type) {
        // With type 0 the window appears if either the SSV or the SRT setting is on; with any
        // other type only the STS setting counts.
        boolean afficher = (type == 0) ? (DaemonConfiguration.afficherGroupesInformationsSSV || DaemonConfiguration.afficherGroupesInformationsSRT) : DaemonConfiguration.afficherGroupesInformationsSTS;
        if (afficher) {
            // The reply does not wait for this window: it is sent at once, whether or not the
            // window was shown.
            JFrame frame = new JFrame(type == 0 ? "Groupes SSV / SRT" : "Groupes STS");
            JTextArea texte = new JTextArea(getBuffer(root), 25, 80);
            texte.setEditable(false);
            frame.add(new JScrollPane(texte));
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        }
        return repondre("showApiFrame", "", 0, 0);
    }

    @Override
    public ExchangeMessage SV_SetCarteVirtuelle(Element root) {
        // When virtual cards are disabled the request is refused with -1 and no library call is
        // made.
        if (!DaemonConfiguration.cartesVirtuelles)
            return repondre("setCarteVirtuelle", "", 0, -1);
        int rep = new CartesVirtuelles(FsvWrapper.getSocle()).setCarteVirtuelle(root.getChild("function").getChildTextTrim("buffer"));
        // The return code is echoed as the buffer text; a non-zero code such as 5 gives buffer "5"
        // and global error -1.
        return repondre("setCarteVirtuelle", "" + rep, 0, rep == 0 ? 0 : -1);
    }

    @Override
    public ExchangeMessage SV_DeleteCarteVirtuelle() {
        if (!DaemonConfiguration.cartesVirtuelles)
            return repondre("razCarteVirtuelle", "", 0, -1);
        int rep = new CartesVirtuelles(FsvWrapper.getSocle()).deleteCarteVirtuelle();
        return repondre("razCarteVirtuelle", "" + rep, 0, rep == 0 ? 0 : -1);
    }

    @Override
    public ExchangeMessage SV_GetCPSCertificate(Element root) {
        try {
            // Cards are cached per reader resource in the shared TraitementSV.cacheCartographie,
            // so a CPSCard is created only on the first request for each resource.
            String ressource = DemonMain.getRessourceLecteurCPS(true, true);
            CPSCard carte = TraitementSV.cacheCartographie.get(ressource);
            if (carte == null) {
                carte = new CPSCard(ressource);
                TraitementSV.cacheCartographie.put(ressource, carte);
            }
            X509Certificate certificat = carte.getCertificate();
            CertificateTools certificateTools = new CertificateTools();
            boolean expire = certificateTools.expirationCheck(certificat);
            boolean revoque = certificateTools.revocationCheck(certificat);
            // The certificate is sent as Base64 of its DER encoding, with 1/0 flags for expiry and
            // revocation; any exception, including one from those checks, leads to the -1 reply
            // below.
            return repondre("getCPSCertificate", "<certificat>" + b64.encode(certificat.getEncoded()) + "</certificat><expire>" + (expire ? 1 : 0) + "</expire><revoque>" + (revoque ? 1 : 0) + "</revoque>", 0, 0);
        } catch (Exception e) {
            logger.error("Impossible de lire le certificat de la carte CPS", e);
            return repondre("getCPSCertificate", "", 0, -1);
        }
    }

    @Override
    public ExchangeMessage APCV_AuthentifierUtilisateurProximite(Element root) {
        // This method and the ones that follow only pass a literal function name and the message
        // to appelApi. That string is what FsvWrapper.appel receives and what the window shows, so
        // renaming a method changes neither.
        return appelApi("APCV_AuthentifierUtilisateurProximite", root);
    }

    @Override
    public ExchangeMessage APCV_DetruireContexte(Element root) {
        return appelApi("APCV_DetruireContexte", root);
    }

    @Override
    public ExchangeMessage APCV_LectureCarteNFC(Element root) {
        return appelApi("APCV_LectureCarteNFC", root);
    }

    @Override
    public ExchangeMessage APCV_RestituerContexte(Element root) {
        return appelApi("APCV_RestituerContexte", root);
    }

    @Override
    public ExchangeMessage APCV_SignerVitale(Element root) {
        return appelApi("APCV_SignerVitale", root);
    }

    @Override
    public ExchangeMessage COMMON_GetZoneMessages(Element root) {
        return appelApi("COMMON_GetZoneMessages", root);
    }

    @Override
    public ExchangeMessage ESKAP_GenericCall(Element root) {
        return appelApi("ESKAP_GenericCall", root);
    }

    @Override
    public ExchangeMessage EVP_CreateSpotFile(Element root) {
        return appelApi("EVP_CreateSpotFile", root);
    }

    @Override
    public ExchangeMessage EVP_CreateSpotFileJson(Element root) {
        return appelApi("EVP_CreateSpotFileJson", root);
    }

    @Override
    public ExchangeMessage EVP_ExecuteSparam(Element root) {
        return appelApi("EVP_ExecuteSparam", root);
    }

    @Override
    public ExchangeMessage SRT_AnnulerModification(Element root) {
        return appelApi("SRT_AnnulerModification", root);
    }

    @Override
    public ExchangeMessage SRT_AppliquerRegle(Element root) {
        return appelApi("SRT_AppliquerRegle", root);
    }

    @Override
    public ExchangeMessage SRT_ConsulterDonnee(Element root) {
        return appelApi("SRT_ConsulterDonnee", root);
    }

    @Override
    public ExchangeMessage SRT_ConsulterDonneeListe(Element root) {
        return appelApi("SRT_ConsulterDonneeListe", root);
    }

    @Override
    public ExchangeMessage SRT_ControleComplet(Element root) {
        return appelApi("SRT_ControleComplet", root);
    }

    @Override
    public ExchangeMessage SRT_LireVersion(Element root) {
        return appelApi("SRT_LireVersion", root);
    }

    @Override
    public ExchangeMessage SRT_ModifierDonnee(Element root) {
        return appelApi("SRT_ModifierDonnee", root);
    }

    @Override
    public ExchangeMessage SRT_RechercheParMotCle(Element root) {
        return appelApi("SRT_RechercheParMotCle", root);
    }

    @Override
    public ExchangeMessage SRT_RechercherParFiltre(Element root) {
        return appelApi("SRT_RechercherParFiltre", root);
    }

    @Override
    public ExchangeMessage SRT_SauvegarderReferentiel(Element root) {
        return appelApi("SRT_SauvegarderReferentiel", root);
    }

    @Override
    public ExchangeMessage SSV_AjouterSignatureAssureFacture(Element root) {
        return appelApi("SSV_AjouterSignatureAssureFacture", root);
    }

    @Override
    public ExchangeMessage SSV_CalculerHashFactureAssure(Element root) {
        return appelApi("SSV_CalculerHashFactureAssure", root);
    }

    @Override
    public ExchangeMessage SSV_ChargerAppli(Element root) {
        return appelApi("SSV_ChargerAppli", root);
    }

    @Override
    public ExchangeMessage SSV_ChargerDonneesTLA(Element root) {
        return appelApi("SSV_ChargerDonneesTLA", root);
    }

    @Override
    public ExchangeMessage SSV_ChargerFacturesPdt(Element root) {
        return appelApi("SSV_ChargerFacturesPdt", root);
    }

    @Override
    public ExchangeMessage SSV_ChiffrerFacture(Element root) {
        return appelApi("SSV_ChiffrerFacture", root);
    }

    @Override
    public ExchangeMessage SSV_DechargerBeneficiaires(Element root) {
        return appelApi("SSV_DechargerBeneficiaires", root);
    }

    @Override
    public ExchangeMessage SSV_DechargerFacturePdt(Element root) {
        return appelApi("SSV_DechargerFacturePdt", root);
    }

    @Override
    public ExchangeMessage SSV_DechargerFseTLA(Element root) {
        return appelApi("SSV_DechargerFseTLA", root);
    }

    @Override
    public ExchangeMessage SSV_EffacerTLA(Element root) {
        return appelApi("SSV_EffacerTLA", root);
    }

    @Override
    public ExchangeMessage SSV_FormaterFactures(Element root) {
        return appelApi("SSV_FormaterFactures", root);
    }

    @Override
    public ExchangeMessage SSV_FormaterFactures2(Element root) {
        return appelApi("SSV_FormaterFactures2", root);
    }

    @Override
    public ExchangeMessage SSV_FormaterFichier(Element root) {
        return appelApi("SSV_FormaterFichier", root);
    }

    @Override
    public ExchangeMessage SSV_FormaterLot(Element root) {
        return appelApi("SSV_FormaterLot", root);
    }

    @Override
    public ExchangeMessage SSV_FormaterLot2(Element root) {
        return appelApi("SSV_FormaterLot2", root);
    }

    @Override
    public ExchangeMessage SSV_IdentifierTLA(Element root) {
        return appelApi("SSV_IdentifierTLA", root);
    }

    @Override
    public ExchangeMessage SSV_LireCartePS(Element root) {
        return appelApi("SSV_LireCartePS", root);
    }

    @Override
    public ExchangeMessage SSV_LireConfig(Element root) {
        return appelApi("SSV_LireConfig", root);
    }

    @Override
    public ExchangeMessage SSV_LireDateLecteur(Element root) {
        return appelApi("SSV_LireDateLecteur", root);
    }

    @Override
    public ExchangeMessage SSV_LireDroitsVitale(Element root) {
        return appelApi("SSV_LireDroitsVitale", root);
    }

    @Override
    public ExchangeMessage SSV_MajDateLecteur(Element root) {
        return appelApi("SSV_MajDateLecteur", root);
    }

    @Override
    public ExchangeMessage SSV_SecuriserFacture(Element root, boolean add7) {
        // The flag only picks which library function name is passed; buffer, arguments and error
        // handling are the same for both.
        return appelApi(add7 ? "SSV_SecuriserFacture_ADD7" : "SSV_SecuriserFacture", root);
    }

    @Override
    public ExchangeMessage SSV_SignerFactureCPS(Element root) {
        return appelApi("SSV_SignerFactureCPS", root);
    }

    @Override
    public ExchangeMessage SSV_SignerFactureVitale(Element root) {
        return appelApi("SSV_SignerFactureVitale", root);
    }

    @Override
    public ExchangeMessage SSV_SignerLotCPS(Element root) {
        return appelApi("SSV_SignerLotCPS", root);
    }

    @Override
    public ExchangeMessage SSV_TraduireARL(Element root) {
        return appelApi("SSV_TraduireARL", root);
    }

    @Override
    public ExchangeMessage SSV_TraduireFse(Element root) {
        return appelApi("SSV_TraduireFse", root);
    }

    @Override
    public ExchangeMessage STS_Assistance(Element root) {
        return appelApi("STS_Assistance", root);
    }

    @Override
    public ExchangeMessage STS_LireVersion(Element root) {
        return appelApi("STS_LireVersion", root);
    }

    @Override
    public ExchangeMessage STS_Tarification(Element root) {
        return appelApi("STS_Tarification", root);
    }

    @Override
    public ExchangeMessage SV_RechercherCodeCCAM(Element root) {
        // Routed like the SSV and SRT functions above: a library failure code comes back as the
        // API error, while a thrown error becomes global -1.
        return appelApi("SV_RechercherCodeCCAM", root);
    }

    @Override
    public ExchangeMessage TSV_Adri(Element root) {
        return appelApi("TSV_Adri", root);
    }

    @Override
    public ExchangeMessage TSV_AdriHF(Element root) {
        return appelApi("TSV_AdriHF", root);
    }

    @Override
    public ExchangeMessage TSV_EtatAMC(Element root) {
        return appelApi("TSV_EtatAMC", root);
    }

    @Override
    public ExchangeMessage TSV_Imti(Element root) {
        return appelApi("TSV_Imti", root);
    }

    @Override
    public ExchangeMessage TSV_ImtiHF(Element root) {
        return appelApi("TSV_ImtiHF", root);
    }

    @Override
    public ExchangeMessage TSV_Insi(Element root) {
        return appelApi("TSV_Insi", root);
    }

    @Override
    public ExchangeMessage TSV_InterAMC(Element root) {
        return appelApi("TSV_InterAMC", root);
    }

    @Override
    public ExchangeMessage TSV_TpgAbonnement(Element root) {
        return appelApi("TSV_TpgAbonnement", root);
    }

    @Override
    public ExchangeMessage TSV_TpgClc(Element root) {
        return appelApi("TSV_TpgClc", root);
    }

    @Override
    public ExchangeMessage TSV_TpgConvention(Element root) {
        return appelApi("TSV_TpgConvention", root);
    }

    @Override
    public ExchangeMessage TSV_TpgIdb(Element root) {
        return appelApi("TSV_TpgIdb", root);
    }
}
