/*
 * Receives XML request text from the daemon's client, reads the requested function name from it
 * and routes the call either to the message-processing object built in the constructor or to local
 * dialog, version and configuration handlers. processMessage parses the message, dispatches on the
 * upper-cased name, then times the call. For replies whose function name carries one of several
 * API prefixes, it records a MethodDatas entry in a static statistics map shared by all instances.
 * Local handlers mark the running function on the daemon window when one exists, send their reply
 * through the client socket when it is set, and return that same reply. The constructor must run
 * first, since it creates the processing object and stores the GUI tools that processMessage
 * dereferences without a null check.
 */
package fr.pelneno;

import com.cegedim.clm.cryptolib.model.CPSCard;

import fr.pelneno.cardreader.services.MessageProcessingInterface;
import fr.pelneno.cardreader.services.MessageProcessingJNA;
import fr.pelneno.cardreader.services.MessageProcessingTools;
import fr.pelneno.fse.tools.fsv.library.FsvWrapper;
import fr.pelneno.gui.DaemonGuiTools;
import fr.pelneno.gui.visualEditor.FRM_Question;
import fr.pelneno.gui.visualEditor.FRM_Question2;
import fr.pelneno.gui.visualEditor.FRM_Question3;
import fr.pelneno.gui.windowBuilder.FRM_Popup;
import fr.pelneno.jfse.serveur.ExchangeMessage;
import fr.pelneno.socket.ConnexionSocket_Demon;
import fr.pelneno.utils.CartesVirtuelles;
import fr.pelneno.webServer.restapi.objects.MethodDatas;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/*************************************************************************************
 *
 * Cette classe implémente les traitements Spécifiques à Vitale pour le 
 * DEMON
 * 
 ******************************************************************************/
public class TraitementSV
{

	/**
	 * Static logger for the IN/OUT tracing lines, which carry a per-call UUID so that interleaved
	 * calls can be told apart in the log.
	 */
	public static final Logger logger = LogManager.getLogger(TraitementSV.class);

    /**
     * Objet du message
     */
    private MessageProcessingInterface messageProcess = null;
    
    /**
     * Taille maxi de l'historique des transactions.
     */
    private int MAX_DATAS_STACK = 40;	
    
	/**
	 * Objet de la socket entre le client Jfse et le démon Jfse
	 */
	public ConnexionSocket_Demon sckDemon = null;
	
	/**
	 * Tools de gestion des IHM du démon
	 */
	private DaemonGuiTools daemonGuiTools = null;
	
	/**
	 * Mode ECF transmis au constructeur
	 */
	private int modeECF = 0;
    
    /**
     * Cache de la cartographie des ressources du lecteur
     */
    public static ConcurrentHashMap<String, CPSCard> cacheCartographie = new ConcurrentHashMap<String, CPSCard>();
    
    /**
     * Historique des statistiques d'execution, par nom de méthode et global ("HISTORY")
     */
	private static final Map<String, List<MethodDatas>> mapStatistiques = new HashMap<String, List<MethodDatas>>();
	
    /**
     * @return the mapStatistiques
     */
    public static Map<String, List<MethodDatas>> getMapStatistiques() {
        // Returns the map itself, not a copy, so callers see entries as addAdata adds them and can
        // also change them.
        return mapStatistiques;
    }
	
    /**
     * Gestion de l'historique des datas de méthodes
     * @param methodData : les datas
     */
	private void addAdata(MethodDatas methodData)
	{
		// Each entry goes into two lists: the global one under the key HISTORY and the one under
		// its own method name. Both lists are created on first use and registered in the static
		// map.
		List<MethodDatas> lstHistory = mapStatistiques.get("HISTORY");
	    List<MethodDatas> lstDatas = mapStatistiques.get(methodData.getName());
	    if (lstHistory == null)
	    {
	    	lstHistory = new ArrayList<MethodDatas>();
	    	mapStatistiques.put("HISTORY", lstHistory);
	    }
	    if (lstDatas == null)
	    {
	       lstDatas = new ArrayList<MethodDatas>();
	       mapStatistiques.put(methodData.getName(), lstDatas);
	    }
	    // New entries are inserted at index 0, so each list is ordered newest first.
	    lstHistory.add(0, methodData);
	    lstDatas.add(0, methodData);
	    // With MAX_DATAS_STACK at 40, the 41st insert brings the size to 41, and removing index 40
	    // drops the oldest entry, so neither list ever holds more than 40 items.
	    if (lstHistory.size() > MAX_DATAS_STACK)
	      lstHistory.remove(MAX_DATAS_STACK);
	    if (lstDatas.size() > MAX_DATAS_STACK)
	      lstDatas.remove(MAX_DATAS_STACK);
	}	
	
