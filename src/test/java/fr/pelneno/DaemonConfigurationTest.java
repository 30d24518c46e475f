/*
 * Tests DaemonConfiguration and InstallTools against XML configuration files written into a
 * temporary folder, which each test makes the working directory. Each test writes its inputs with
 * ecrire, reads them with lire, which builds a new DaemonConfiguration, and then checks the static
 * fields that were set or the files that were rewritten. Because the configuration lives in static
 * fields, restaurer resets the ones the tests change. lire clears serialNumberInitialized before
 * every read, so a later read in the same test takes the serial number from the file again, as the
 * %PATH% case needs.
 */
package fr.pelneno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelneno.cardreader.dto.ModuleTimeout;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * user.home est fixé par le build (target/test-home), le dossier de travail par chaque test
 */
class DaemonConfigurationTest {

    @TempDir
    Path dossier;
    private String userDir;

    @BeforeEach
    void dossierDeTravail() {
        // The original working directory is saved so that restaurer can put it back, because
        // portApiRest.json and portApiRestConf.properties are looked up relative to user.dir.
        userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", dossier.toString());
    }

    @AfterEach
    void restaurer() {
        System.setProperty("user.dir", userDir);
        // Some tests change these static fields, either by reading a file or by setting them
        // directly; resetting them here keeps the outcome of one test independent of the tests run
        // before it.
        DaemonConfiguration.multiMode = false;
        DaemonConfiguration.tomcatPortMax = 0;
        DaemonConfiguration.networkConfiguration = false;
        DaemonConfiguration.adresseServeur = null;
        DaemonConfiguration.modeECF = 0;
    }

    static String configuration(String contenu) {
        // Wraps the given elements in a stream root and a configuration element with a timeout of
        // 200; contenu should end with a newline so that the closing tag stays on its own
        // tab-indented line, which the exact string comparisons rely on.
        return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<stream>\n\t<configuration>\n\t\t<timeout>200</timeout>\n" + contenu + "\t</configuration>\n</stream>\n";
    }

    private Path ecrire(String nom, String contenu) throws Exception {
        Path fichier = dossier.resolve(nom);
        Files.writeString(fichier, contenu);
        return fichier;
    }

    private void lire(Path fichier) {
        DaemonConfiguration.serialNumberInitialized = false;
        new DaemonConfiguration(null, fichier.toString());
    }

    @Test
    void networkConfigEcritLaValeurEtGardeLeResteDuFichier() throws Exception {
        Path fichier = ecrire("lecteurSV.xml", configuration("\t\t<!-- poste 1 -->\n\t\t<serialnumber></serialnumber>\n"));

        // The element is inserted directly before the closing configuration tag with no newline,
        // and the comment and serialnumber are left exactly as they were; after the second call,
        // OFF must sit directly before the closing tag.
        new InstallTools().updateNetworkConfiguration(fichier.toString(), "ON");
        assertEquals(configuration("\t\t<!-- poste 1 -->\n\t\t<serialnumber></serialnumber>\n").replace("\t</configuration>", "\t<networkConfiguration>ON</networkConfiguration></configuration>"),
                Files.readString(fichier));
        new InstallTools().updateNetworkConfiguration(fichier.toString(), "OFF");
        assertTrue(Files.readString(fichier).contains("<networkConfiguration>OFF</networkConfiguration></configuration>"));
    }

    @Test
    void numeroDeSerieGenereUneFoisEtConserveOuLuDansLEnvironnement() throws Exception {
        Path fichier = ecrire("lecteurSV.xml", configuration("\t\t<serialnumber></serialnumber>\n"));
        lire(fichier);
        // An empty serialnumber makes the read produce an identifier, which must also be stored as
        // id in daemonId.properties under CONST_CONFIGURATION_PATH; the second read must return
        // the same value rather than a new one.
        String genere = DaemonConfiguration.serialNumber;
        Properties daemonId = new Properties();
        try (FileInputStream fis = new FileInputStream(DaemonConfiguration.CONST_CONFIGURATION_PATH + "/daemonId.properties")) {
            daemonId.load(fis);
        }
        assertEquals(genere, daemonId.getProperty("id"));
        lire(fichier);
        assertEquals(genere, DaemonConfiguration.serialNumber);

        // A value written as %NAME% is replaced by that environment variable, so %PATH% must give
        // System.getenv("PATH").
        lire(ecrire("lecteurSV.xml", configuration("\t\t<serialnumber>%PATH%</serialnumber>\n")));
        assertEquals(System.getenv("PATH"), DaemonConfiguration.serialNumber);
    }

