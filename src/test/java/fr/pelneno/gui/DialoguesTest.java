/*
 * Drives the dialogs opened by the functions CONFIRMDIALOG, POPUPDIALOG, CODEPORTEUR and SCANCODE.
 * Each function runs through TraitementSVTest.traiter on a pool thread, because the dialog blocks
 * until it is answered. Meanwhile the test thread clicks or types through Utilisateur, then waits
 * up to ten seconds for the resulting ExchangeMessage.
 */
package fr.pelneno.gui;

import static fr.pelneno.TraitementSVTest.traiter;
import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.pelneno.jfse.serveur.ExchangeMessage;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class DialoguesTest {

    /**
     * supplyAsync runs on the common pool, so the dialog is shown off the test thread, and the
     * future completes only once a button has closed it.
     */
    private static CompletableFuture<ExchangeMessage> afficher(String nom, String buffer) {
        return CompletableFuture.supplyAsync(() -> traiter(nom, buffer, ""));
    }

    @Test
    void confirmationEtMessageRepondusSelonLeBouton() throws Exception {
        CompletableFuture<ExchangeMessage> confirmation = afficher("CONFIRMDIALOG", "<titre>T</titre><message>Valider ?</message>");
        Utilisateur.cliquer("Oui");
        // Oui gives 1 and Non gives 0; the second call has no titre element and still gets an
        // answer.
        assertEquals("<reponse>1</reponse>", confirmation.get(10, TimeUnit.SECONDS).getBuffer());
        confirmation = afficher("CONFIRMDIALOG", "<message>Valider ?</message>");
        Utilisateur.cliquer("Non");
        assertEquals("<reponse>0</reponse>", confirmation.get(10, TimeUnit.SECONDS).getBuffer());

        CompletableFuture<ExchangeMessage> message = afficher("POPUPDIALOG", "<titre>Info</titre><message>Carte lue</message>");
        Utilisateur.cliquer("OK");
        // A message dialog returns no choice; the test only checks that the reply names
        // popupDialog.
        assertEquals("popupDialog", message.get(10, TimeUnit.SECONDS).getNomFonction());
    }

    @Test
    void codePorteurSaisiOuAnnule() throws Exception {
        CompletableFuture<ExchangeMessage> code = afficher("CODEPORTEUR", "");
        Utilisateur.saisir("1234");
        Utilisateur.cliquer("OK");
        assertEquals("1234", code.get(10, TimeUnit.SECONDS).getBuffer());

        code = afficher("CODEPORTEUR", "");
        Utilisateur.cliquer("Annuler");
        // Cancelling gives no buffer to check; the failure shows instead as erreurglobale -1.
        assertEquals(-1, code.get(10, TimeUnit.SECONDS).getErreurglobale());
    }

    @Test
    void codeScanneAuClavier() throws Exception {
        CompletableFuture<ExchangeMessage> code = afficher("SCANCODE", "");
        Utilisateur.saisir("QR-42 ");
        Utilisateur.cliquer("OK");
        // The space typed after QR-42 is missing from the answer, so the scanned text comes back
        // trimmed.
        assertEquals("QR-42", code.get(10, TimeUnit.SECONDS).getBuffer());
    }
}
