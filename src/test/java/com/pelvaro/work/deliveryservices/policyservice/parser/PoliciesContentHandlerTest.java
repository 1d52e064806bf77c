/*
 * Runs policy XML through PoliciesContentHandler on a SAX reader and checks what reaches its
 * callback. With schema version 1.0 the callback gets the parsed AppPolicies. With another version
 * it gets only the incompatible-schema signal. The Collector keeps each delivered policy set and
 * raises a flag on incompatibility, so each test can assert on both once the parse has returned.
 */
package com.pelvaro.work.deliveryservices.policyservice.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvaro.work.util.ContentHandlersUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The policy service's answer, parsed as the app management controller parses it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PoliciesContentHandlerTest {

    /**
     * Records the callbacks in arrival order. The tests read its fields only after reader.parse
     * has finished.
     */
    private static class Collector implements IPoliciesParserCallback {
        final List<AppPolicies> parsed = new ArrayList<>();
        boolean incompatible;

        @Override
        public void onPoliciesParsed(AppPolicies policies) {
            parsed.add(policies);
        }

        @Override
        public void onInCompatibleSchemaVersion() {
            incompatible = true;
        }
    }

    private static Collector parse(String xml) throws Exception {
        Collector collector = new Collector();
        // The handler is attached to an XMLReader from the app's shared SAX factory, and the whole
        // string is parsed before the collector is returned.
        XMLReader reader = ContentHandlersUtils.getSaxParserFactoryInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(new PoliciesContentHandler(collector));
        reader.parse(new InputSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
        return collector;
    }

    @Test
    public void readsTheAppPoliciesOfASupportedSchema() throws Exception {
        Collector c = parse("<Policies xmlns=\"http://example.invalid/policies\"><AppPolicies>"
                + "<PolicySchemaVersion>1.0</PolicySchemaVersion>"
                + "<BlockJailbrokenDevices>true</BlockJailbrokenDevices><WifiOnly>false</WifiOnly>"
                + "<RequireInternalNetwork>true</RequireInternalNetwork>"
                + "<InternalWifiNetworks>corp,lab</InternalWifiNetworks></AppPolicies></Policies>");

        assertFalse(c.incompatible);
        assertEquals(1, c.parsed.size());
        AppPolicies p = c.parsed.get(0);
        assertTrue(p.getBlockJailBrokenDevices());
        assertFalse(p.getWifiOnly());
        assertTrue(p.getRequireInternalNetwork());
        // The comma-separated text "corp,lab" comes back split into two entries, in their original
        // order.
        assertArrayEquals(new String[] {"corp", "lab"}, p.getInternalWifiNetworks());
    }

    @Test
    public void anOtherSchemaVersionStopsTheParse() throws Exception {
        // This document has no namespace and declares version 2.0. The handler signals
        // incompatibility and delivers no AppPolicies, even though a WifiOnly value follows the
        // version.
        Collector c = parse("<Policies><AppPolicies><PolicySchemaVersion>2.0</PolicySchemaVersion>"
                + "<WifiOnly>true</WifiOnly></AppPolicies></Policies>");

        assertTrue(c.incompatible);
        assertTrue(c.parsed.isEmpty());
    }
}
