package com.pelvaro.work.deliveryservices.accountservice.parser;

import java.io.Serializable;

/**
 * One trustSetting of the account metadata: a name and what the server allows for it.
 */
public class TrustSetting implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The values the document may give (parsed with valueOf, so spelled as in the document). */
    public enum TrustSettingValueType {
        Allow, Deny, Prompt
    }

    public String name;
    public TrustSettingValueType value;

    public TrustSetting(String name, TrustSettingValueType value) {
        this.name = name;
        this.value = value;
    }
}
