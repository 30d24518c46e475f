/*
 * Carries card details, dates included, as plain strings, so nothing here parses or validates
 * them.
 */
package fr.pelneno.jfse.serveur.dto.tlsi.data;

import lombok.Data;

@Data
public class PatientVitaleInfo {

    private String numeroSerie;
    private String natureCarte;
    private String adrDateReference;
    private String carteApcvToken;
    private String carteApcvExpireDate;
}
