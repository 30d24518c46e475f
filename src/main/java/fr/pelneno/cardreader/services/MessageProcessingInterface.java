/*
 * Contract for handling the functions the server can request, with one method per function. Each
 * method receives the root of the received message, which holds a function child carrying the
 * buffer and arguments. Most methods return the ExchangeMessage to send back. MessageProcessingJNA
 * implements the contract: it either forwards the call to the native library or handles it
 * locally.
 */
package fr.pelneno.cardreader.services;

import fr.pelneno.jfse.serveur.ExchangeMessage;

import org.jdom.Element;

/**
 * Traitements des fonctions reçues du serveur FSE (appelés par TraitementSV)
 */
public interface MessageProcessingInterface {

    ExchangeMessage APCV_AuthentifierUtilisateurProximite(Element root);
    ExchangeMessage APCV_DetruireContexte(Element root);
    ExchangeMessage APCV_LectureCarteNFC(Element root);
    ExchangeMessage APCV_RestituerContexte(Element root);
    ExchangeMessage APCV_SignerVitale(Element root);
    ExchangeMessage CLM_GenericCall(Element root);
    /**
     * Takes no element. The implementation builds and sends its reply first, and only then closes
     * the session.
     */
    ExchangeMessage COMMON_Disconnect();
    ExchangeMessage COMMON_GetCPSRessource(Element root);
    ExchangeMessage COMMON_GetCodePorteur(Element root);
    ExchangeMessage COMMON_GetZoneMessages(Element root);
    ExchangeMessage COMMON_Impulsion(Element root);
    ExchangeMessage COMMON_KeepAlive();
    ExchangeMessage COMMON_KillProgressBarFrame();
    /**
     * Returns nothing. The implementation only marks the ping handler as active and sends no
     * reply.
     */
    void COMMON_PingOn();
    ExchangeMessage COMMON_ScanCode();
    /**
     * type 0 selects the SSV/SRT display settings; any other value selects the STS setting.
     */
    ExchangeMessage COMMON_ShowApiFrame(Element root, int type);
    /**
     * Returns nothing. The implementation stops reconnection, cleans the multi-mode file and
     * closes the session without replying.
     */
    void COMMON_Shutdown();
    ExchangeMessage ESKAP_GenericCall(Element root);
    ExchangeMessage EVP_CreateSpotFile(Element root);
    ExchangeMessage EVP_CreateSpotFileJson(Element root);
    ExchangeMessage EVP_ExecuteSparam(Element root);
    ExchangeMessage SRT_AnnulerModification(Element root);
    ExchangeMessage SRT_AppliquerRegle(Element root);
    ExchangeMessage SRT_ConsulterDonnee(Element root);
    ExchangeMessage SRT_ConsulterDonneeListe(Element root);
    ExchangeMessage SRT_ControleComplet(Element root);
    ExchangeMessage SRT_LireVersion(Element root);
    ExchangeMessage SRT_ModifierDonnee(Element root);
    ExchangeMessage SRT_RechercheParMotCle(Element root);
    ExchangeMessage SRT_RechercherParFiltre(Element root);
    ExchangeMessage SRT_SauvegarderReferentiel(Element root);
    ExchangeMessage SSV_AjouterSignatureAssureFacture(Element root);
    ExchangeMessage SSV_CalculerHashFactureAssure(Element root);
    ExchangeMessage SSV_ChargerAppli(Element root);
    ExchangeMessage SSV_ChargerDonneesTLA(Element root);
    ExchangeMessage SSV_ChargerFacturesPdt(Element root);
    ExchangeMessage SSV_ChiffrerFacture(Element root);
    ExchangeMessage SSV_DechargerBeneficiaires(Element root);
    ExchangeMessage SSV_DechargerFacturePdt(Element root);
    ExchangeMessage SSV_DechargerFseTLA(Element root);
    ExchangeMessage SSV_EffacerTLA(Element root);
    ExchangeMessage SSV_FormaterFactures(Element root);
    ExchangeMessage SSV_FormaterFactures2(Element root);
    ExchangeMessage SSV_FormaterFichier(Element root);
    ExchangeMessage SSV_FormaterLot(Element root);
    ExchangeMessage SSV_FormaterLot2(Element root);
    ExchangeMessage SSV_IdentifierTLA(Element root);
    ExchangeMessage SSV_LireCartePS(Element root);
    ExchangeMessage SSV_LireConfig(Element root);
    ExchangeMessage SSV_LireDateLecteur(Element root);
    ExchangeMessage SSV_LireDroitsVitale(Element root);
    ExchangeMessage SSV_MajDateLecteur(Element root);
    /**
     * add7 chooses the library function SSV_SecuriserFacture_ADD7 instead of SSV_SecuriserFacture;
     * nothing else in the handling differs.
     */
    ExchangeMessage SSV_SecuriserFacture(Element root, boolean add7);
    ExchangeMessage SSV_SignerFactureCPS(Element root);
    ExchangeMessage SSV_SignerFactureVitale(Element root);
    ExchangeMessage SSV_SignerLotCPS(Element root);
    ExchangeMessage SSV_TraduireARL(Element root);
    ExchangeMessage SSV_TraduireFse(Element root);
    ExchangeMessage STS_Assistance(Element root);
    ExchangeMessage STS_LireVersion(Element root);
    ExchangeMessage STS_Tarification(Element root);
    /**
     * Returns nothing. The implementation sends its own encrypted "access" message directly on the
     * socket, and does nothing when there is no socket.
     */
    void SV_Access(Element root);
    /**
     * Takes no element, unlike SV_SetCarteVirtuelle, which reads the text of its buffer.
     */
    ExchangeMessage SV_DeleteCarteVirtuelle();
    ExchangeMessage SV_GetCPSCertificate(Element root);
    ExchangeMessage SV_MapPCSC(Element root);
    ExchangeMessage SV_RechercherCodeCCAM(Element root);
    ExchangeMessage SV_SetCarteVirtuelle(Element root);
    ExchangeMessage TSV_Adri(Element root);
    ExchangeMessage TSV_AdriHF(Element root);
    ExchangeMessage TSV_EtatAMC(Element root);
    ExchangeMessage TSV_Imti(Element root);
    ExchangeMessage TSV_ImtiHF(Element root);
    ExchangeMessage TSV_Insi(Element root);
    ExchangeMessage TSV_InterAMC(Element root);
    ExchangeMessage TSV_TpgAbonnement(Element root);
    ExchangeMessage TSV_TpgClc(Element root);
    ExchangeMessage TSV_TpgConvention(Element root);
    ExchangeMessage TSV_TpgIdb(Element root);
}
