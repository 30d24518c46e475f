/*
 * Tests how the daemon finds card readers: a PC/SC scan that must list a virtual reader provided
 * by the running service, and the reading of galss.ini and pcsc.xml, which turns configured reader
 * names into resources. readGalss is private, so lireGalss calls it through reflection on a new
 * DemonMain. The reader resources are static and are cleared in finally blocks.
 */
package fr.pelneno;

import static fr.pelneno.TraitementSVTest.traiter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelneno.gui.DaemonGuiTools;
import fr.pelneno.utils.TaskScanPCSC;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.util.Map;

import jnasmartcardio.Smartcardio;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Lecteurs : scan PC/SC (pcscd et le lecteur virtuel vpcd), galss.ini et pcsc.xml
 */
class LecteursTest {

    @Test
    void scanPCSCListeLesLecteursDuService() {
        // The jnasmartcardio provider sends PC/SC calls to the native library through JNA; the
        // scan fills a static list, which the assertion message prints if the reader is missing.
        Security.addProvider(new Smartcardio());
        new TaskScanPCSC().run();
        assertTrue(TaskScanPCSC.getLstLecteursPCSC().contains("Virtual PCD 00 00"), TaskScanPCSC.getLstLecteursPCSC().toString());
    }

    private static DemonMain lireGalss(Path galssIni) throws Exception {
        DemonMain demonMain = new DemonMain();
        Method readGalss = DemonMain.class.getDeclaredMethod("readGalss", String.class);
        readGalss.setAccessible(true);
        readGalss.invoke(demonMain, galssIni.toString());
        return demonMain;
    }

    @Test
    void galssEtPcscXmlDonnentLesRessourcesDesLecteurs(@TempDir Path dossier) throws Exception {
        String canaux = "[CONFIG]\nNbCanaux=1\n[CANAL1]\nNbPAD=1\n[CANAL1.PAD1]\nNbLAD=2\n"
                + "[CANAL1.PAD1.LAD1]\nLAD=0\nNomLAD=TERMINAL_1\n[CANAL1.PAD1.LAD2]\nLAD=1\nNomLAD=CPS_1\n";
        Path galssIni = dossier.resolve("galss.ini");
        // Relative path: pcsc.xml is written into the working directory rather than the temporary
        // folder, so finally deletes it.
        Path pcscXml = Paths.get("pcsc.xml");
        Files.writeString(galssIni, "; PSS\n[PROTOCOLE0]\nNomLib=libpss.so\n" + canaux);
        // The entries are out of order and include num 0 "Aucun"; mapPCSC must keep only 1 and 2,
        // and the MAPPCSC answer lists them sorted by number.
        Files.writeString(pcscXml, "<pcsc><lecteur num=\"2\">Virtual PCD 00 01</lecteur><lecteur num=\"0\">Aucun</lecteur><lecteur num=\"1\">Virtual PCD 00 00</lecteur></pcsc>");
        DemonMain.setRessourceLecteurCPS("Lecteur PSS bi-fente [CANAL:1/LECTEUR:1]");
        DemonMain.setRessourceLecteurVitale("Lecteur PSS bi-fente [CANAL:1/LECTEUR:1]");
        try {
            DemonMain demonMain = lireGalss(galssIni);
            assertEquals("CPS_1", DemonMain.getRessourceLecteurCPS(true));
            assertEquals("PSS Reader on TERMINAL_1", DemonMain.getRessourceLecteurVitale(true, true));
            assertEquals(Map.of(1, "Virtual PCD 00 00", 2, "Virtual PCD 00 01"), demonMain.mapPCSC);

            TraitementSV traitement = new TraitementSV(null, 0, new DaemonGuiTools(demonMain, null, null, null, false));
            assertEquals("<lecteur num=\"1\">Virtual PCD 00 00</lecteur><lecteur num=\"2\">Virtual PCD 00 01</lecteur>",
                    traitement.processMessage("<message><function><name>MAPPCSC</name></function></message>").getBuffer());
            // GETCPSRESSOURCE answers the CPS resource with the same "PSS Reader on " prefix that
            // the Vitale resource gets.
            assertEquals("PSS Reader on CPS_1", traiter("GETCPSRESSOURCE", "", "").getBuffer());

            // Once NomLib is libpcsc.so, the same channel description no longer gives a CPS
            // resource, and an empty string comes back.
            Files.writeString(galssIni, "[PROTOCOLE0]\nNomLib=libpcsc.so\n" + canaux);
            lireGalss(galssIni);
            assertEquals("", DemonMain.getRessourceLecteurCPS(true));
        } finally {
            Files.delete(pcscXml);
            DemonMain.setRessourceLecteurCPS("");
            DemonMain.setRessourceLecteurVitale("");
        }
    }
}
