/*
 * Stand-in for com.symbol.emdk.ProfileManager (the Zebra EMDK, which no package registry serves): applies
 * an XML profile to the simulated device, which keeps it (see standin.oem.SimulatedDevice), and answers
 * with a status document of the characteristics applied. GET fills the given document with the profile as
 * the last SET of that name left it.
 */
package com.symbol.emdk;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import standin.oem.SimulatedDevice;

public class ProfileManager {
    public enum PROFILE_FLAG { SET, GET, RESET }

    private final java.util.Map<String, Document> profiles = new java.util.HashMap<>();

    ProfileManager() {
    }

    /**
     * Always false here, as each request completes within processProfile; the EMDK answers true
     * while an earlier request is still in progress.
     */
    public boolean isPreviousRequestPending() {
        return false;
    }

    public EMDKResults processProfile(String profileName, PROFILE_FLAG flag, Document document) {
        if (document == null) {
            return new EMDKResults(EMDKResults.STATUS_CODE.FAILURE,
                    EMDKResults.EXTENDED_STATUS_CODE.PROFILE_NOT_FOUND_IN_XML, "no profile", null, 0, 0);
        }
        SimulatedDevice.record("ProfileManager", "processProfile", profileName, flag.name(), xml(document));
        Document kept = profiles.get(profileName);
        if (flag == PROFILE_FLAG.GET && kept != null && document.getDocumentElement() == null) {
            document.appendChild(document.importNode(kept.getDocumentElement(), true));
        } else if (flag == PROFILE_FLAG.SET) {
            profiles.put(profileName, document);
        }
        try {
            Document status = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = status.createElement("wap-provisioningdoc");
            status.appendChild(root);
            NodeList chars = document.getElementsByTagName("characteristic");
            for (int i = 0; i < chars.getLength(); i++) {
                Element c = status.createElement("characteristic");
                c.setAttribute("type", ((Element) chars.item(i)).getAttribute("type"));
                root.appendChild(c);
            }
            // Each characteristic counts as applied, so success equals total, e.g. 3 of 3, and the
            // status lists only types; a Zebra device reports errors per characteristic.
            return new EMDKResults(EMDKResults.STATUS_CODE.CHECK_XML, EMDKResults.EXTENDED_STATUS_CODE.NONE, "",
                    status, chars.getLength(), chars.getLength());
        } catch (Exception e) {
            return new EMDKResults(EMDKResults.STATUS_CODE.FAILURE, EMDKResults.EXTENDED_STATUS_CODE.NONE,
                    e.toString(), null, 0, 0);
        }
    }

    static String xml(Document document) {
        if (document == null) {
            return "";
        }
        try {
            StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
