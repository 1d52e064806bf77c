/*
 * Sends an XML command to the MDM agent through the IMDMAgentService binder and drives a
 * multi-step configuration sequence whose state is the shared KernelService.messagePool list.
 * runCommand issues the command; when it succeeds and steps are pending, it hands the reply to
 * commandResponse, which dispatches on the last pool entry and calls performConfiguration when the
 * reply is a GetPolicies document. Each step removes its pool entry, usually sends the next
 * TdiService command and pushes the next step, so CONF_PASSWORD leads to POLICES, then SETTINGS,
 * then a code 0 Response. Failures unwind entries from the head of the pool instead. The static
 * account fields must be filled before these paths run, since the comparisons and the generated
 * XML read them.
 */
package com.garravel.android.aidl;

import android.content.Context;
import android.os.IBinder;

import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.Util;
import com.tellelin.android.util.Base64;
import com.tellelin.certificate.Cert;
import com.tellelin.certificate.CertificateInventory;
import com.tellelin.certificate.CertificateInventoryEntry;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;
import com.tellelin.configuration.MDMUtils;
import com.tellelin.configuration.TouchDownActivate;
import com.tellelin.samsungmdm.Apps;
import com.tellelin.samsungmdm.Check;
import com.tellelin.tdi.TdiService;
import com.tellelin.xml.ParsingXML;

import java.security.MessageDigest;
import java.util.ArrayList;

public class CommandBase
{
    static Logger logger = Logger.getLogger("CommandBase");
    
    public final static String PREFS_CONN = "FileConn";
    
    /**
     * Desired account settings shared by every instance; performConfiguration compares them with
     * the values parsed from the agent's reply and puts them into the XML it sends.
     */
    public static String userId = "";
    public static String password = "";
    /**
     * Key under which the certificate fingerprint is removed from and re-added to the
     * CertificateInventory.
     */
    public static String certId;
    public static String certificat = "";
    public static String certPassword = "";
    /**
     * Checked against "0" and "1": "0" keeps the certificate out of the user config XML and only
     * removes the inventory entry, while "1" with an empty certificat leaves the inventory
     * untouched.
     */
    public static String useCert;
    public static String server = "";
    public static String domaine = "";
    public static String email = "";
    
    /**
     * Passed unchanged to doCommand on every run.
     */
    String mCommandXML = null;
    
    public CommandBase(final String commandXML)
    {
        mCommandXML = commandXML;
    }
    
