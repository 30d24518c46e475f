package fr.pelneno.jfse.serveur;

import fr.pelneno.utils.Utilitaires;

import java.io.Serializable;

import lombok.Data;

/**
 * Message échangé entre le serveur FSE et le démon
 */
@Data
public class ExchangeMessage implements Serializable {

    private static final long serialVersionUID = 3350L;

    private String nomFonction;
    private String buffer;
    private String arguments;
    private int erreurApi;
    private int erreurglobale;

    /**
     * Structure XML lue par TraitementSV.processMessage ; le buffer est inséré tel quel (contenu XML),
     * suivi des codes d'erreur pour le serveur (WebSocket)
     */
    public String toXML() {
        Utilitaires util = new Utilitaires();
        return "<message><function><name>" + util.xmlFormat(nomFonction) + "</name><buffer>" + (buffer == null ? "" : buffer)
                + "</buffer><arguments>" + util.xmlFormat(arguments) + "</arguments><erreurApi>" + erreurApi
                + "</erreurApi><erreurglobale>" + erreurglobale + "</erreurglobale></function></message>";
    }
}
