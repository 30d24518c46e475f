/*
 * Groups a patient's contract, insured, beneficiary and card data into one Lombok bean with
 * generated accessors.
 */
package fr.pelneno.jfse.serveur.dto.tlsi.data;

import lombok.Data;

@Data
public class PatientData {

    private PatientContratAMOData patientContratAMOData;
    private PatientInsuredData patientInsuredData;
    private PatientBeneficiaryData patientBeneficiaryData;
    private PatientVitaleInfo patientVitaleInfo;
}
