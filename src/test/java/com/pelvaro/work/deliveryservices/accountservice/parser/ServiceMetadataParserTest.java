package com.pelvaro.work.deliveryservices.accountservice.parser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/** The metadata of an account in the roaming accounts document. */
public class ServiceMetadataParserTest {

    private static ServiceMetadata parse(String xml) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return ServiceMetadataParser.parseServiceMetadata(doc.getDocumentElement());
    }

    @Test
    public void readsPluginsAndPropertiesInDocumentOrder() throws Exception {
        ServiceMetadata m = parse("<metadata><plugins><plugin>Receiver</plugin></plugins>"
                + "<properties><property name=\"PolicyServiceV1\" value=\"https://127.0.0.1/policy\"/>"
                + "<property name=\"INACTIVITY_TIMER\" value=\"30\"/>"
                + "<property name=\"INACTIVITY_TIMER\" value=\"45\"/></properties></metadata>");

        assertEquals(1, m.plugins.size());
        assertEquals("Receiver", m.plugins.get(0));
        assertEquals(3, m.properties.size());
        assertEquals("PolicyServiceV1", m.properties.get(0).name);
        assertEquals("https://127.0.0.1/policy", m.properties.get(0).value);
        assertEquals("45", m.properties.get(2).value);
        assertEquals(0, m.trustSettings.size());
    }

    @Test
    public void aTrustSettingWithoutAValueLeavesTheRestRead() throws Exception {
        ServiceMetadata m = parse("<metadata><trustSettings><trustSetting name=\"Clipboard\"/>"
                + "<trustSetting name=\"Microphone\" value=\"Allow\"/></trustSettings>"
                + "<properties><property name=\"INACTIVITY_TIMER\" value=\"30\"/></properties></metadata>");

        assertEquals(1, m.trustSettings.size());
        assertEquals("Microphone", m.trustSettings.get(0).name);
        assertEquals(1, m.properties.size());
    }
}
