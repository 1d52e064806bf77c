/*
 * Holds one XML configuration command: a command code fixed at construction, an options word, XML
 * text and an optional reference. The same options word serves as the status through
 * getStatus/setStatus, and its low three bits are the flags below. newServiceHandler copies these
 * values into an XmlConfigServiceHandler. That handler's getCommand and fromByteArray build
 * instances back from its fields or from received bytes.
 */
package com.melveren.npcommon.services;

import java.util.concurrent.atomic.AtomicLong;

public class XmlConfigCommand extends CommandMessageBase<XmlConfigServiceHandler> {
    /**
     * The masks are bits 0, 1 and 2 of options, so flags combine. For example, options 3 means
     * both the XML-result flag and the apply-on-container flag are set.
     */
    private final static int XML_RESULT_MASK = 1;
    private final static int APPLY_ON_CONTAINER_MASK = 2;
    private final static int APPLY_ON_CONTAINER_LIGHT_MASK = 4;
    /**
     * Shared by all instances, so each generateReference call in the process gets the next value.
     */
    private final static AtomicLong idCounter = new AtomicLong(0);
    private final int commandCode;
    private long options;
    private String xmlContent;
    private Long reference;

    public XmlConfigCommand(int commandCode) {
        this.commandCode = commandCode;
    }

    public boolean isGetXmlResult() {
        return ((options & XML_RESULT_MASK) != 0);
    }

    public void setGetXmlResult(boolean getXmlResult) {
        if (getXmlResult) {
            options |= XML_RESULT_MASK;
        } else {
            options &= ~XML_RESULT_MASK;
        }
    }

    public boolean isApplyOnContainer() {
        return ((options & APPLY_ON_CONTAINER_MASK) != 0);
    }

    public boolean isApplyOnContainerLight() {
        return ((options & APPLY_ON_CONTAINER_LIGHT_MASK) != 0);
    }

    public void setApplyOnContainerLight(boolean applyOnContainer) {
        if (applyOnContainer) {
            options |= APPLY_ON_CONTAINER_LIGHT_MASK;
        } else {
            options &= ~(APPLY_ON_CONTAINER_LIGHT_MASK);
        }
    }

    public void setApplyOnContainer(boolean applyOnContainer) {
        if (applyOnContainer) {
            options |= APPLY_ON_CONTAINER_MASK;
        } else {
            options &= ~(APPLY_ON_CONTAINER_MASK);
        }
    }


    /**
     * Package-private raw access, used by XmlConfigServiceHandler to copy the whole word.
     */
    long getOptions() {
        return options;
    }

    void setOptions(long options) {
        this.options = options;
    }

    public String getXmlContent() {
        return xmlContent;
    }

    public void setXmlContent(String xmlContent) {
        this.xmlContent = xmlContent;
    }

    @Deprecated
    public String getQuery() {
        return xmlContent;
    }

    @Deprecated
    public void setQuery(String xmlContent) {
        this.xmlContent = xmlContent;
    }

    @Deprecated
    public String getAnswer() {
        return xmlContent;
    }

    @Deprecated
    public void setAnswer(String answer) {
        this.xmlContent = answer;
    }

    public Long getReference() {
        return reference;
    }

    public void setReference(Long reference) {
        this.reference = reference;
    }

    /**
     * Keeps only the low 32 bits so the value fits the handler's unsigned 4-byte field. The
     * 4294967296th call yields 0 again.
     */
    public void generateReference() {
        this.reference = idCounter.incrementAndGet() & 0xFFFFFFFFL;
    }

    public int getCommandCode() {
        return commandCode;
    }

    /**
     * Status and options are one field, so setStatus replaces all the flag bits.
     */
    public long getStatus() {
        return options;
    }

    public void setStatus(long status) {
        this.options = status;
    }

    @Override
    public XmlConfigServiceHandler newServiceHandler() {
        return new XmlConfigServiceHandler(this);
    }
}
