package fr.pelneno.socket;

import fr.pelneno.DemonMain;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * The Class ConnexionSocket_Serveur.
 */
@Slf4j
public class ConnexionSocket_Serveur {
	XmlRpcClientConfigImpl configXmlRpc = null;
	XmlRpcClient servLink = null;
	/**
	 * Reset to an empty string at the start of each request.
	 */
	private String chaineRetour = "";
	private DemonMain demonMain = null;

	/**
	 * Constructeur simple :
	 *
	 * @param demonMain l'objet demon Principal.
	 */
	public ConnexionSocket_Serveur(DemonMain demonMain) {
		this.demonMain = demonMain;
		try {
			this.configXmlRpc = new XmlRpcClientConfigImpl();
			this.configXmlRpc.setServerURL(new URL("http://" + demonMain.getIP() + ":" + demonMain.getPortXmlRpcServeur() + "/xmlrpc"));
			// Extensions let the Apache XML-RPC client use vendor types beyond the base
			// specification; gzip requesting compresses request bodies.
			this.configXmlRpc.setEnabledForExtensions(true);
			this.configXmlRpc.setGzipRequesting(true);
			this.servLink = new XmlRpcClient();
			this.servLink.setConfig(this.configXmlRpc);
		} catch (Exception e) {
			this.servLink = null;
			log.error("", e);
		}
	}

	/**
	 * Envoie une requête XML-RPC au serveur.
	 *
	 * @param classe          Classe serveur
	 * @param function        fonction
	 * @param buffer          Le buffer concernant la fonction
	 * @param identifiantSV   the identifiant sv
	 * @param argumentsSV     the arguments sv
	 * @param IDEtablissement the IDE etablissement
	 * @param afficherChargement the afficher chargement
	 */
	public void sendXMLRequest(String classe, String function, String buffer, String identifiantSV, String argumentsSV, Integer IDEtablissement, boolean afficherChargement) {
		this.chaineRetour = "";
		if (this.servLink == null)
			return;
		try {
			// Parameters are positional and null ones are skipped, so later values shift left:
			// with buffer null and identifiantSV A, the server receives A as the first parameter.
			List listParams = new ArrayList();
			if (buffer != null) {
				listParams.add(buffer);
			}
			if (identifiantSV != null) {
				listParams.add(identifiantSV);
			}
			if (argumentsSV != null) {
				listParams.add(argumentsSV);
			}
			if (IDEtablissement != null) {
				listParams.add(IDEtablissement);
			}
			this.servLink.execute((classe + "." + function), listParams);
		} catch (Exception e) {
		}
	}

	/**
	 * Forwards with the loading flag set to false.
	 */
	public void sendXMLRequest(String classe, String function, String buffer, String identifiantSV, String argumentsSV, Integer IDEtablissement) {
		sendXMLRequest(classe, function, buffer, identifiantSV, argumentsSV, IDEtablissement, false);
	}

	/**
	 * Goes through the boolean overload, so IDEtablissement is null and therefore never sent.
	 */
	public void sendXMLRequest(String classe, String function, String buffer, String identifiantSV, String argumentsSV) {
		sendXMLRequest(classe, function, buffer, identifiantSV, argumentsSV, false);
	}

	public void sendXMLRequest(String classe, String function, String buffer, String identifiantSV, String argumentsSV, boolean afficherChargement) {
		sendXMLRequest(classe, function, buffer, identifiantSV, argumentsSV, null, afficherChargement);
	}

}
