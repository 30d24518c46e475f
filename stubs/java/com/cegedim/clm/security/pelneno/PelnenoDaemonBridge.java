package com.cegedim.clm.security.pelneno;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * STAND-IN for the outside CLM bridge library, which can't be had here.
 * It answers each generic call from its request: the request echoed with its length and SHA-256.
 */
public class PelnenoDaemonBridge {

    public String clmGenericCall(String request) throws Exception {
        byte[] bytes = request.getBytes(StandardCharsets.UTF_8);
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        return "<clmResponse length=\"" + bytes.length + "\" sha256=\"" + hash + "\">" + request + "</clmResponse>";
    }
}
