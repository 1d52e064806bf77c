package com.pelvaro.work.deliveryservices.accountservice.parser;

import java.io.Serializable;

/**
 * One metadata property (name and value attributes) of the roaming accounts document.
 */
public class AccountRecordProperty implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public String value;

    public AccountRecordProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
