/*
 * Tests DialogBuilderImpl.createAuthDialog on a form parsed from a fixed authentication response.
 * requirements parses FORM with GenericFormsParser, show builds and shows the dialog on a
 * Robolectric activity with an AppCompat theme, and each test then acts on the dialog's views.
 * Answer records what the dialog reports: a submit stores the credential map, and the back control
 * sets cancelled. requirements is package-visible so that AuthScreensTest can reuse the same form.
 */
package com.pelvaro.auth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;

import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.R;
import com.pelvaro.auth.genericforms.GenericFormsParser;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The library's own credential dialog (A4): a logon form from the gateway becomes a dialog whose
 * typed values, with the pressed button, come back as the credential map; the back control
 * cancels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DialogBuilderImplTest {

    /**
     * The response lists three requirements: a plain user name field, a secret password field and
     * a button, each with a credential ID that becomes its key in the returned map.
     */
    static final String FORM =
            "<AuthenticateResponse xmlns=\"http://pelvaro.com/authentication/response/1\">"
            + "<Status>success</Status><Result>more-info</Result><StateContext>ctx</StateContext>"
            + "<AuthenticationRequirements><PostBack>/nf/auth/doAuthentication.do</PostBack>"
            + "<CancelPostBack>/Citrix/cancel</CancelPostBack><CancelButtonText>Cancel</CancelButtonText>"
            + "<Requirements>"
            + "<Requirement><Credential><ID>login</ID><Type>username</Type></Credential>"
            + "<Label><Text>User name</Text><Type>plain</Type></Label><Input><Text><Secret>false</Secret></Text></Input></Requirement>"
            + "<Requirement><Credential><ID>passwd</ID><Type>password</Type></Credential>"
            + "<Label><Text>Password</Text><Type>plain</Type></Label><Input><Text><Secret>true</Secret></Text></Input></Requirement>"
            + "<Requirement><Credential><ID>loginBtn</ID><Type>none</Type></Credential>"
            + "<Label><Type>none</Type></Label><Input><Button>Log On</Button></Input></Requirement>"
            + "</Requirements></AuthenticationRequirements></AuthenticateResponse>";

    /**
     * Records the callbacks for the tests to inspect, and an error callback fails the test at once
     * by throwing.
     */
    private static class Answer implements DialogBuilder.DialogCallback {
        CredentialMap submitted;
        boolean cancelled;

        @Override
        public void onCancelClicked() {
            cancelled = true;
        }

        @Override
        public void onFormSubmitted(CredentialMap credentialMap) {
            submitted = credentialMap;
        }

        @Override
        public void onError(Exception e) {
            throw new AssertionError(e);
        }
    }

    static GenericFormsRequirement[] requirements() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // The response declares a default namespace on its root element, and the parser is made
        // namespace-aware before parsing.
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(FORM.getBytes(StandardCharsets.UTF_8)));
        return GenericFormsParser.createFromDocument(doc).getFormElements().toArray(new GenericFormsRequirement[0]);
    }

    private static Dialog show(Answer answer) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The theme is applied to the activity before the dialog is built from it.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        Dialog dialog = new DialogBuilderImpl(activity).createAuthDialog(activity, requirements(), "Cancel", answer);
        dialog.show();
        // Runs posted main-thread work so the dialog's views exist before the test looks them up.
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    /**
     * Depth-first search that returns the first Button with exactly this text, or null when there
     * is none.
     */
    private static Button button(android.view.ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            android.view.View child = group.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText()))
                return (Button) child;
            if (child instanceof android.view.ViewGroup) {
                Button found = button((android.view.ViewGroup) child, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void typedCredentialsComeBackWithThePressedButton() throws Exception {
        Answer answer = new Answer();
        Dialog dialog = show(answer);

        ((EditText) dialog.findViewById(R.id.AuthManager_USERNAME)).setText("alice");
        ((EditText) dialog.findViewById(R.id.AuthManager_PASSWORD)).setText("s3cret");
        button((android.view.ViewGroup) dialog.getWindow().getDecorView(), "Log On").performClick();

        assertEquals("alice", answer.submitted.getSingleValue("login"));
        assertEquals("s3cret", answer.submitted.getSingleValue("passwd"));
        // The pressed button reports its own credential ID as its value, so the receiver can tell
        // which button was used.
        assertEquals("loginBtn", answer.submitted.getSingleValue("loginBtn"));
    }

    @Test
    public void backControlCancelsWithoutValues() throws Exception {
        Answer answer = new Answer();
        Dialog dialog = show(answer);

        // The back control is a view inside the dialog and is clicked directly rather than through
        // the system back key.
        dialog.findViewById(R.id.authman_back).performClick();

        assertTrue(answer.cancelled);
        // Cancelling calls only onCancelClicked, and no credential map is delivered.
        assertNull(answer.submitted);
    }
}
