package com.pelvaro.auth.ui;

import com.pelvaro.auth.R;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;

/**
 * Credential types that fields can be tagged with, mapped from the credential type string of a GenericForms requirement.
 */
public enum AutomationCredentialTypeId {
    UNKNOWN("Unknown", R.id.AuthManager_UNKNOWN),
    NONE("none", R.id.AuthManager_NONE),
    USERNAME("username", R.id.AuthManager_USERNAME),
    PASSWORD("password", R.id.AuthManager_PASSWORD),
    NEW_PASSWORD("newpassword", R.id.AuthManager_NEW_PASSWORD),
    PASSCODE("passcode", R.id.AuthManager_PASSCODE),
    DOMAIN("domain", R.id.AuthManager_DOMAIN),
    REALM("realm", R.id.AuthManager_REALM),
    TEXT_CREDENTIAL("textcredential", R.id.AuthManager_TEXT_CREDENTIAL);

    /**
     * Fields created from a GenericForms Requirement/Credential describe the type of credential internally with a string.
     * This string is then mapped to an enum.
     * 
     * This is the string that is used when building the credential to put that string in the types field of a requirement
     */
    public final String Name;
    /**
     * Resource id belonging to this credential type.
     */
    public final int Id;

    /**
     * Name is the key that parse matches against, so no two constants may share a name ignoring
     * case, or the first one declared would always win.
     */
    AutomationCredentialTypeId(String name, int id) {
        this.Id = id;
        this.Name = name;
    }

    @Override
    public String toString() {
        return "AutomationCredentialType (" + this.Name + " " + this.Id + ")";
    }

    public static AutomationCredentialTypeId parse(GenericFormsRequirement requirement) {
        // A missing requirement or credential gives UNKNOWN instead of throwing.
        if (requirement == null || requirement.credential == null) return AutomationCredentialTypeId.UNKNOWN;
        return parse(requirement.credential.type);
    }

    /**
     * Scans constants in declaration order and compares ignoring case. A null or unmatched string
     * gives UNKNOWN, and "Unknown" itself also maps to UNKNOWN.
     */
    public static AutomationCredentialTypeId parse(String requirementCredentialType) {
        for (AutomationCredentialTypeId cti : AutomationCredentialTypeId.values()) {
            if (cti.Name.equalsIgnoreCase(requirementCredentialType)) return cti;
        }

        return UNKNOWN;
    }
}