	/**
	 * Execute la méthode transmise et appel les fonction correspondantes
	 * @param message : les datas
	 */
	public ExchangeMessage processMessage(String message)
	{
	    /**
	     * Declaration des parametres
	     */
	    ExchangeMessage responseMessage = null;
	    // The start time is taken before parsing, so the measured duration covers parsing,
	    // dispatch and any wait for a dialog window to close.
	    long startingTime = System.currentTimeMillis();
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	    // A 14-digit timestamp (year, month, day, hour, minute, second), stored with the
	    // statistics entry of this call.
	    String dateJour = sdf.format(new Date());
	    // Empty by default so the OUT log line can still be written when parsing fails before the
	    // name is read.
	    String methodName = "";
	    // A random identifier used only to pair the IN and OUT log lines of one call.
	    String idTransaction = UUID.randomUUID().toString();
	    
	    try
	    {
	       /**
	        * Recuperation de l'arbre XML dans le buffer (sans entités externes)
	        */
            SAXBuilder builder = new SAXBuilder();
            // These three features stop the parser from loading external general entities,
            // external parameter entities and external DTDs, so the tree is built from the message
            // text alone.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Malformed XML makes build throw; the catch block below handles it and the reply
            // stays null.
            Element root = builder.build(new StringReader(message)).getRootElement();

            /**
             * Traitement du message
             */
            methodName = root.getChild("function").getChild("name").getValue().toUpperCase();
	        // The name was upper-cased just above, so keepalive and KeepAlive reach the same
	        // branch. If the function or name element is missing, getChild returns null and the
	        // resulting NullPointerException goes to the catch block.
	        logger.info("[IN ] - {} - Début d'execution de la méthode : {}", idTransaction, methodName);
	        
	        /**
	         * Si une barre de progression existe je la passe en indéterminé
	         */
	        if (daemonGuiTools.getProgressBarFrame()!=null)
	            daemonGuiTools.getProgressBarFrame().setIndeterminatedMode(true);
	        
	        // Each test compares the whole name with equals, so the order of the branches does not
	        // matter. SHUTDOWN, ACCESS, PINGON and the three POSERQUESTION branches assign
	        // nothing, so for them processMessage returns null and records no statistics; every
	        // other branch returns what the called method returns.
	        if (methodName.equals("DISCONNECT"))           {responseMessage = messageProcess.COMMON_Disconnect();}
	        else if (methodName.equals("SHUTDOWN"))        {messageProcess.COMMON_Shutdown();}
	        else if (methodName.equals("ACCESS"))          {messageProcess.SV_Access(root);}
	        else if (methodName.equals("IMPULSION"))       {responseMessage = messageProcess.COMMON_Impulsion(root);}
	        else if (methodName.equals("PINGON"))          {messageProcess.COMMON_PingOn();}
	        else if (methodName.equals("KEEPALIVE"))       {responseMessage = messageProcess.COMMON_KeepAlive();}
	        else if (methodName.equals("KILLPROGRESSBAR")) {responseMessage = messageProcess.COMMON_KillProgressBarFrame();}
	        else if (methodName.equals("VERSION"))         {responseMessage = fctGetVersion();}
	        else if (methodName.equals("CODEPORTEUR"))     {responseMessage = messageProcess.COMMON_GetCodePorteur(root);}
	        else if (methodName.equals("ZONEMSG"))         {responseMessage = messageProcess.COMMON_GetZoneMessages(root);}
	        else if (methodName.equals("SCANCODE"))        {responseMessage = messageProcess.COMMON_ScanCode();}
	        else if (methodName.equals("POSERQUESTION3"))  {fctPoserQuestion3(root);}
	        else if (methodName.equals("POSERQUESTION2"))  {fctPoserQuestion2(root);}
	        else if (methodName.equals("POSERQUESTION"))   {fctPoserQuestion(root);}
	        else if (methodName.equals("CONFIRMDIALOG"))   {responseMessage = fctConfirmDialog(root);}
	        else if (methodName.equals("POPUPDIALOG"))     {responseMessage = fctPopupDialog(root);}
		    else if (methodName.equals("SHOWSTS"))         {responseMessage = messageProcess.COMMON_ShowApiFrame(root,1);}
	        else if (methodName.equals("VISUGROUPES"))     {responseMessage = messageProcess.COMMON_ShowApiFrame(root,0);}
	        else if (methodName.equals("MAPPCSC"))         {responseMessage = messageProcess.SV_MapPCSC(root);}
	        else if (methodName.equals("GETCPSRESSOURCE")) {responseMessage = messageProcess.COMMON_GetCPSRessource(root);}
	        else if (methodName.equals("SETCARTEVIRTUELLE")) {responseMessage = messageProcess.SV_SetCarteVirtuelle(root);}
	        else if (methodName.equals("RAZCARTEVIRTUELLE")) {responseMessage = messageProcess.SV_DeleteCarteVirtuelle();}
	        else if (methodName.equals("SETSESAMINIMODECAS"))          {responseMessage = fctUpdateSesamIniModeCas(root);}
	        else if (methodName.equals("CRYPTO_CERTIFICAT_CPS"))       {responseMessage = messageProcess.SV_GetCPSCertificate(root);}
        	else if (methodName.equals("SSV_LIREDATELECTEUR"))         {responseMessage = messageProcess.SSV_LireDateLecteur(root);}
        	else if (methodName.equals("SSV_MAJDATELECTEUR"))          {responseMessage = messageProcess.SSV_MajDateLecteur(root);}
        	else if (methodName.equals("SSV_LIRECARTEPS"))             {responseMessage = messageProcess.SSV_LireCartePS(root);}
	        else if (methodName.equals("SSV_LIRECONFIG"))              {responseMessage = messageProcess.SSV_LireConfig(root);}
	        else if (methodName.equals("SSV_LIREDROITSVITALE"))        {responseMessage = messageProcess.SSV_LireDroitsVitale(root);}
	        else if (methodName.equals("SSV_CHARGERAPPLI"))            {responseMessage = messageProcess.SSV_ChargerAppli(root);}
	        else if (methodName.equals("SSV_FORMATERFACTURES"))        {responseMessage = messageProcess.SSV_FormaterFactures(root);}
            else if (methodName.equals("SSV_SECURISERFACTURE"))        {responseMessage = messageProcess.SSV_SecuriserFacture(root, false);}
            else if (methodName.equals("SSV_SECURISERFACTURE_ADD7"))   {responseMessage = messageProcess.SSV_SecuriserFacture(root, true);}
        	else if (methodName.equals("SSV_TRADUIREARL"))             {responseMessage = messageProcess.SSV_TraduireARL(root);}
	        else if (methodName.equals("SSV_FORMATERLOT"))             {responseMessage = messageProcess.SSV_FormaterLot(root);}
	        else if (methodName.equals("SSV_FORMATERFICHIER"))         {responseMessage = messageProcess.SSV_FormaterFichier(root);}
	        else if (methodName.equals("SSV_FORMATERFACTURES2"))       {responseMessage = messageProcess.SSV_FormaterFactures2(root);}
	        else if (methodName.equals("SSV_CHIFFRERFACTURE"))         {responseMessage = messageProcess.SSV_ChiffrerFacture(root);}
	        else if (methodName.equals("SSV_SIGNERFACTUREVITALE"))     {responseMessage = messageProcess.SSV_SignerFactureVitale(root);}
	        else if (methodName.equals("SSV_SIGNERFACTURECPS"))        {responseMessage = messageProcess.SSV_SignerFactureCPS(root);}
	        else if (methodName.equals("SSV_FORMATERLOT2"))            {responseMessage = messageProcess.SSV_FormaterLot2(root);}
	        else if (methodName.equals("SSV_SIGNERLOTCPS"))            {responseMessage = messageProcess.SSV_SignerLotCPS(root);}
	        else if (methodName.equals("SSV_CALCULERHASHFACTUREASSURE"))    {responseMessage = messageProcess.SSV_CalculerHashFactureAssure(root);}
	        else if (methodName.equals("SSV_AJOUTERSIGNATUREASSUREFACTURE")){responseMessage = messageProcess.SSV_AjouterSignatureAssureFacture(root);}
	        else if (methodName.equals("SSV_IDENTIFIERTLA"))           {responseMessage = messageProcess.SSV_IdentifierTLA(root);}
	        else if (methodName.equals("SSV_CHARGERDONNEESTLA"))       {responseMessage = messageProcess.SSV_ChargerDonneesTLA(root);}
	        else if (methodName.equals("SSV_DECHARGERFSETLA"))         {responseMessage = messageProcess.SSV_DechargerFseTLA(root);}
	        else if (methodName.equals("SSV_DECHARGERBENEFICIAIRES"))  {responseMessage = messageProcess.SSV_DechargerBeneficiaires(root);}
	        else if (methodName.equals("SSV_TRADUIREFSE"))             {responseMessage = messageProcess.SSV_TraduireFse(root);}
	        else if (methodName.equals("SSV_EFFACERTLA"))              {responseMessage = messageProcess.SSV_EffacerTLA(root);}
	        else if (methodName.equals("SSV_CHARGERFACTURESPDT"))      {responseMessage = messageProcess.SSV_ChargerFacturesPdt(root);}
	        else if (methodName.equals("SSV_DECHARGERFACTURESPDT"))    {responseMessage = messageProcess.SSV_DechargerFacturePdt(root);}
	        else if (methodName.equals("SRT_LIREVERSION"))             {responseMessage = messageProcess.SRT_LireVersion(root);}
	        else if (methodName.equals("SRT_SAUVEGARDERREFERENTIEL"))  {responseMessage = messageProcess.SRT_SauvegarderReferentiel(root);}
	        else if (methodName.equals("SRT_RECHERCHERPARMOTCLE"))     {responseMessage = messageProcess.SRT_RechercheParMotCle(root);}
	        else if (methodName.equals("SRT_RECHERCHERPARFILTRE"))     {responseMessage = messageProcess.SRT_RechercherParFiltre(root);}
	        else if (methodName.equals("SRT_APPLIQUERREGLE"))          {responseMessage = messageProcess.SRT_AppliquerRegle(root);}
	        else if (methodName.equals("SRT_CONSULTERDONNEE"))         {responseMessage = messageProcess.SRT_ConsulterDonnee(root);}
	        else if (methodName.equals("SRT_CONSULTERDONNEELISTE"))    {responseMessage = messageProcess.SRT_ConsulterDonneeListe(root);}
	        else if (methodName.equals("SRT_MODIFIERDONNEE"))          {responseMessage = messageProcess.SRT_ModifierDonnee(root);}
	        else if (methodName.equals("SRT_ANNULERMODIFICATION"))     {responseMessage = messageProcess.SRT_AnnulerModification(root);}
	        else if (methodName.equals("SRT_CONTROLECOMPLET"))         {responseMessage = messageProcess.SRT_ControleComplet(root);}
	        else if (methodName.equals("_SERVEUR_RECHERCHERCODECCAM")) {responseMessage = messageProcess.SV_RechercherCodeCCAM(root);}
            else if (methodName.equals("STS_LIREVERSION"))             {responseMessage = messageProcess.STS_LireVersion(root);}
            else if (methodName.equals("STS_ASSISTANCE"))              {responseMessage = messageProcess.STS_Assistance(root);}
            else if (methodName.equals("STS_TARIFICATION"))            {responseMessage = messageProcess.STS_Tarification(root);}
	        else if (methodName.equals("EVP_CREATESPOTFILE"))          {responseMessage = messageProcess.EVP_CreateSpotFile(root);}
	        else if (methodName.equals("EVP_CREATESPOTFILEJSON"))      {responseMessage = messageProcess.EVP_CreateSpotFileJson(root);}
	        else if (methodName.equals("EVP_EXECUTESPARAM"))           {responseMessage = messageProcess.EVP_ExecuteSparam(root);}
	        else if (methodName.equals("CLM_GENERICCALL"))             {responseMessage = messageProcess.CLM_GenericCall(root);}
	        else if (methodName.equals("TSV_ADRI"))                    {responseMessage = messageProcess.TSV_Adri(root);}
	        else if (methodName.equals("TSV_IMTI"))                    {responseMessage = messageProcess.TSV_Imti(root);}
	        else if (methodName.equals("TSV_ADRI_HF"))                 {responseMessage = messageProcess.TSV_AdriHF(root);}
	        else if (methodName.equals("TSV_IMTI_HF"))                 {responseMessage = messageProcess.TSV_ImtiHF(root);}
	        else if (methodName.equals("TSV_TPG_ABONNEMENT"))          {responseMessage = messageProcess.TSV_TpgAbonnement(root);}
	        else if (methodName.equals("TSV_TPG_CONVENTION"))          {responseMessage = messageProcess.TSV_TpgConvention(root);}
	        else if (methodName.equals("TSV_TPG_IDB"))                 {responseMessage = messageProcess.TSV_TpgIdb(root);}
	        else if (methodName.equals("TSV_TPG_CLC"))                 {responseMessage = messageProcess.TSV_TpgClc(root);}
	        else if (methodName.equals("TSV_INTER_AMC"))               {responseMessage = messageProcess.TSV_InterAMC(root);}
	        else if (methodName.equals("TSV_ETAT_AMC"))                {responseMessage = messageProcess.TSV_EtatAMC(root);}
	        else if (methodName.equals("TSV_INSI"))                    {responseMessage = messageProcess.TSV_Insi(root);}
	        
	        else if (methodName.equals("TSV_APCV_LECTURE_NFC"))             { responseMessage = messageProcess.APCV_LectureCarteNFC(root);}
	        else if (methodName.equals("TSV_APCV_AUT_UTILISATEUR"))         { responseMessage = messageProcess.APCV_AuthentifierUtilisateurProximite(root);}
	        else if (methodName.equals("TSV_APCV_RESTITUER_CONTEXTE"))      { responseMessage = messageProcess.APCV_RestituerContexte(root);}
	        else if (methodName.equals("TSV_APCV_DETRUIRE_CONTEXTE"))       { responseMessage = messageProcess.APCV_DetruireContexte(root);}
	        else if (methodName.equals("TSV_APCV_SIGNER_VITALE"))           { responseMessage = messageProcess.APCV_SignerVitale(root);}
	        
	        else if (methodName.equals("ESKAP_GENERICCALL"))                  {responseMessage = messageProcess.ESKAP_GenericCall(root);}
	        else 
	        {
	        	// Reached for any name not matched above, including an empty one.
	        	logger.warn("la fonction ["+methodName+"] n'est pas disponible !");
	        	
	            /**
	             *  FONCTION NON INTEGREE
	             */
	            responseMessage = MessageProcessingTools.generateRequest(methodName, "", 0, -1);
	            // The reply for an unknown function is pushed to the client at once. It carries -1
	            // as last argument where the local handlers pass 0 on success, and processMessage
	            // also returns it.
	            if (sckDemon!=null)sckDemon.sendCommand(responseMessage);
	        }
	    }
	    catch (Exception e)
	    {
	    	// Any failure during parsing or dispatch, including one thrown inside a handler, is
	    	// logged and then shown in a modal message box, which blocks this thread until it is
	    	// dismissed. The reply keeps whatever value it had when the exception occurred.
	    	logger.error("Impossible de traiter le message reçu ! ",e);
	        JOptionPane.showMessageDialog(null, "Impossible de traiter le message reçu !", "Informations", JOptionPane.INFORMATION_MESSAGE);
	    }
	    
	    /**
		 * Gestion de l'historique des statistiques
		 */
	    long endingTime = System.currentTimeMillis();
	    // Statistics are taken only for non-null replies, and they are keyed on the function name
	    // the reply carries, not on the name that was requested.
	    if (responseMessage != null)
	    {
	      String methodName2 = responseMessage.getNomFonction().toUpperCase();
	      // The upper-cased reply name must start with SSV_, SRT_, STS_, EVP_, CLM_ or TSV_. A
	      // reply named ssv_LireConfig is recorded, while getVersion or confirmDialog from the
	      // local handlers are not.
	      if (methodName2.startsWith("SSV_") || methodName2.startsWith("SRT_") || methodName2.startsWith("STS_") || methodName2.startsWith("EVP_") || methodName2.startsWith("CLM_") || methodName2.startsWith("TSV_"))
	      {
	    	  // The entry stores the name as the reply spells it, the elapsed milliseconds, the
	    	  // start timestamp and the API error value of the reply.
	    	  addAdata(new MethodDatas(responseMessage.getNomFonction(), endingTime - startingTime, dateJour, responseMessage.getErreurApi()));
	      }
	    }
	    // Logged on every path, including after an exception, with the duration measured from the
	    // start of the call.
	    logger.info("[OUT] - {} - Fin d'execution de la méthode : {} en {} ms",idTransaction,methodName,endingTime - startingTime);
	    return responseMessage;
	}

