/*
 * Shows a server question in an always-on-top window with a question label, an input panel and a
 * row of answer buttons. The protected constructor reads the question from function/buffer of the
 * received XML and lays out the three areas. Subclasses fill panelSaisie and add buttons through
 * ajouterBouton. Clicking a button computes the answer from its supplier, sends it as a
 * poserQuestion message, then hides and disposes the window.
 */
package fr.pelneno.gui.visualEditor;

import fr.pelneno.cardreader.services.MessageProcessingTools;
import fr.pelneno.socket.ConnexionSocket_Demon;

import java.awt.BorderLayout;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.jdom.Element;

/**
 * Question Oui/Non posée par le serveur ; la réponse ("1" ou "0") est envoyée comme poserQuestion
 */
public class FRM_Question extends JFrame {

    private static final long serialVersionUID = 1L;

    private final transient ConnexionSocket_Demon sckDemon;
    /**
     * This is the function/buffer element of the message. Subclasses read their extra children,
     * such as choix, from it.
     */
    protected final transient Element buffer;
    protected final JPanel panelSaisie = new JPanel();
    protected final JPanel panelReponse = new JPanel();

    public FRM_Question(Element root, ConnexionSocket_Demon sckDemon) {
        this(root, sckDemon, "Question");
        ajouterBouton("Oui", () -> "1");
        ajouterBouton("Non", () -> "0");
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Fenêtre commune aux questions : le texte de <question>, les réponses ajoutées par la classe fille
     */
    protected FRM_Question(Element root, ConnexionSocket_Demon sckDemon, String titre) {
        super(titre);
        this.sckDemon = sckDemon;
        // The root must contain function/buffer. Otherwise getChild returns null and this line
        // throws.
        this.buffer = root.getChild("function").getChild("buffer");
        // The close button is ignored, so the window only goes away through an answer button.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setAlwaysOnTop(true);
        JLabel question = new JLabel(buffer.getChildText("question"));
        question.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(question, BorderLayout.NORTH);
        add(panelSaisie, BorderLayout.CENTER);
        add(panelReponse, BorderLayout.SOUTH);
    }

    protected void ajouterBouton(String texte, Supplier<String> reponse) {
        JButton bouton = new JButton(texte);
        // The supplier runs at click time, so it reads the input's current value rather than its
        // value when the button was added.
        bouton.addActionListener(e -> repondre(reponse.get()));
        panelReponse.add(bouton);
    }

    /**
     * Envoie la réponse au serveur puis masque la fenêtre (TraitementSV attend qu'elle soit masquée)
     */
    protected void repondre(String reponse) {
        // With no socket the answer is not sent, but the window still closes.
        if (sckDemon != null)
            sckDemon.sendCommand(MessageProcessingTools.generateRequest("poserQuestion", reponse, 0, 0));
        // The window is hidden first; dispose then releases its native resources.
        setVisible(false);
        dispose();
    }
}
