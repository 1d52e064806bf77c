package com.tellelin.android.saml.forms;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The SAML login form: the field names come from the server's form configuration, the values from the login page. */
@RunWith(RobolectricTestRunner.class)
public class CustomFormTest {

    @Test
    public void indentedConfigurationNamesTheFormsFields() {
        String config = "<samlForm>\n"
                + "  <usernamefield>UserName</usernamefield>\n"
                + "  <passwordfield>Password</passwordfield>\n"
                + "  <customFields>\n"
                + "    <fieldname>AuthMethod</fieldname>\n"
                + "    <defaultvalue>FormsAuthentication</defaultvalue>\n"
                + "  </customFields>\n"
                + "</samlForm>\n";
        String page = "<html><body><form action=\"/adfs/ls/\">"
                + "<input name=\"UserName\" value=\"\"/><input name=\"Password\" type=\"password\"/>"
                + "<input name=\"AuthMethod\" value=\"FormsAuthentication\"/>"
                + "</form></body></html>";

        CustomForm form = new CustomForm(config, page);

        assertEquals("UserName", form.userField);
        assertEquals("Password", form.passwordField);
        assertEquals(Collections.singleton("AuthMethod"), form.customFields.keySet());
        assertEquals("FormsAuthentication", form.customFields.get("AuthMethod").value);
        assertEquals("/adfs/ls/", form.action);
    }
}
