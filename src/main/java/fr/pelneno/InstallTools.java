/*
 * Updates one setting of an XML configuration file in place. The file is parsed with JDOM, and the
 * networkConfiguration element under the root's configuration child is set to the given value,
 * created first if it is absent. The whole tree is then written back over the same file.
 * Exceptions from parsing or writing are logged and not rethrown, so the caller gets no signal
 * that the update failed.
 */
package fr.pelneno;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Outils d'installation (options de la ligne de commande)
 */
public class InstallTools {

    public static final Logger logger = LogManager.getLogger(InstallTools.class);

    /**
     * Ecrit la valeur (ON/OFF) de networkConfiguration dans le fichier lecteurSV.xml, le reste du fichier est conservé
     */
    public void updateNetworkConfiguration(String ficConfig, String value) {
        try {
            SAXBuilder builder = new SAXBuilder();
            // Turns off loading of the external DTD, so a DOCTYPE that points to an unreachable
            // file does not stop the parse.
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = builder.build(ficConfig);
            // JDOM getChild returns null when the root has no configuration child, so the next
            // line throws; the catch below logs this and the file is not rewritten.
            Element configuration = document.getRootElement().getChild("configuration");
            Element noeud = configuration.getChild("networkConfiguration");
            if (noeud == null) {
                noeud = new Element("networkConfiguration");
                configuration.addContent(noeud);
            }
            noeud.setText(value);
            try (OutputStream out = new FileOutputStream(ficConfig)) {
                // Raw format keeps the whitespace as parsed. The encoding, the "\n" line ends and
                // the expanded empty elements (<a></a> rather than <a/>) set how the rewritten
                // file is laid out.
                new XMLOutputter(Format.getRawFormat().setEncoding("ISO-8859-1").setLineSeparator("\n").setExpandEmptyElements(true)).output(document, out);
            }
            logger.info("networkConfiguration = " + value + " : " + ficConfig);
        } catch (Exception e) {
            logger.error("Impossible de mettre à jour la configuration réseau du fichier " + ficConfig, e);
        }
    }
}
