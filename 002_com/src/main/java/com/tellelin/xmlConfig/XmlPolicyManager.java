/*
 * Base for XML-driven device policies. A static factory maps a policy-type string to a concrete
 * manager. The manager keeps the command carrying the XML, an Android context and a SAX handler,
 * and applies the policy through process. Callers may install a handler with setHandler before
 * process; otherwise the subclass supplies its own.
 */
package com.tellelin.xmlConfig;

import android.content.Context;

import com.melveren.npcommon.services.XmlConfigCommand;
import com.tellelin.monitor.Monitor;
import com.tellelin.xml.XMLHandler;

public abstract class XmlPolicyManager {

    protected Context       m_context;
    private XmlConfigCommand xmlConfigCommand;
    protected XMLHandler    handler;


    protected XmlPolicyManager(XmlConfigCommand config, Context context) {
        this.xmlConfigCommand = config;
        this.m_context = context;
        // A null context is replaced with the one Monitor provides.
        if (context == null) {
            this.m_context = Monitor.getAppContext();
        }
    }

    public XmlConfigCommand getXmlConfig(){
        return xmlConfigCommand;
    }

    public void setHandler(XMLHandler handler) {
        this.handler = handler;
    }

    public XMLHandler getHandler() {
        return handler;
    }

    public static XmlPolicyManager getInstance(Context context, String policyType, XmlConfigCommand config) throws Exception{
        // Checked first because a switch on a null String throws NullPointerException.
        if (policyType == null) {
            throw new Exception("policy type is null!");
        }
        switch (policyType){
          case Constants.SAMSUNG_RESTRICTION:{
              return new XmlSamsungRestrictionManager(config,context);
          }
          default:
          {
              throw new Exception("unknown policy type");
          }
        }
    }

    /**
     * @brief Apply policy
     * @return Error code
     */
    public abstract int process();
}
