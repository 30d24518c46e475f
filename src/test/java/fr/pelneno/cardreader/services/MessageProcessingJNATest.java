/*
 * Tests the TraitementSV routes that call the native library loaded by chargerLibrairie, including
 * the edits these routes make to the sesam.ini named in the socle file. Each test gets a new
 * temporary folder for socle.properties and sesam.ini, and it resets any static reader resources
 * or the cartesVirtuelles flag that it changes.
 */
package fr.pelneno.cardreader.services;

import static fr.pelneno.TraitementSVTest.chargerLibrairie;
import static fr.pelneno.TraitementSVTest.traiter;
import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.pelneno.DaemonConfiguration;
import fr.pelneno.DemonMain;
import fr.pelneno.jfse.serveur.ExchangeMessage;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessageProcessingJNATest {

    @TempDir
    Path dossier;

    @Test
    void routeCommuneAppelleLaLibrairieAvecBufferArgumentsEtRessources() throws Exception {
        chargerLibrairie(dossier, "sesam.ini");
        DemonMain.setRessourceLecteurCPS("Lecteur CPS");
        DemonMain.setRessourceLecteurVitale("Lecteur Vitale");
        try {
            // The answer buffer wraps the CPS resource, the Vitale resource, the input buffer
            // inside entree, and the arguments XML-escaped, so "a<b" comes back as "a&lt;b".
            ExchangeMessage reponse = traiter("SSV_LireDroitsVitale", "<date>20261216</date>", "a<b");
            assertEquals("SSV_LireDroitsVitale", reponse.getNomFonction());
            assertEquals("<SSV_LireDroitsVitale><ps>Lecteur CPS</ps><lecteur>Lecteur Vitale</lecteur><entree><date>20261216</date></entree>"
                    + "<arguments>a&lt;b</arguments></SSV_LireDroitsVitale>", reponse.getBuffer());
            assertEquals(0, reponse.getErreurApi());

            DemonMain.setRessourceLecteurCPS("");
            DemonMain.setRessourceLecteurVitale("");
            // With both resources empty, an answer still comes back, with API error 0xF001 instead
            // of 0.
            assertEquals(0xF001, traiter("SSV_LireDroitsVitale", "", "").getErreurApi());
        } finally {
            DemonMain.setRessourceLecteurCPS("");
            DemonMain.setRessourceLecteurVitale("");
        }
    }

    @Test
    void modeCasEcritDansLeSesamIniDuSocle() throws Exception {
        Path sesamIni = dossier.resolve("sesam.ini");
        Files.writeString(sesamIni, "[GENERAL]\nModeCAS=1\nAutre=x\n[LOG]\nNiveau=2\n");
        chargerLibrairie(dossier, sesamIni.toString());

        // The call answers "0" and rewrites only the GENERAL section: ModeCAS moves after the
        // other keys of that section with its new value, and LOG is untouched.
        assertEquals("0", traiter("SETSESAMINIMODECAS", "<modeCAS>0</modeCAS>", "").getBuffer());
        assertEquals("[GENERAL]\nAutre=x\nModeCAS=0\n[LOG]\nNiveau=2\n", Files.readString(sesamIni));
        // Without a modeCAS element, the value written is 1.
        traiter("SETSESAMINIMODECAS", "", "");
        assertEquals("[GENERAL]\nAutre=x\nModeCAS=1\n[LOG]\nNiveau=2\n", Files.readString(sesamIni));

        // Once sesam.ini is gone, the call answers "1".
        Files.delete(sesamIni);
        assertEquals("1", traiter("SETSESAMINIMODECAS", "<modeCAS>0</modeCAS>", "").getBuffer());
    }

    @Test
    void cartesVirtuellesSeulementSiActivees() throws Exception {
        Path sesamIni = dossier.resolve("sesam.ini");
        Files.writeString(sesamIni, "[GENERAL]\nModeCAS=1\n");
        chargerLibrairie(dossier, sesamIni.toString());

        DaemonConfiguration.cartesVirtuelles = false;
        // While cartesVirtuelles is off, the call fails with global error -1 and sesam.ini is left
        // unchanged.
        assertEquals(-1, traiter("SETCARTEVIRTUELLE", "carte1", "").getErreurglobale());
        assertEquals("[GENERAL]\nModeCAS=1\n", Files.readString(sesamIni));

        DaemonConfiguration.cartesVirtuelles = true;
        try {
            // Once the flag is on, the buffer becomes Carte=carte1 in a new CARTE_VIRTUELLE
            // section; RAZCARTEVIRTUELLE removes the key but keeps the empty section header.
            assertEquals("0", traiter("SETCARTEVIRTUELLE", "carte1", "").getBuffer());
            assertEquals("[GENERAL]\nModeCAS=1\n[CARTE_VIRTUELLE]\nCarte=carte1\n", Files.readString(sesamIni));
            assertEquals("0", traiter("RAZCARTEVIRTUELLE", "", "").getBuffer());
            assertEquals("[GENERAL]\nModeCAS=1\n[CARTE_VIRTUELLE]\n", Files.readString(sesamIni));
        } finally {
            DaemonConfiguration.cartesVirtuelles = false;
        }
    }

    @Test
    void appelGeneriqueCLMRepondLaReponseDecodee() {
        ExchangeMessage reponse = traiter("CLM_GENERICCALL", "<requete>lire</requete>", "");

        assertEquals("CLM_GenericCall", reponse.getNomFonction());
        assertEquals(0, reponse.getErreurApi());
        String buffer = reponse.getBuffer();
        // Only the text between the outer element's tags is compared, so the wrapper's name does
        // not matter as long as it encloses the request unchanged.
        assertEquals("<requete>lire</requete>", buffer.substring(buffer.indexOf('>') + 1, buffer.lastIndexOf('<')));
    }
}
