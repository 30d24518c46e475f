/*
 * Base64-decodes the request, passes the UTF-8 text to the daemon bridge, and returns the reply
 * Base64-encoded in a StreamSV whose error flag is 0 on success or 1 after any exception.
 */
package fr.pelneno.xmlRPCServeur;

import com.cegedim.clm.security.pelneno.PelnenoDaemonBridge;

import fr.pelneno.fse.tools.fsv.library.StreamSV;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CLM {
	private static final Logger log = LoggerFactory.getLogger(CLM.class);
	
	public StreamSV genericCall(String buffer) {
	    StreamSV output = new StreamSV();
        output.setError(0);

		try {
	        // Décodage / encodage base 64
            fr.pelneno.jfse.serveur.decodageAPI.Base64 b64 = new fr.pelneno.jfse.serveur.decodageAPI.Base64();
            String decodedBuffer = new String(b64.decode(buffer), "UTF-8");
            // Appel du daemon
            PelnenoDaemonBridge daemonBridge = new PelnenoDaemonBridge();
            String reponse = daemonBridge.clmGenericCall(decodedBuffer);
            // A null reply becomes an empty string, so encoding yields an empty buffer instead of
            // throwing.
            if (reponse == null) {reponse=""; }
            output.setBuffer(b64.encode(reponse.getBytes("UTF-8")));
        } catch (Exception e) {
            log.error("", e);
            // Callers should check this flag before reading the buffer.
            output.setError(1);
		}
		return output;
    }

}
