/*
 * Lists each choix child of the buffer in a combo box and answers with the index of the selected
 * entry, as text.
 */
package fr.pelneno.gui.visualEditor;

import fr.pelneno.socket.ConnexionSocket_Demon;

import javax.swing.JComboBox;

import org.jdom.Element;

/**
 * Question à choix (<choix>) ; la réponse est l'index du choix ("0" pour le premier)
 */
public class FRM_Question2 extends FRM_Question {

    private static final long serialVersionUID = 1L;

    public FRM_Question2(Element root, ConnexionSocket_Demon sckDemon) {
        super(root, sckDemon, "Question");
        JComboBox<String> choix = new JComboBox<>();
        panelSaisie.add(choix);
        for (Object element : buffer.getChildren("choix"))
            choix.addItem(((Element) element).getText());
        // With nothing selected, or with no choices at all, getSelectedIndex returns -1 and
        // Math.max sends "0".
        ajouterBouton("OK", () -> String.valueOf(Math.max(choix.getSelectedIndex(), 0)));
        pack();
        setLocationRelativeTo(null);
    }
}
