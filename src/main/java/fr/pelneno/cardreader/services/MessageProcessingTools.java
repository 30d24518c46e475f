package fr.pelneno.cardreader.services;

import fr.pelneno.jfse.serveur.ExchangeMessage;

/**
 * Construction des messages de réponse au serveur FSE
 */
public class MessageProcessingTools {

    /**
     * @param erreurGlobale -1 pour un échec
     */
    public static ExchangeMessage generateRequest(String nomFonction, String buffer, int erreurApi, int erreurGlobale) {
        ExchangeMessage message = new ExchangeMessage();
        message.setNomFonction(nomFonction);
        message.setBuffer(buffer);
        message.setArguments("");
        message.setErreurApi(erreurApi);
        message.setErreurglobale(erreurGlobale);
        return message;
    }
}
