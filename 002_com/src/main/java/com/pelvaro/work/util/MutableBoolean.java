package com.pelvaro.work.util;

/**
 * A boolean that an inner class can set (a final local holding it stays writable); false at first.
 */
public class MutableBoolean {
    private boolean m_value;

    public boolean getValue() {
        return m_value;
    }

    public void setValue(boolean value) {
        m_value = value;
    }
}