	/**
	 * Constructeur
	 * @param sckDemon : socket de communication avec le client
	 * @param modeECF : mode ECF
	 * @param daemonGuiTools : tools de gestion des IHM du démon
	 */
	public TraitementSV(ConnexionSocket_Demon sckDemon, int modeECF, DaemonGuiTools daemonGuiTools)
	{
		// The socket may be null; every send in this class checks for that, so without a socket
		// replies are only returned.
		this.sckDemon = sckDemon;
		this.modeECF = modeECF;
		this.daemonGuiTools = daemonGuiTools;
		// The processing object receives the same socket and GUI tools instances as this object,
		// and every dispatched call except the local handlers goes through it.
		messageProcess = new MessageProcessingJNA(this.sckDemon, this.daemonGuiTools);
	}
	/**
	 * ****************************************************************************
	 * Fonction 	: fctPoserQuestion3(Element root)
	 * Description	: Affiche la fenêtre de question FRM_Question3 et attend sa fermeture
	 *                (en mode silencieux, renvoie directement une réponse vide)
	 * Parametres	: root : message XML reçu
	 *
	 *****************************************************************************/
	private void fctPoserQuestion3(Element root)
	{
		// Returns nothing, so processMessage hands back a null reply for POSERQUESTION3 in both
		// modes.
		logger.info("Execution de la fonction : POSER_QUESTION3");
		/**
		 *  INFORMATION FENETRE
		 */
		if (daemonGuiTools.getDaemonFrame()!=null)
		    daemonGuiTools.getDaemonFrame().setFonctionExecutee("POSERQUESTION3");

		// In silent mode no window is opened. An empty answer named poserQuestion, with both
		// numeric arguments at 0, is sent at once, and the window's error display is set to 0.
		if (DaemonConfiguration.modeSilencieux){
			/*
			 * Definition de la structure XML du buffer de retour
			 */
			if (sckDemon!=null)sckDemon.sendCommand(MessageProcessingTools.generateRequest("poserQuestion", "", 0, 0));
			if (daemonGuiTools.getDaemonFrame()!=null)
			    daemonGuiTools.getDaemonFrame().setErreur(0);
		}
		else {
			// The window receives the parsed message and the socket; this branch sends nothing
			// itself.
			FRM_Question3 frmQuestion = new FRM_Question3(root, sckDemon);
			frmQuestion.setVisible(true);

			// Polls every 500 ms until the window is hidden, which blocks the thread that called
			// processMessage. An interrupt or any other exception during sleep is ignored and
			// polling resumes.
			while (frmQuestion.isVisible()) {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * ****************************************************************************
	 * Fonction 	: fctPoserQuestion2(Element root)
	 * Description	: Affiche la fenêtre de question FRM_Question2 et attend sa fermeture
	 *                (en mode silencieux, renvoie directement la réponse "0")
	 * Parametres	: root : message XML reçu
	 *
	 *****************************************************************************/
	private void fctPoserQuestion2(Element root)
	{
		// Same flow as fctPoserQuestion3, except for the answer sent in silent mode.
		logger.info("Execution de la fonction : POSER_QUESTION2");
		/**
		 *  INFORMATION FENETRE
		 */
		if (daemonGuiTools.getDaemonFrame()!=null)
		    daemonGuiTools.getDaemonFrame().setFonctionExecutee("POSERQUESTION2");
		
		if (DaemonConfiguration.modeSilencieux)
			/*
			 * Definition de la structure XML du buffer de retour
			 */
			{
				// In silent mode the answer buffer is the text 0 rather than the empty string used
				// by fctPoserQuestion3.
				if (sckDemon!=null)sckDemon.sendCommand(MessageProcessingTools.generateRequest("poserQuestion", "0", 0, 0));
				if (daemonGuiTools.getDaemonFrame()!=null)
				    daemonGuiTools.getDaemonFrame().setErreur(0);
			}
		else {
			FRM_Question2 frmQuestion = new FRM_Question2(root, sckDemon);
			frmQuestion.setVisible(true);

			while (frmQuestion.isVisible()) {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
			}
		}
	}


	/**
	 * ****************************************************************************
	 * Fonction 	: fctPoserQuestion(Element root)
	 * Description	: Affiche la fenêtre de question FRM_Question et attend sa fermeture
	 * Parametres	: root : message XML reçu
	 *
	 *****************************************************************************/
	private void fctPoserQuestion(Element root)
	{
		// Unlike the two handlers above, this one does not check silent mode and always opens its
		// window.
		logger.info("Execution de la fonction : POSER_QUESTION");
		/**
		 *  INFORMATION FENETRE
		 */
		if (daemonGuiTools.getDaemonFrame()!=null)
		    daemonGuiTools.getDaemonFrame().setFonctionExecutee("POSERQUESTION");
		
		// The window receives the parsed message and the socket; this method sends nothing itself
		// and returns nothing.
		FRM_Question frmQuestion = new FRM_Question(root, sckDemon);
		frmQuestion.setVisible(true);
		
		// Same 500 ms polling as the other question handlers; the calling thread stays blocked
		// until the window is hidden.
		while (frmQuestion.isVisible()){
			try{
				Thread.sleep(500);
			}catch (Exception e){}
		}
	}
	
	/**
	 * ****************************************************************************
	 * Fonction    : fctConfirmDialog(Element root)
	 * Description    : Affiche une fenêtre de confirmation et renvoie le choix de l'utilisateur
	 * Parametres    : root : message XML reçu
	 *
	 * Retour        : le message de réponse envoyé
	 *
	 *****************************************************************************/
	private ExchangeMessage fctConfirmDialog(Element root)
	{
		logger.info("Execution de la fonction : CONFIRM_DIALOG");
		ExchangeMessage out = null;
		/**
		 *  INFORMATION FENETRE
		 */
		if (daemonGuiTools.getDaemonFrame()!=null)
		    daemonGuiTools.getDaemonFrame().setFonctionExecutee("CONFIRMDIALOG");

		// In silent mode the reply is an empty reponse element, and this branch does not reset the
		// window's error display, unlike the interactive branch.
		if (DaemonConfiguration.modeSilencieux)
		{
			String bufferReturn = "<reponse></reponse>";
			out = MessageProcessingTools.generateRequest("confirmDialog", bufferReturn, 0, 0);
			if (sckDemon!=null) {
				sckDemon.sendCommand(out);
			}
		} else {
			/**
			 * Declarations
			 */
			Element buffer = root.getChild("function").getChild("buffer");
			// Type 1 is passed here, while fctPopupDialog passes 0 for a plain message. The buffer
			// element comes straight from the request and may be null if absent.
			FRM_Popup frm = new FRM_Popup(1, buffer);
			// The return value is read as soon as the constructor returns, so the reply holds
			// whatever FRM_Popup reports at that point.
			int retValue = frm.getReturnValue();
			// The integer is wrapped as text; for example, a return value of 0 gives
			// <reponse>0</reponse>.
			String bufferReturn = "<reponse>" + retValue + "</reponse>";
			out = MessageProcessingTools.generateRequest("confirmDialog", bufferReturn, 0, 0);
			if (sckDemon!=null) {
				sckDemon.sendCommand(out);
			}
			if (daemonGuiTools.getDaemonFrame()!=null) {
				daemonGuiTools.getDaemonFrame().setErreur(0);
			}
		}
		return out;
	}

	/**
	 * ****************************************************************************
	 * Fonction    : fctPopupDialog(Element root)
	 * Description    : Affiche un message à l'utilisateur
	 * Parametres    : root : message XML reçu
	 *
	 * Retour        : le message de réponse envoyé
	 *
	 *****************************************************************************/
	private ExchangeMessage fctPopupDialog(Element root)
	{
		logger.info("Execution de la fonction : POPUP_DIALOG");
		ExchangeMessage out = null;
		/**
		 *  INFORMATION FENETRE
		 */
		if (daemonGuiTools.getDaemonFrame()!=null)
		    daemonGuiTools.getDaemonFrame().setFonctionExecutee("POPUPDIALOG");

		/**
		 * Declarations
		 */
		Element buffer = root.getChild("function").getChild("buffer");

		// The window object is not kept; only its construction with type 0 and the request buffer
		// matters here.
		new FRM_Popup(0, buffer);

		// The reply has an empty buffer and is sent once the FRM_Popup constructor returns,
		// whatever the user did.
		out = MessageProcessingTools.generateRequest("popupDialog", "", 0, 0);
		if (sckDemon!=null) {
			sckDemon.sendCommand(out);
		}
		if (daemonGuiTools.getDaemonFrame()!=null) {
			daemonGuiTools.getDaemonFrame().setErreur(0);
		}
		return out;
	}

	/**
	 * ****************************************************************************
	 * Fonction	: fctUpdateSesamIniModeCas(Element root)
	 * Description	: Update du sesam.ini en eventuel mode CAS 
	 * Parametres	: root : message XML reçu (valeur modeCAS dans le buffer)
	 * 					
	 * Retour		: le message de réponse envoyé
	 * 				  
	 *****************************************************************************/
	private ExchangeMessage fctUpdateSesamIniModeCas(Element root)
	{
		logger.info("Execution de la fonction : SESAM_INI MODE CAS");
		ExchangeMessage out = null;
		/**
		 *  INFORMATION FENETRE
		 */
		if (daemonGuiTools.getDaemonFrame()!=null)
		    daemonGuiTools.getDaemonFrame().setFonctionExecutee("SESAM_INI_MODE_CAS");
		
		/**
		 * Declarations
		 */
		Element buf = root.getChild("function").getChild("buffer");
    	// Defaults to true, so only an explicit 0 turns the mode off.
    	boolean modeCAS = true;
    	try {
    		// A value of 0 gives false, 2 gives true, and a non-numeric value, a missing modeCAS
    		// element or a missing buffer throws here. The exception is swallowed and the default
    		// true is kept.
    		int val = Integer.parseInt(buf.getChild("modeCAS").getValue());
    		if (val==0) modeCAS=false;
    	}catch (Exception e){
    		
    	}
	    // The update object is built on the result of FsvWrapper.getSocle(), and the integer it
	    // returns becomes the reply.
	    CartesVirtuelles cv = new CartesVirtuelles(FsvWrapper.getSocle());
	    int rep = cv.update_sesam_ini_modeCAS(modeCAS);

		// The status integer is sent as text, so a result of 0 becomes the buffer "0"; both
		// numeric arguments stay 0 whatever the status is.
		out = MessageProcessingTools.generateRequest("setSesamIniModeCAS", ""+rep, 0, 0);
		if (sckDemon!=null)sckDemon.sendCommand(out);
		if (daemonGuiTools.getDaemonFrame()!=null)
		    daemonGuiTools.getDaemonFrame().setErreur(0);
		
		return out;
	}

    /**
     * Renvoie la version du démon
     * @return le message de réponse envoyé
     */
    private ExchangeMessage fctGetVersion()
    {
        logger.info("Execution de la fonction : getVersion()");
        ExchangeMessage out = null;
        
        /**
         *  INFORMATION FENETRE
         */
        if (daemonGuiTools.getDaemonFrame()!=null)
            daemonGuiTools.getDaemonFrame().setFonctionExecutee("getVersion");
        
        /**
         * On recupere la version 
         */
        try {
	        // The reply wraps DemonMain.CONST_DAEMON_VERSION in a record element under
	        // versionDemon and is sent to the client when a socket is set.
	        out = MessageProcessingTools.generateRequest("getVersion", "<record><versionDemon>"+DemonMain.CONST_DAEMON_VERSION+"</versionDemon></record>", 0, 0);
	        if (sckDemon!=null)sckDemon.sendCommand(out);
	        if (daemonGuiTools.getDaemonFrame()!=null)
	            daemonGuiTools.getDaemonFrame().setErreur(0);
        }catch (Exception e) {
        	// On any exception the reply is rebuilt with an empty buffer and -1 as last argument,
        	// sent again when a socket exists, and returned in place of the first one.
        	out = MessageProcessingTools.generateRequest("getVersion", "", 0, -1);
        	if (sckDemon!=null)sckDemon.sendCommand(out);
        }
        
        return out;
    }

}
