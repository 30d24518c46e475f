/*
 * Adds a 25-column text field to the shared question window and answers with the text typed into
 * it.
 */
package fr.pelneno.gui.visualEditor;

import fr.pelneno.socket.ConnexionSocket_Demon;
import fr.pelneno.utils.Utilitaires;

import javax.swing.JTextField;

import org.jdom.Element;

/**
 * Question à réponse libre ; la réponse est le texte saisi
 */
public class FRM_Question3 extends FRM_Question {

    private static final long serialVersionUID = 1L;

    public FRM_Question3(Element root, ConnexionSocket_Demon sckDemon) {
        super(root, sckDemon, "Question");
        JTextField saisie = new JTextField(25);
        panelSaisie.add(saisie);
        // The text is escaped because toXML inserts the buffer unescaped; for example, a<b is sent
        // as a&lt;b.
        ajouterBouton("OK", () -> new Utilitaires().xmlFormat(saisie.getText()));
        pack();
        setLocationRelativeTo(null);
    }
}
