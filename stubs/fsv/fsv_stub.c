/*
 * STAND-IN for the native Sesam-Vitale (FSV) library, which can't be had here (nor the card readers behind it).
 * Every exported function has the form
 *     unsigned short f(const char *ressourcePS, const char *ressourceLecteur,
 *                      const char *buffer, const char *arguments, char **sortie)
 * and answers from its inputs: *sortie (malloc'd, freed by the caller) echoes the function name, the
 * reader resources, the buffer and the arguments. The card functions (SSV_, APCV_) return
 * ERREUR_RESSOURCE when both reader resources are empty.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ERREUR_RESSOURCE 0xF001

/* Copies s into d, XML-escaped; returns the end of d. */
static char *echapper(char *d, const char *s)
{
	for (; s && *s; s++) {
		switch (*s) {
		case '&': d += sprintf(d, "&amp;"); break;
		case '<': d += sprintf(d, "&lt;"); break;
		case '>': d += sprintf(d, "&gt;"); break;
		case '"': d += sprintf(d, "&quot;"); break;
		default: *d++ = *s;
		}
	}
	*d = 0;
	return d;
}

static unsigned short appel(const char *nom, int carte, const char *ps, const char *lecteur,
			    const char *buffer, const char *arguments, char **sortie)
{
	size_t taille = strlen(nom) + 6 * (strlen(ps) + strlen(lecteur) + strlen(arguments)) + strlen(buffer) + 128;
	char *d = malloc(taille);
	*sortie = d;
	if (!d)
		return 1;
	d += sprintf(d, "<%s><ps>", nom);
	d = echapper(d, ps);
	d += sprintf(d, "</ps><lecteur>");
	d = echapper(d, lecteur);
	d += sprintf(d, "</lecteur><entree>%s</entree><arguments>", buffer);
	d = echapper(d, arguments);
	sprintf(d, "</arguments></%s>", nom);
	if (carte && !*ps && !*lecteur)
		return ERREUR_RESSOURCE;
	return 0;
}

#define FONCTION(nom, carte) \
	unsigned short nom(const char *ps, const char *lecteur, const char *buffer, const char *arguments, char **sortie) \
	{ return appel(#nom, carte, ps, lecteur, buffer, arguments, sortie); }

FONCTION(APCV_AuthentifierUtilisateurProximite, 1)
FONCTION(APCV_DetruireContexte, 1)
FONCTION(APCV_LectureCarteNFC, 1)
FONCTION(APCV_RestituerContexte, 1)
FONCTION(APCV_SignerVitale, 1)
FONCTION(SSV_AjouterSignatureAssureFacture, 1)
FONCTION(SSV_CalculerHashFactureAssure, 1)
FONCTION(SSV_ChargerAppli, 1)
FONCTION(SSV_ChargerDonneesTLA, 1)
FONCTION(SSV_ChargerFacturesPdt, 1)
FONCTION(SSV_ChiffrerFacture, 1)
FONCTION(SSV_DechargerBeneficiaires, 1)
FONCTION(SSV_DechargerFacturePdt, 1)
FONCTION(SSV_DechargerFseTLA, 1)
FONCTION(SSV_EffacerTLA, 1)
FONCTION(SSV_FormaterFactures, 1)
FONCTION(SSV_FormaterFactures2, 1)
FONCTION(SSV_FormaterFichier, 1)
FONCTION(SSV_FormaterLot, 1)
FONCTION(SSV_FormaterLot2, 1)
FONCTION(SSV_IdentifierTLA, 1)
FONCTION(SSV_LireCartePS, 1)
FONCTION(SSV_LireConfig, 1)
FONCTION(SSV_LireDateLecteur, 1)
FONCTION(SSV_LireDroitsVitale, 1)
FONCTION(SSV_MajDateLecteur, 1)
FONCTION(SSV_SecuriserFacture, 1)
FONCTION(SSV_SecuriserFacture_ADD7, 1)
FONCTION(SSV_SignerFactureCPS, 1)
FONCTION(SSV_SignerFactureVitale, 1)
FONCTION(SSV_SignerLotCPS, 1)
FONCTION(SSV_TraduireARL, 1)
FONCTION(SSV_TraduireFse, 1)
FONCTION(COMMON_GetZoneMessages, 0)
FONCTION(ESKAP_GenericCall, 0)
FONCTION(EVP_CreateSpotFile, 0)
FONCTION(EVP_CreateSpotFileJson, 0)
FONCTION(EVP_ExecuteSparam, 0)
FONCTION(SRT_AnnulerModification, 0)
FONCTION(SRT_AppliquerRegle, 0)
FONCTION(SRT_ConsulterDonnee, 0)
FONCTION(SRT_ConsulterDonneeListe, 0)
FONCTION(SRT_ControleComplet, 0)
FONCTION(SRT_LireVersion, 0)
FONCTION(SRT_ModifierDonnee, 0)
FONCTION(SRT_RechercheParMotCle, 0)
FONCTION(SRT_RechercherParFiltre, 0)
FONCTION(SRT_SauvegarderReferentiel, 0)
FONCTION(STS_Assistance, 0)
FONCTION(STS_LireVersion, 0)
FONCTION(STS_Tarification, 0)
FONCTION(SV_RechercherCodeCCAM, 0)
FONCTION(TSV_Adri, 0)
FONCTION(TSV_AdriHF, 0)
FONCTION(TSV_EtatAMC, 0)
FONCTION(TSV_Imti, 0)
FONCTION(TSV_ImtiHF, 0)
FONCTION(TSV_Insi, 0)
FONCTION(TSV_InterAMC, 0)
FONCTION(TSV_TpgAbonnement, 0)
FONCTION(TSV_TpgClc, 0)
FONCTION(TSV_TpgConvention, 0)
FONCTION(TSV_TpgIdb, 0)
