/*
 * Holds one security-service command (its code, options, return code and string data) and hands
 * itself to a new SecurityServiceHandler, which copies those fields for serialization. toString
 * reports only the fields that matter for the code, using the handler's code constants to choose
 * them.
 */
package com.melveren.npcommon.services;

public class SecurityCommand extends CommandMessageBase<SecurityServiceHandler> {
    public static final int OPT_NONE = 0;
    public static final int OPT_WIPE_REQUEST__FORMAT_FLASH_CARD = 1;

    private final int commandCode;
    private int options;
    private long returnCode;
    private String data;

    /**
     * Options start at OPT_NONE, while the return code and data keep their Java defaults of 0 and
     * null until set.
     */
    public SecurityCommand(final int commandCode) {
        this.commandCode = commandCode;
        options = OPT_NONE;
    }

    public int getCommandCode() {
        return commandCode;
    }

    public int getOptions() {
        return options;
    }

    public void setOptions(int options) {
        this.options = options;
    }

    public long getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(long returnCode) {
        this.returnCode = returnCode;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public SecurityServiceHandler newServiceHandler() {
        return new SecurityServiceHandler(this);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Command code:");
        buffer.append(commandCode);

        // Codes not listed here print only the code, e.g. CORP_WIPE_REQUEST gives "Command
        // code:5".
        switch (commandCode) {
            case SecurityServiceHandler.WIPE_REQUEST:
                buffer.append(", Options:");
                buffer.append(options);
                break;

            case SecurityServiceHandler.LOCK_REQUEST:
            case SecurityServiceHandler.SCRIPT_KEY:
            case SecurityServiceHandler.ZSA_CERTIFICATE:
                buffer.append(", Options:");
                buffer.append(options);
                buffer.append(", Data:");
                buffer.append(data);
                break;

            case SecurityServiceHandler.WIPE_ANSWER:
            case SecurityServiceHandler.LOCK_ANSWER:
                buffer.append(", Return code:");
                buffer.append(returnCode);
                break;
            default:
        }

        return buffer.toString();
    }
}
