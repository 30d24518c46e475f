/*
 * Checks that the card reader picked in the reader window is saved to lecteurs.properties in the
 * usable configuration folder, and that a later window offers it again. The test blanks the static
 * resource tables of DemonMain and points DaemonConfiguration at a temporary folder that holds a
 * minimal lecteurSV.xml. It then picks entry 1 of the shown combo box through Utilisateur. Finally
 * it opens a second window with the in-memory reader cleared, so only the saved file can supply
 * the choice.
 */
package fr.pelneno.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelneno.DaemonConfiguration;
import fr.pelneno.DemonMain;
import fr.pelneno.gui.visualEditor.DemonFrame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DemonFrameTest {

    @Test
    void lecteurChoisiEnregistreEtReproposeAuDemarrageSuivant(@TempDir Path dossier) throws Exception {
        // The tables are shared statics, so leftovers from other tests are blanked first; only
        // ressourcePS[1][2] is then set, so the listed readers come from that one entry.
        for (String[] ligne : DemonMain.ressourcePS)
            Arrays.fill(ligne, "");
        for (String[] ligne : DemonMain.ressourceLecteur)
            Arrays.fill(ligne, "");
        DemonMain.ressourcePS[1][2] = "CPS_1";
        Path configuration = dossier.resolve("lecteurSV.xml");
        Files.writeString(configuration, "<stream><configuration/></stream>");
        DaemonConfiguration.specifiedConfigurationFile = configuration.toString();
        DaemonConfiguration.repertoireFichierConfigurationUtilisable = dossier.toString();
        String lecteur = "Lecteur PSS bi-fente [CANAL:1/LECTEUR:2]";
        try {
            DemonFrame fenetre = new DemonFrame(null, false, false);
            fenetre.listerLecteurs(false);
            Utilisateur.choisir(1);
            fenetre.dispose();

            // The expected line carries the properties-file escape of each ':' in the reader name,
            // which is how the value is stored on disk.
            assertTrue(Files.readString(dossier.resolve("lecteurs.properties")).contains("lecteurCPS=Lecteur PSS bi-fente [CANAL\\:1/LECTEUR\\:2]"));
            assertEquals("PSS Reader on CPS_1", DemonMain.getRessourceLecteurCPS(true, true));

            // Clearing the in-memory choice means the next assertion can only pass if the new
            // window reads the reader back from lecteurs.properties.
            DemonMain.setRessourceLecteurCPS("");
            DemonFrame redemarrage = new DemonFrame(null, false, false);
            redemarrage.listerLecteurs(false);
            redemarrage.dispose();
            assertEquals(lecteur, DemonMain.getRessourceLecteurCPS(false));
        } finally {
            // The shared statics are reset even when an assertion fails, so later tests start with
            // no selected reader and no temporary configuration file.
            DemonMain.setRessourceLecteurCPS("");
            DaemonConfiguration.specifiedConfigurationFile = null;
        }
    }
}
