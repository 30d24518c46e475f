/*
 * Shows a blocking JOptionPane from the constructor itself, taking the message and title from the
 * buffer element. A missing title becomes Lecteur de cartes.
 */
package fr.pelneno.gui.windowBuilder;

import javax.swing.JOptionPane;

import org.jdom.Element;

/**
 * Fenêtre modale : type 0 affiche le message (titre), type 1 pose une question Oui/Non
 */
public class FRM_Popup {

    private int returnValue = 0;

    public FRM_Popup(int type, Element buffer) {
        String message = buffer == null ? "" : buffer.getChildText("message");
        String titre = buffer == null ? null : buffer.getChildText("titre");
        if (titre == null)
            titre = "Lecteur de cartes";
        if (type == 1) {
            int choix = JOptionPane.showConfirmDialog(null, message, titre, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            // Only an explicit Yes gives 1, while No or closing the dialog gives 0. Any other type
            // only informs the user and leaves 0.
            returnValue = (choix == JOptionPane.YES_OPTION) ? 1 : 0;
        } else {
            JOptionPane.showMessageDialog(null, message, titre, JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * @return 1 pour Oui, 0 pour Non
     */
    public int getReturnValue() {
        return returnValue;
    }
}
