package fr.pelneno;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.pelneno.gui.DaemonGuiTools;
import fr.pelneno.jfse.serveur.ExchangeMessage;

import java.io.InputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class TraitementSVTest {

    static DaemonGuiTools sansFenetre() {
        return new DaemonGuiTools(null, null, null, null, false);
    }

    static ExchangeMessage traiter(String nom, String buffer, String arguments) {
        ExchangeMessage message = new ExchangeMessage();
        message.setNomFonction(nom);
        message.setBuffer(buffer);
        message.setArguments(arguments);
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

        assertEquals("getVersion", reponse.getNomFonction());
        assertEquals("<record><versionDemon>" + version.getProperty("version") + "</versionDemon></record>", reponse.getBuffer());
        assertEquals(0, reponse.getErreurglobale());
    }
}