    /**
     * Returns true only when the agent answers with response code 0; a null response, a non-zero
     * code or any exception gives false.
     */
    public boolean runCommand(final IBinder service)
    {
        String respMessage = null;
        
        // Locking on the binder object makes callers of runCommand that share the same binder run
        // one at a time, so their pool updates do not interleave.
        synchronized (service)
        {
            try
            {
                final IMDMAgentService cService = IMDMAgentService.Stub.asInterface(service);
                
                final ServiceResponse resp = cService.doCommand(mCommandXML);
                
                if (resp == null)
                {
                    logger.d("MDM Agent command response : null");
                    return false;
                }
                else if (Logger.isDebugEnabled())
                {
                    // Passwords are masked only for this debug log; later code reads the unmasked
                    // resp.getResponseMessage() directly.
                    respMessage = Util.maskPasswordsForKeys(resp.getResponseMessage());
                    logger.d("MDM Agent command response :" + " " + resp.getResponseCode() + ":" + respMessage);
                }
                
                if (resp.getResponseCode() != 0)
                {
                	logger.d("Failed");
                    // This unwinding runs only when KernelService.shtp is set; the exception path
                    // below unwinds regardless.
                    if (KernelService.shtp != null)
                    {
                    	// Runs at most as many passes as the pool had entries and always inspects
                    	// index 0: a matching head is dropped and the next entry moves up, while a
                    	// head matching none of the listed steps stays. Example: pool [SETTINGS,
                    	// GET_SETTINGS, X] loses two entries and ends as [X].
                    	for (int i=0, n=KernelService.messagePool.size(); i<n; i++)
                    	{
                    		if (KernelService.messagePool.get(0) == TouchDownActivate.CONFIGURE ||
                    			KernelService.messagePool.get(0) == TouchDownActivate.POLICES ||
                    			KernelService.messagePool.get(0) == TouchDownActivate.SETTINGS)
	                        {
                    			// Builds a Response for XML_CONFIG with code 1 against
                    			// TouchDownActivate.reference; the success path in commandResponse
                    			// uses code 0 for the same reference.
                    			Response reponse = new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 1, TouchDownActivate.reference, true);
	                        	logger.d("messagePool remove");
	                    		KernelService.messagePool.remove(0);
	                        }
	                        else if (KernelService.messagePool.get(0) == TouchDownActivate.CORP_WIPE)
	                        {
	                        	logger.w("Failed to remove Touchdown data");
	                        	// The wipe flag is set on failure as well as in the success path
	                        	// of commandResponse.
	                        	KernelService.touchdownWipedone = true;
	                        	logger.d("messagePool remove");
	                    		KernelService.messagePool.remove(0);
	                        }
	                        else if (KernelService.messagePool.get(0) == TouchDownActivate.GET_SETTINGS)
	                        {
	                        	// A failed settings request stores an empty string where a
	                        	// successful one stores the agent's reply.
	                        	TouchDownActivate.getSettings = "";
	                        	logger.d("messagePool remove");
	                    		KernelService.messagePool.remove(0);
	                        }
                    	}
                    }
                    return false;
                }
                else
                {
                	logger.d("Success");
                    // commandResponse reads the last pool entry, so it is only called when the
                    // pool is non-empty.
                    if (KernelService.messagePool.size() > 0)
                    {
                    	commandResponse(resp.getResponseMessage());
                    }
                    return true;
                }
            }
            catch (final Exception e)
            {
                logger.e("MDM Agent command exception:" + e.getMessage());
                // Same head-of-pool unwinding as the failure branch above.
                for (int i=0, n=KernelService.messagePool.size(); i<n; i++)
            	{
            		if (KernelService.messagePool.get(0) == TouchDownActivate.CONFIGURE ||
            			KernelService.messagePool.get(0) == TouchDownActivate.POLICES ||
            			KernelService.messagePool.get(0) == TouchDownActivate.SETTINGS)
                    {
            			Response reponse = new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 1, TouchDownActivate.reference, true);
                    	logger.d("messagePool remove");
                		KernelService.messagePool.remove(0);
                    }
                    else if (KernelService.messagePool.get(0) == TouchDownActivate.CORP_WIPE)
                    {
                    	logger.w("Failed to remove Touchdown data");
                    	KernelService.touchdownWipedone = true;
                    	logger.d("messagePool remove");
                		KernelService.messagePool.remove(0);
                    }
                    else if (KernelService.messagePool.get(0) == TouchDownActivate.GET_SETTINGS)
                    {
                    	TouchDownActivate.getSettings = "";
                    	logger.d("messagePool remove");
                		KernelService.messagePool.remove(0);
                    }
            	}
                return false;
            }
        }
    }
    
	/**
	 * Checks GET_SETTINGS on the last pool entry first, then whether the reply is a GetPolicies
	 * document, then the CORP_WIPE, POLICES, SETTINGS and CONF_PASSWORD tails; a tail matching
	 * none of these leaves the pool unchanged.
	 */
	private void commandResponse(String respMessage)
    {
        // Matched as an exact prefix, so different quoting or leading whitespace in the reply
        // skips the performConfiguration path.
        final String settingsXMLStart = "<?xml version='1.0' encoding='utf-8'?><GetPolicies>";
        logger.d("commandResponse " + KernelService.messagePool.size() + " message "+KernelService.messagePool.get(KernelService.messagePool.size()-1));
        // The reply is stored raw in TouchDownActivate.getSettings and the GET_SETTINGS step is
        // popped.
        if (KernelService.messagePool.get(KernelService.messagePool.size()-1) == TouchDownActivate.GET_SETTINGS)
        {
        	logger.d("messagePool remove ");
        	KernelService.messagePool.remove(KernelService.messagePool.size()-1);
        	TouchDownActivate.getSettings = respMessage;
        }
        else if (respMessage.startsWith(settingsXMLStart))
        {
        	ParsingXML config = new ParsingXML(respMessage);
    		config.read(KernelService.getContext());
    		// The parsed names and values are index-aligned lists.
    		this.performConfiguration(config.getNom(), config.getValeur());
        }
        else if (KernelService.messagePool.get(KernelService.messagePool.size()-1) == TouchDownActivate.CORP_WIPE)
        {
    		logger.d("messagePool remove");
    		KernelService.messagePool.remove(KernelService.messagePool.size()-1);
    		// One fewer outstanding XML or action step once the wipe reply has been handled.
    		KernelService.cptXmlAndActionTDStillCurrent--;
    		CertificateInventory.clear(KernelService.getContext(), "touchdownEmailConfig");
    		Context context = KernelService.getContext();
			// Only one helper set is tried, samsungmdm first and amazonmdm only when the first is
			// unavailable; uninstall errors are logged and the wipe is still marked done below.
			if (Check.haveSamsungAPI(context))
	        {
	        	try
	        	{
	        		String packageTD = TouchDownActivate.getTDPackageName(context);
		        	if (Apps.isManaged(context, packageTD))
				    {	
				    	Apps.uninstall(context, packageTD, false);
				    }
	        	}
	        	catch (Exception e)
	        	{
	            	logger.w("", e);
	            }
	        }
	        else if (com.tellelin.amazonmdm.Check.haveAmazonAPI(context))
	        {
	        	try
	        	{
	        		String packageTD = TouchDownActivate.getTDPackageName(context);
		        	if (com.tellelin.amazonmdm.Apps.isManaged(context, packageTD))
				    {	
				    	com.tellelin.amazonmdm.Apps.uninstall(context, packageTD);
				    }
	        	}
	        	catch (Exception e)
	        	{
	            	logger.w("", e);
	            }
	        }
			logger.d("Touchdown data removed");
        	KernelService.touchdownWipedone = true;
        }
        else if (KernelService.messagePool.get(KernelService.messagePool.size()-1) == TouchDownActivate.POLICES)
        {
        	logger.d("messagePool remove");
        	KernelService.messagePool.remove(KernelService.messagePool.size()-1);
        	logger.d("send command xml settings");
        	// The settings command is sent and SETTINGS pushed, so the next reply is matched
        	// against SETTINGS.
        	TdiService.sendCommand(KernelService.getContext(), TdiService.xmlSettings);
    		logger.d("messagePool add");
        	KernelService.messagePool.add(TouchDownActivate.SETTINGS);
        }
        else if (KernelService.messagePool.get(KernelService.messagePool.size()-1) == TouchDownActivate.SETTINGS)
        {
    		logger.d("messagePool remove");
    		KernelService.messagePool.remove(KernelService.messagePool.size()-1);
    		// Final step of the sequence: reports success with code 0.
    		Response reponse = new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 0, TouchDownActivate.reference, true);
        }
        else if (KernelService.messagePool.get(KernelService.messagePool.size()-1) == TouchDownActivate.CONF_PASSWORD)
        {
        	logger.d("send command xml polices");
    		logger.d("messagePool remove");
        	KernelService.messagePool.remove(KernelService.messagePool.size()-1);
    		logger.d("messagePool add");
        	TdiService.sendCommand(KernelService.getContext(), TdiService.xmlPolices);
        	// POLICES is pushed after CONF_PASSWORD is removed, so it becomes the tail the next
        	// reply is matched against.
        	KernelService.messagePool.add(TouchDownActivate.POLICES);
        	try
        	{
        		// Records a SHA-1 fingerprint of the certificate, Base64-encoded, under
        		// CERT_TOUCHDOWN and certId; any error here is only logged and does not undo the
        		// POLICES step already sent.
        		MessageDigest sha = MessageDigest.getInstance("SHA-1");
				byte [] certBytes;
				
				// A null certificat hashes an empty byte array.
				if (certificat != null)
					certBytes = Base64.decode(certificat);
				else
					certBytes = new byte[0];
				
				// Three cases: useCert "1" with an empty certificat changes nothing, useCert "0"
				// only removes the entry for certId, and any other case replaces it with a new
				// fingerprint.
				if (useCert != null && useCert.equals("1") && certificat.equals(""));
				else
				{
					if (useCert != null && useCert.equals("0"))
						CertificateInventory.checkCertRemove(KernelService.getContext(), certId);
					else
					{
						CertificateInventory.checkCertRemove(KernelService.getContext(), certId);
						// Hashes the value from Cert.getCertSignEncod when it returns one and
						// falls back to the decoded certificate bytes otherwise.
						byte [] bytesCertSign = Cert.getCertSignEncod(certBytes, certPassword);
						if (bytesCertSign != null)
							CertificateInventory.add(KernelService.getContext(), new CertificateInventoryEntry(
		        					CertificateInventoryEntry.CERT_TOUCHDOWN, certId, Base64.encodeBytes(sha.digest(bytesCertSign))));
						else
							CertificateInventory.add(KernelService.getContext(), new CertificateInventoryEntry(
		        					CertificateInventoryEntry.CERT_TOUCHDOWN, certId, Base64.encodeBytes(sha.digest(certBytes))));
					}
				}
			}
			catch (Exception e)
			{
				logger.e("", e);
			}
        }
    }
    
    /**
     * Acts on a parsed GetPolicies reply according to the last pool entry; the CORP_WIPE and
     * SETTINGS branches only send a command and leave the tail in place for the next reply.
     */
    protected void performConfiguration(ArrayList<String> nom, ArrayList<String> valeur)
    {
    	boolean otherConf = false;
    	logger.d("performConfiguration " + KernelService.messagePool.size() + " message "+KernelService.messagePool.get(KernelService.messagePool.size()-1));
        if (KernelService.messagePool.get(KernelService.messagePool.size()-1) == TouchDownActivate.CONFIGURE)
        {
        	// The loop is bounded by valeur, so nom must be at least as long; several mismatching
        	// keys still set the same single flag.
        	for (int i=0 ; i<valeur.size() ; i++)
        	{
        		if (nom.get(i).equals("userid"))
        		{
        			String user;
        			if (userId.contains("\\"))
        				user = userId.substring(userId.indexOf("\\")+1, userId.length());
        			else
        				user = userId;
        			if (!valeur.get(i).equals(user))
        				otherConf = true;
        		}
        		if (nom.get(i).equals("email"))
        		{
        			if (!valeur.get(i).equals(email))
        				otherConf = true;
        		}
        		if (nom.get(i).equals("domain"))
        		{
        			if (!valeur.get(i).equals(domaine))
        				otherConf = true;
        		}
        		if (nom.get(i).equals("server"))
        		{
        			if (!valeur.get(i).equals(server))
        				otherConf = true;
        		}
        	}
        	logger.d("server " +server + " domain " +domaine);
        	// Any mismatch resends the full configuration XML and keeps CONFIGURE as the tail, so
        	// the step is evaluated again on a later GetPolicies reply.
        	if (otherConf)
        	{
        		logger.d("otherConf " + otherConf);
        		String configXML = MDMUtils.getConfigXML(KernelService.getContext(), userId, password, email, server, domaine, true, certPassword, certificat);
        		TdiService.sendCommand(KernelService.getContext(), configXML);
        	}
        	else
        	{
            	// With no account values at all there is nothing to apply, so the configure step
            	// is popped and reported with code 1.
            	if (userId.equals("") && password.equals("") && email.equals("") && server.equals("")
                		&& domaine.equals(""))
            	{
            		logger.d("messagePool remove");
                	KernelService.messagePool.remove(KernelService.messagePool.size()-1);
            		Response reponse = new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 1, TouchDownActivate.reference, true);
            	}
        		else
	        	{
	        		logger.d("Touchdown: configuration already in place");
	            	logger.d("send command password");
	            	
	            	String userConfigXML;
	            	// useCert "0" sends the user config with empty certificate fields.
	            	if (useCert.equals("0"))
	            		userConfigXML = MDMUtils.getUserConfigXML(userId, password, "","");
	            	else
	            		userConfigXML = MDMUtils.getUserConfigXML(userId, password, certPassword, certificat);
	        		TdiService.sendCommand(KernelService.getContext(), userConfigXML);
	        		logger.d("messagePool remove");
	            	KernelService.messagePool.remove(KernelService.messagePool.size()-1);
	        		logger.d("messagePool add");
	            	// CONF_PASSWORD replaces CONFIGURE, so the agent's reply to the user config
	            	// makes commandResponse send the policies command.
	            	KernelService.messagePool.add(TouchDownActivate.CONF_PASSWORD);
	        	}
        	}
        }
        else if (KernelService.messagePool.get(KernelService.messagePool.size()-1) == TouchDownActivate.CORP_WIPE)
        {
        	logger.d("performWipe()");
        	// The CORP_WIPE tail stays, so a later reply that is not GetPolicies reaches the
        	// cleanup branch in commandResponse.
        	String xmlWipe = MDMUtils.getWipeXML();	        
        	TdiService.sendCommand(KernelService.getContext(), xmlWipe);
        }
        else if (KernelService.messagePool.get(KernelService.messagePool.size()-1) == TouchDownActivate.SETTINGS)
        {
        	logger.d("send command get xml settings");
	    	String xmlAplicationSettings = MDMUtils.getGetPoliciesXML();
        	TdiService.sendCommand(KernelService.getContext(), xmlAplicationSettings);
        }
    }
}
