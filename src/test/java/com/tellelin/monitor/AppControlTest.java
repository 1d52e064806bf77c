package com.tellelin.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tellelin.AppBlockView;
import com.tellelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** M7: the app-control file the server pushes is taken in, and the block screen unlocks with its password. */
@RunWith(RobolectricTestRunner.class)
public class AppControlTest {

    /**
     * The device's SAX parsers report local names unless told otherwise; the host's (the JDK's)
     * report them only when namespace-aware, so the app's parser is made so here as on a device.
     */
    public static class DeviceLikeSaxParserFactory extends javax.xml.parsers.SAXParserFactory {
        private final javax.xml.parsers.SAXParserFactory platform = javax.xml.parsers.SAXParserFactory.newDefaultInstance();

        public DeviceLikeSaxParserFactory() {
            platform.setNamespaceAware(true);
        }

        @Override
        public javax.xml.parsers.SAXParser newSAXParser()
                throws javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXException {
            return platform.newSAXParser();
        }

        @Override
        public void setFeature(String name, boolean value)
                throws javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXNotRecognizedException,
                org.xml.sax.SAXNotSupportedException {
            platform.setFeature(name, value);
        }

        @Override
        public boolean getFeature(String name)
                throws javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXNotRecognizedException,
                org.xml.sax.SAXNotSupportedException {
            return platform.getFeature(name);
        }
    }

    @org.junit.Before
    public void deviceParser() {
        System.setProperty("javax.xml.parsers.SAXParserFactory", DeviceLikeSaxParserFactory.class.getName());
    }

    @org.junit.After
    public void hostParser() {
        System.clearProperty("javax.xml.parsers.SAXParserFactory");
    }

    @Test
    public void pushedAppControlFileBlocksItsAppUntilThePasswordIsGiven() throws Exception {
        Monitor monitor = Monitor.getHandle();
        File pushed = new File(monitor.getFilesDir(), MonitorConfParse.APP_CONTROL_CONFIG + ".xml");
        try (FileOutputStream out = new FileOutputStream(pushed)) {
            out.write(("<APPPOLICYCONFIGURATION><blacklist><name>com.example.game</name></blacklist>"
                    + "<dorestart>true</dorestart><password>s3cret</password><enforcewhitelist>false</enforcewhitelist>"
                    + "<enforceblacklist>true</enforceblacklist><appblockmessage>Blocked by your company.</appblockmessage>"
                    + "</APPPOLICYCONFIGURATION>").getBytes("UTF-8"));
        }
        assertTrue(monitor.readIfConfigFileExistsandDel(RuntimeEnvironment.getApplication()));
        assertFalse(pushed.exists());
        assertTrue(monitor.getBlacklist().contains("com.example.game"));
        assertTrue("the stored policy is taken again", monitor.readIfConfigFileExistsandDel(RuntimeEnvironment.getApplication()));
        assertTrue(monitor.getBlacklist().contains("com.example.game"));

        // the block screen as AppMonitorService.launch opens it for a listed app
        AppBlockView.packageName = "com.example.game";
        Intent block = new Intent(monitor, AppBlockView.class).putExtra("Name", "Application")
                .putExtra("Line", "com.example.game");
        AppBlockView screen = Robolectric.buildActivity(AppBlockView.class, block).setup().get();
        String shown = ((TextView) screen.findViewById(R.id.textViewBlockMessage)).getText().toString();
        assertTrue(shown, shown.startsWith("Blocked by your company."));
        assertTrue(shown, shown.contains("com.example.game"));

        View unlock = screen.findViewById(R.id.buttonGoToUnlock);
        EditText password = screen.findViewById(R.id.editTextPassword);
        password.setText("guess");
        screen.validate(unlock);
        assertFalse(screen.isFinishing());
        password.setText("s3cret");
        screen.validate(unlock);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aPasswordWithAnEntityIsTakenWhole() throws Exception {
        Monitor monitor = Monitor.getHandle();
        try (FileOutputStream out = new FileOutputStream(new File(monitor.getFilesDir(), MonitorConfParse.APP_CONTROL_CONFIG + ".xml"))) {
            out.write("<APPPOLICYCONFIGURATION><password>s3&amp;cret</password></APPPOLICYCONFIGURATION>".getBytes("UTF-8"));
        }
        assertTrue(monitor.readIfConfigFileExistsandDel(RuntimeEnvironment.getApplication()));
        assertEquals("s3&cret", monitor.getPasswd());
    }
}
