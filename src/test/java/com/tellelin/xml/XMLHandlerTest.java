package com.tellelin.xml;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The server's settings and policy documents, flattened into parallel name and value lists. */
@RunWith(RobolectricTestRunner.class)
public class XMLHandlerTest {

    @Test
    public void anEmptyValueOrOneWithAnEntityStaysPairedWithItsName() {
        XMLHandler handler = new XMLHandler();
        new ParsingXML().read("<resources><string name=\"url\">https://store.example/?a=1&amp;b=2</string>"
                + "<string name=\"proxy\"></string><string name=\"port\">443</string></resources>", handler);

        assertEquals(Arrays.asList("url", "proxy", "port"), handler.getNameList());
        assertEquals(Arrays.asList("https://store.example/?a=1&b=2", "", "443"), handler.getValueList());
    }

    @Test
    public void aMultiselectValueWithAnEntityStaysOneValue() {
        XMLHandler handler = new XMLHandler();
        new ParsingXML().read("<wap-provisioningdoc><characteristic type=\"apps\"><parm name=\"groups\" type=\"multiselect\">"
                + "<values><value>R&amp;D</value><value>Sales</value></values></parm></characteristic></wap-provisioningdoc>", handler);

        assertEquals(Arrays.asList("m+R&D#$!.!$#Sales#$!.!$#"), handler.getValueList());
    }

    @Test
    public void anEmptyAppToDisableLeavesTheNextRestrictionItsOwnValue() {
        XMLSamsungRestrictionHandler handler = new XMLSamsungRestrictionHandler();
        new ParsingXML().read("<characteristic type=\"samsungRestrictions\"><AppToDisable></AppToDisable>"
                + "<parm name=\"allowCamera\" value=\"0\"/></characteristic>", handler);

        assertEquals(Arrays.asList("AppToDisable", "allowCamera"), handler.getNameList());
        assertEquals(Arrays.asList("", "0"), handler.getValueList());
    }
}
