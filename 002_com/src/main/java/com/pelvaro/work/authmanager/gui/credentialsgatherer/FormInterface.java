package com.pelvaro.work.authmanager.gui.credentialsgatherer;

/**
 * Per-field settings read by UIBuilder. Every ndx argument is 1-based, running from 1 to
 * getNumInputFields.
 */
interface FormInterface
{
    /**
     * Used as the dialog title unless getErrorString is non-empty.
     */
    public String getDialogTitle();

    public int getNumInputFields();

    /*
     * For a given input field it gives its content, if initialized
     */
    public String getInputTextInitialValue(int ndx);

    /*
     * Given the text field index will return true if user input is kept secret
     * i.e. password, passcode, ...
     */
    public boolean isInputTextSecret(int ndx);
    /*
     * Given a text field index this returns the hint text for the data expected
     * within this field
     */
    public String getLabelDataText(int ndx);

    /*
     * Given a text field index this returns the credential ID assigned to that
     * field
     */
    public String getCredentialID(int ndx);

    /*
     * Error text that could be used to decorate the credential gathering form
     */
    public String getErrorString();
}
