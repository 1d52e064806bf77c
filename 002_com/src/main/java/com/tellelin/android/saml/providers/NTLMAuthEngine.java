/*
 * Implements the NTLM handshake for Apache HttpClient's NTLMScheme using jcifs message classes.
 * The first call builds the Base64 negotiate message. The second call takes the server's Base64
 * challenge as the nonce and returns the Base64 response built from it. The class keeps no state
 * between the two calls.
 */
package com.tellelin.android.saml.providers;

import com.pelvaro.work.log.Logger;

import java.io.IOException;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

public final class NTLMAuthEngine implements NTLMEngine {

    // Negotiate flags sent in the NTLM type-1 message
    private static final int TYPE_1_FLAGS = 0xA0088004;
    private static Logger logger = Logger.getLogger("NTLMAuthEngine");

    @Override
    public String generateType1Msg(String domain, String workstation)
            throws NTLMEngineException {
        Type1Message type1Message = new Type1Message(TYPE_1_FLAGS, domain, workstation);
        logger.d("type1:" + type1Message);
        return Base64.encode(type1Message.toByteArray());
    }

    @Override
    public String generateType3Msg(String username, String password,
            String domain, String workstation, String nonce)
            throws NTLMEngineException {
        Type2Message type2Message;
        try {
            // A malformed challenge surfaces as IOException and is rethrown as
            // NTLMEngineException, the only checked type this interface allows.
            type2Message = new Type2Message(Base64.decode(nonce));
        } catch (IOException exception) {
            throw new NTLMEngineException("Invalid NTLM type 2 message", exception);
        }
        int type2Flags = type2Message.getFlags();
        // Clear the target type flags (0x10000 and 0x20000) taken from the type-2 message
        int type3Flags = type2Flags & ~0x30000;
        Type3Message type3Message = new Type3Message(type2Message, password, domain, username, workstation, type3Flags);
        logger.d("type3:" + type3Message);
        return Base64.encode(type3Message.toByteArray());
    }

}