    @Test
    void configurationEnregistreeRelueALIdentique() throws Exception {
        // Un fichier de configuration d'un autre nom : lecteurs.properties est écrit dans son dossier
        Path fichier = ecrire("poste.xml", configuration("\t\t<serialnumber>POSTE1</serialnumber>\n\t\t<moduleTimeout name=\"TSV\" connection=\"10\" read=\"60\"/>\n"
                + "\t\t<killGalss>ON</killGalss>\n\t\t<modeECF>ON</modeECF>\n\t\t<portService>8099</portService>\n"
                + "\t\t<webserverTC>\n\t\t\t<startup>ON</startup>\n\t\t\t<port>8888</port>\n\t\t\t<multiMode>8890</multiMode>\n\t\t</webserverTC>\n"));
        lire(fichier);
        // These values are set only after the read, so they can come back only through
        // SaveConfiguration and the second read; the ampersand in the host name must survive being
        // written into XML and read back.
        DaemonConfiguration.configurationHostname = "serveur&fse";
        DaemonConfiguration.portServeur = 7000;
        DaemonConfiguration.modeSilencieux = true;
        DaemonConfiguration.qrCodeReaderType = 1;
        DaemonConfiguration.qrCodeReaderName = "/dev/ttyS1";
        DaemonConfiguration.mapModuleTimeout.put("EVP", new ModuleTimeout("EVP", 5, 30));
        DemonMain.setRessourceLecteurCPS("Lecteur CPS");
        try {
            DaemonConfiguration.SaveConfiguration();
            // Cleared before the reread, so the assertTrue on modeSilencieux can only pass if the
            // saved file holds the value.
            DaemonConfiguration.modeSilencieux = false;
            lire(fichier);
        } finally {
            // The CPS resource is static, so it is cleared even on failure, and other test classes
            // start with it empty.
            DemonMain.setRessourceLecteurCPS("");
        }

        assertEquals("POSTE1", DaemonConfiguration.serialNumber);
        assertEquals("serveur&fse", DaemonConfiguration.configurationHostname);
        assertEquals(7000, DaemonConfiguration.portServeur);
        assertTrue(DaemonConfiguration.modeSilencieux);
        assertEquals(1, DaemonConfiguration.qrCodeReaderType);
        assertEquals("/dev/ttyS1", DaemonConfiguration.qrCodeReaderName);
        assertEquals(new ModuleTimeout("TSV", 10, 60), DaemonConfiguration.mapModuleTimeout.get("TSV"));
        assertEquals(new ModuleTimeout("EVP", 5, 30), DaemonConfiguration.mapModuleTimeout.get("EVP"));
        assertTrue(DaemonConfiguration.allowKillingGalss);
        // modeECF written as ON is read back as 2.
        assertEquals(2, DaemonConfiguration.modeECF);
        assertEquals(8099, DaemonConfiguration.portServeurService);
        // A multiMode element inside webserverTC turns multi mode on, and its value, 8890, becomes
        // tomcatPortMax.
        assertTrue(DaemonConfiguration.multiMode);
        assertEquals(8890, DaemonConfiguration.tomcatPortMax);
        assertTrue(Files.readString(dossier.resolve("lecteurs.properties")).contains("lecteurCPS=Lecteur CPS"));
    }

    @Test
    void modeMultiPrendLePremierPortLibreEtLeRetireALaFin() throws Exception {
        try (ServerSocket occupe = new ServerSocket(0)) {
            // The open socket keeps the system-chosen port busy. The read only sets tomcatPort to
            // portDebut; creationFichierMultiMode then skips the busy port and registers port + 1
            // under the serial number POSTE2.
            int port = occupe.getLocalPort();
            ecrire("portApiRestConf.properties", "portDebut=" + port + "\nportFin=" + (port + 5) + "\n");
            // Les ports des autres utilisateurs, sur plus de 1024 octets, sont conservés
            String autres = IntStream.range(0, 40).mapToObj(i -> "{\"port\":" + (9000 + i) + ",\"user\":\"POSTE-VOISIN-" + i + "\"}").collect(Collectors.joining(","));
            ecrire("portApiRest.json", "{\"lstPortsApiRest\":[" + autres + "]}");
            lire(ecrire("lecteurSV.xml", configuration("\t\t<serialnumber>POSTE2</serialnumber>\n")));
            assertTrue(DaemonConfiguration.multiMode);
            assertEquals(port, DaemonConfiguration.tomcatPort);

            DaemonConfiguration.creationFichierMultiMode(DaemonConfiguration.tomcatPort);
            assertEquals(port + 1, DaemonConfiguration.tomcatPort);
            // The new entry is appended after the existing ones in the same compact format, and
            // the existing entries keep their order.
            assertEquals("{\"lstPortsApiRest\":[" + autres + ",{\"port\":" + (port + 1) + ",\"user\":\"POSTE2\"}]}", Files.readString(dossier.resolve("portApiRest.json")));
            // Only the entry whose user is this daemon's serial number is removed, and the file
            // comes back identical to its earlier content.
            DaemonConfiguration.nettoyageFichierMultiMode();
            assertEquals("{\"lstPortsApiRest\":[" + autres + "]}", Files.readString(dossier.resolve("portApiRest.json")));
        }
    }

    @Test
    void configurationReseauChoisitLEnvironnementOuLesValeursParDefaut() throws Exception {
        // The remote configuration is a local file reached through its file: URI; it offers a
        // single environment, named PROD with version 2.
        Path distante = ecrire("config.xml", "<configuration><environment name=\"PROD\" version=\"2\" host=\"localhost\" port=\"6500\"/></configuration>");
        Path diffusion = ecrire("diffusion.properties", "configurationURL=" + distante.toUri() + "\nname=PROD\nversion=2\ndefaultHost=127.0.0.1\ndefaultPort=6400\n");
        DaemonConfiguration.networkConfiguration = true;

        // The name and version in diffusion.properties match PROD, so that environment's host and
        // port are used and also written back to the file as defaultHost and defaultPort.
        DaemonConfiguration.setAdresseIP();
        assertEquals("localhost", DaemonConfiguration.configurationHostname);
        assertEquals(6500, DaemonConfiguration.portServeur);
        Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(diffusion.toFile())) {
            prop.load(fis);
        }
        assertEquals("localhost", prop.getProperty("defaultHost"));
        assertEquals("6500", prop.getProperty("defaultPort"));

        // No environment named RECETTE exists, so defaultPort 6400 from the file is used, and the
        // rewrite must leave no diffusion.properties.bak behind.
        ecrire("diffusion.properties", "configurationURL=" + distante.toUri() + "\nname=RECETTE\nversion=2\ndefaultHost=localhost\ndefaultPort=6400\n");
        DaemonConfiguration.setAdresseIP();
        assertEquals(6400, DaemonConfiguration.portServeur);
        assertFalse(Files.exists(dossier.resolve("diffusion.properties.bak")));
    }
}
