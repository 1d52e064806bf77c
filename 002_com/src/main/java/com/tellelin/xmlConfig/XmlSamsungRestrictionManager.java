/*
 * Applies Samsung MDM restrictions described by an XML config. process() first checks Samsung API
 * access and then parses the XML into name and value lists. It copies each pair onto a new
 * Restriction, using reflection on the field of the same name, and passes the result to the stored
 * applier together with the config's container flag. Entries that fail are logged and skipped, and
 * processing carries on with the next one.
 */
package com.tellelin.xmlConfig;

import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.services.XmlConfigCommand;
import com.tellelin.samsungmdm.Check;
import com.tellelin.samsungmdm.Restriction;
import com.tellelin.xml.ParsingXML;
import com.tellelin.xml.XMLSamsungRestrictionHandler;

import java.lang.reflect.Field;
import java.util.List;

public class XmlSamsungRestrictionManager extends XmlPolicyManager {
    private Logger      logger      = Logger.getLogger(XmlSamsungRestrictionManager.class);
    private ParsingXML  parsingXML;
    /**
     * Applier whose apply() receives the parsed restriction. setRestriction can replace it.
     */
    private Restriction restriction = new Restriction(this.m_context);

    public XmlSamsungRestrictionManager(XmlConfigCommand config, Context context) {
        super(config, context);
        parsingXML = new ParsingXML();
    }

    /**
     * @brief Apply Samsung restrictions
     * @return Error code
     */
    public int process() {
        // Without Samsung API access the method stops here, before any parsing.
        if (Check.haveSamsungAPI(m_context) == false) {
            logger.w("Samsung restrictions cannot be set without Samsung MDM access");
            return Constants.ERROR_DEFAULT;
        }
        // The handler is created once; a handler already present is reused.
        if (handler == null) {
            setHandler(new XMLSamsungRestrictionHandler());
        }

        if (getXmlConfig() == null) {
            logger.e("xmlConfigCommand is null!!");
            return Constants.ERROR_DEFAULT;
        }

        parsingXML.read(getXmlConfig().getXmlContent(), handler);
        List<String> nameList = handler.getNameList();
        List<String> valueList = handler.getValueList();


        // Parsed values are collected on a fresh object, separate from the applier above.
        Restriction newRestriction = new Restriction(m_context);
        final Class<? extends Restriction> aClass = newRestriction.getClass();
        for (int i = 0; i < nameList.size(); ++i) {
            try {
                String restrictionName = nameList.get(i);
                if (restrictionName.equals("AppToDisable")) {
                    newRestriction.addAppToDisable(valueList.get(i));
                } else {
                    // getDeclaredField sees only fields declared directly on Restriction. Any
                    // other name throws NoSuchFieldException, which is logged as an unknown
                    // restriction. A field whose name starts with neither prefix is looked up but
                    // never set.
                    final Field declaredField = aClass.getDeclaredField(restrictionName);
                    if (restrictionName.startsWith("allow")) {
                        // "allow" values are read as integers, so "0" gives false and "2" gives
                        // true. A value such as "true" throws NumberFormatException.
                        declaredField.set(newRestriction, Integer.parseInt(valueList.get(i)) != 0);
                    } else if (restrictionName.startsWith("limit")) {
                        // Long.decode accepts decimal, hex with "0x" or "#", and octal with a
                        // leading 0, so "0x10" sets 16.
                        declaredField.set(newRestriction, Long.decode(valueList.get(i)));
                    }
                }
            } catch (NoSuchFieldException e) {
                logger.w("unknown restriction " + nameList.get(i));
            } catch (IllegalAccessException e) {
                logger.e("illegal access of " + nameList.get(i));
            } catch (NumberFormatException | NullPointerException e) {
                logger.w("invalid value for restriction " + nameList.get(i));
            }
        }
        restriction.apply(m_context, newRestriction, getXmlConfig().isApplyOnContainer());

        // Returns 0 even when some entries were skipped.
        return 0;
    }

    void setRestriction(Restriction restriction) {
        this.restriction = restriction;
    }
}
