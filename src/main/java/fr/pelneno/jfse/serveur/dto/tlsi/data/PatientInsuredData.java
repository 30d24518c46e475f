/*
 * Holds the nom and prenom strings with Lombok-generated accessors, equals and hashCode.
 */
package fr.pelneno.jfse.serveur.dto.tlsi.data;

import lombok.Data;

@Data
public class PatientInsuredData {

    private String nom;
    private String prenom;
}
