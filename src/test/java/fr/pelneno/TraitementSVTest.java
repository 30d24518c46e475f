/*
 * Tests TraitementSV, which parses an XML exchange message, runs the named function and returns
 * the answer as an ExchangeMessage. Its static helpers are shared with other test classes:
 * sansFenetre gives a DaemonGuiTools without a DemonMain, chargerLibrairie points FsvWrapper at
 * the native library built into target, and traiter builds a message, processes it on a new
 * TraitementSV and returns the answer.
 */
package fr.pelneno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelneno.cardreader.client.CardReaderActivity;
import fr.pelneno.fse.tools.fsv.library.FsvWrapper;

import fr.pelneno.gui.DaemonGuiTools;
import fr.pelneno.jfse.serveur.ExchangeMessage;

import fr.pelneno.webServer.restapi.objects.MethodDatas;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TraitementSVTest {

    public static DaemonGuiTools sansFenetre() {
        // Every collaborator is null; tests that need a DemonMain, such as the SHUTDOWN test,
        // build their own DaemonGuiTools instead.
        return new DaemonGuiTools(null, null, null, null, false);
    }

    /**
     * Charge la librairie Sesam-Vitale de remplacement construite par le build
     */
    public static void chargerLibrairie(Path dossier, String sesamIni) throws Exception {
        Path socle = dossier.resolve("socle.properties");
        // basedir comes from the build; the file gives both the library path and the sesam.ini
        // path, which SETSESAMINIMODECAS and SETCARTEVIRTUELLE later edit.
        Files.writeString(socle, "fsv.library=" + new File(System.getProperty("basedir"), "target/libfsvstub.so").getAbsolutePath() + "\nsesam.ini=" + sesamIni + "\n");
        FsvWrapper.initializeSocleFromFile(socle.toFile());
    }

    public static ExchangeMessage traiter(String nom, String buffer, String arguments) {
        ExchangeMessage message = new ExchangeMessage();
        message.setNomFonction(nom);
        message.setBuffer(buffer);
        message.setArguments(arguments);
        // The message is serialized with toXML, so every call goes through the same XML parsing as
        // a real request.
        return new TraitementSV(null, 0, sansFenetre()).processMessage(message.toXML());
    }

    @Test
    void versionRepondLaVersionDuFichierVersionProperties() throws Exception {
        Properties version = new Properties();
        try (InputStream is = DemonMain.class.getResourceAsStream("/version.properties")) {
            version.load(is);
        }
        DemonMain.getDaemonVersion();

        ExchangeMessage reponse = traiter("version", "", "");

        // The answer is named getVersion, not version as requested.
        assertEquals("getVersion", reponse.getNomFonction());
        assertEquals("<record><versionDemon>" + version.getProperty("version") + "</versionDemon></record>", reponse.getBuffer());
        assertEquals(0, reponse.getErreurglobale());
    }

    @Test
    void fonctionInconnueRepondVideEtMoinsUn() {
        ExchangeMessage reponse = traiter("nExistePas", "<a/>", "");

        // An unknown name comes back upper-cased, with an empty buffer and a global error of -1.
        assertEquals("NEXISTEPAS", reponse.getNomFonction());
        assertEquals("", reponse.getBuffer());
        assertEquals(-1, reponse.getErreurglobale());
    }

    @Test
    void shutdownArreteLesConnexionsEtRetireLeDemonDuFichierMultiMode(@TempDir Path dossier) throws Exception {
        String userDir = System.getProperty("user.dir");
        // The file lists this daemon's serial number on port 8888 and another user on 8889;
        // SHUTDOWN must remove only the first entry.
        Path fichier = dossier.resolve(DaemonConfiguration.CONST_DAEMON_MULTIMODE_FILENAME);
        Files.writeString(fichier, "{\"lstPortsApiRest\":[{\"port\":8888,\"user\":\"" + DaemonConfiguration.serialNumber + "\"},{\"port\":8889,\"user\":\"AUTRE\"}]}");
        DemonMain demonMain = new DemonMain();
        DaemonConfiguration.multiMode = true;
        System.setProperty("user.dir", dossier.toString());
        try {
            new TraitementSV(null, 0, new DaemonGuiTools(demonMain, null, null, null, false)).processMessage("<message><function><name>SHUTDOWN</name></function></message>");

            assertTrue(demonMain.getShutdown());
            // SHUTDOWN also clears the start-connection flag of CardReaderActivity, which finally
            // sets back to true for later tests.
            assertFalse(CardReaderActivity.getStartConnexion());
            assertEquals("{\"lstPortsApiRest\":[{\"port\":8889,\"user\":\"AUTRE\"}]}", Files.readString(fichier));
        } finally {
            System.setProperty("user.dir", userDir);
            DaemonConfiguration.multiMode = false;
            CardReaderActivity.setStartConnexion(true);
        }
    }

    @Test
    void statistiquesDesAppelsApiDuPlusRecentAuPlusAncienLimiteesA40(@TempDir Path dossier) throws Exception {
        chargerLibrairie(dossier, "sesam.ini");
        // 41 SSV_LIRECONFIG calls, then SRT_LIREVERSION, then KEEPALIVE. SRT_LireVersion heads
        // HISTORY, so KEEPALIVE is not recorded; the 42 recorded calls are cut to the 40 newest,
        // and the per-function list is also capped at 40. Names are stored in their mixed-case
        // form.
        for (int i = 0; i < 41; i++)
            traiter("SSV_LIRECONFIG", "", "");
        traiter("SRT_LIREVERSION", "", "");
        traiter("KEEPALIVE", "", "");

        List<MethodDatas> historique = TraitementSV.getMapStatistiques().get("HISTORY");
        assertEquals(40, historique.size());
        assertEquals("SRT_LireVersion", historique.get(0).getName());
        assertEquals("SSV_LireConfig", historique.get(1).getName());
        assertEquals(40, TraitementSV.getMapStatistiques().get("SSV_LireConfig").size());
    }
}
