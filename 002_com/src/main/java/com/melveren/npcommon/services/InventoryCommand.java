/*
 * Carries one inventory command or answer as a mutable set of fields, whose meaning depends on the
 * commandCode fixed at construction. Callers fill fields through setters, several of which return
 * the instance so calls can be chained. One int flags word holds bit options: bit value 1 is both
 * the recurse-subdirectory switch and, for command codes 8 and 9, the belongs-to-container bit.
 * The app-list flag accessors check commandCode first and throw for any other code. toString
 * renders a code-specific text view, and newServiceHandler hands this object to an
 * InventoryServiceHandler.
 */
package com.melveren.npcommon.services;

import com.melveren.npcommon.util.XTools;

/**
 * Parameterized by InventoryServiceHandler so that newServiceHandler, overridden below, returns
 * that concrete handler type.
 */
public class InventoryCommand extends CommandMessageBase<InventoryServiceHandler> {
    /**
     * Values for setRecurseSubdirs and getRecurseSubdirs; only RECURSE_SUBDIRS sets the bit, and
     * any other int clears it.
     */
    public static final int NO_RECURSE_SUBDIRS = 0;
    public static final int RECURSE_SUBDIRS = 1;

    /**
     * Profile-type codes; BOTH equals PO | DO (1 | 2 = 3), so the values can also be tested as
     * bits.
     */
    public static final int COPE_PROFILE_TYPE_NONE = 0;
    public static final int COPE_PROFILE_TYPE_PO = 1;
    public static final int COPE_PROFILE_TYPE_DO = 2;
    public static final int COPE_PROFILE_TYPE_BOTH = 3;

    /**
     * Position and width of the recurse switch inside flags: shift by 0, keep one bit.
     */
    private static final int RECURSE_SUBDIRS_OFFSET = 0;
    private static final int RECURSE_SUBDIRS_MASK = 1;

    /**
     * Bits of flags used only for codes 8 and 9. Each is a distinct power of two, so they combine
     * with |. 128 is the top bit of a byte, which toString still shows after its (byte) cast.
     * Value 1 is the same bit as RECURSE_SUBDIRS_MASK.
     */
    static final int APPS_NEW_BELONGS_TO_CONTAINER_MASK = 1;
    static final int APPS_REMOVED = 2;
    static final int APPS_MAM_PACKAGE_ID_INCLUDED = 4;
    static final int APPS_NEW_BELONGS_TO_CONTAINER_LIGHT_MASK = 8;
    static final int APPS_NEW_EMPTY_ANSWER = 128;

    /**
     * Final and set only by the constructors, so which flag accessors an instance allows never
     * changes after creation.
     */
    private final int commandCode;
	private long timeStamp;
	private long size;
	private int type;
	private long id;
	private int hashAlgo;
	private byte[] hash;
	/**
	 * Shared bit word: setFlags overwrites every bit at once, while the recurse and app-list
	 * setters change one bit and keep the rest.
	 */
	private int flags;
	private String path;
    private String dir;
	private int depth;
	private String appName;
    private String packageName;
    private String packageId;
	private byte[] certFingerprint;
	private int certType;
	private String certId;
    private byte[] regBinaryValue;
    private String[] regStringValues;
    private long regDwordValue;
    private int regValueType;
    private String regName;
    private int touchDownFound;
    private String xmlSettingsTD;
    private String companyName;
    private String fileVersion;
    private String productVersion;
    private long numVersion;

	/**
	 * Leaves every other field at its Java default (0 or null), which toString treats as unset and
	 * omits for the optional header lines.
	 */
	public InventoryCommand(int commandCode) {
		this.commandCode = commandCode;
	}
	public int getCommandCode() {
		return commandCode;
	}
	public long getTimeStamp() {
		return timeStamp;
	}
	/**
	 * Returns this so that setters of this form can be chained on one expression.
	 */
	public InventoryCommand setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
        return this;
	}
	public long getSize() {
		return size;
	}
	public InventoryCommand setSize(long size) {
		this.size = size;
        return this;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
			this.type = type;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public int getHashAlgo() {
		return hashAlgo;
	}
	public void setHashAlgo(int hashAlgo) {
		this.hashAlgo = hashAlgo;
	}
	public int getFlags() {
		return flags;
	}
	/**
	 * Replaces the whole word, dropping any bit set earlier through setRecurseSubdirs or the
	 * app-list setters, so it has to come before them if both are used.
	 */
	public void setFlags(int flags) {
		this.flags = flags;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	
	/**
	 * Device-info pair of an index and its text value; toString appends it for any code other than
	 * 8 and 9 when the value is non-null.
	 */
	private String devInfoValue;
	private int devInfoIndex;
	
	public String getDevInfoValue() {
		return devInfoValue;
	}
	
	public int getDevInfoIndex() {
		return devInfoIndex;
	}
	
	/**
	 * Sets both halves together so index and value stay in step; the index comes first in the
	 * argument order.
	 */
	public void setDevInfo(int index, String value) {
		this.devInfoValue = value;
		this.devInfoIndex = index;
	}
	
	
	/**
	 * Device-info form of the message: the code is fixed to 1, and since toString prints depth
	 * only for codes above 1, no depth line appears for these.
	 */
	public InventoryCommand(int devInfoIndex, String devInfoValue) {
		commandCode = 1;
		this.devInfoValue = devInfoValue;
		this.devInfoIndex = devInfoIndex;
	}
    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public String getAppName() {
        return appName;
    }
    public InventoryCommand setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public String getPackageName() {
        return packageName;
    }
    public InventoryCommand setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }
    public String getPackageId() {
        return packageId;
    }
    public InventoryCommand setPackageId(String packageId) {
        this.packageId = packageId;
        return this;
    }

    public long getNumVersion() {
        return numVersion;
    }
    public InventoryCommand setNumVersion(long numVersion) {
        this.numVersion = numVersion;
        return this;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public byte[] getHash() {
        return hash;
    }

    public void setHash(byte[] hash) {
        this.hash = hash;
    }

    public String getRegName() {
        return regName;
    }

    public void setRegName(String regName) {
        this.regName = regName;
    }

    public int getRegValueType() {
        return regValueType;
    }

    public void setRegValueType(int regValueType) {
        this.regValueType = regValueType;
    }

    public long getRegDwordValue() {
        return regDwordValue;
    }

    public void setRegDwordValue(long regDwordValue) {
        this.regDwordValue = regDwordValue;
    }

    public String[] getRegStringValues() {
        return regStringValues;
    }

    public void setRegStringValues(String[] regStringValues) {
        this.regStringValues = regStringValues;
    }

    public byte[] getRegBinaryValue() {
        return regBinaryValue;
    }

    public void setRegBinaryValue(byte[] regBinaryValue) {
        this.regBinaryValue = regBinaryValue;
    }

    public String getCompanyName() {
        return companyName;
    }
    public InventoryCommand setCompanyName(String companyName) {
        this.companyName = companyName;
        return this;
    }
    public String getFileVersion() {
        return fileVersion;
    }
    public void setFileVersion(String fileVersion) {
        this.fileVersion = fileVersion;
    }
    public String getProductVersion() {
        return productVersion;
    }
    public InventoryCommand setProductVersion(String productVersion) {
        this.productVersion = productVersion;
        return this;
    }
    public int getTouchDownFound() {
        return touchDownFound;
    }
    public void setTouchDownFound(int touchDownFound) {
        this.touchDownFound = touchDownFound;
    }
    public String getXmlSettingsTD() {
        return xmlSettingsTD;
    }
    public void setXmlSettingsTD(String xmlSettingsTD) {
        this.xmlSettingsTD = xmlSettingsTD;
    }
    public int getCertType() {
        return certType;
    }

    public void setCertType(int certType) {
        this.certType = certType;
    }

    public String getCertId() {
        return certId;
    }

    public void setCertId(String certId) {
        this.certId = certId;
    }

    public byte[] getCertFingerprint() {
        return certFingerprint;
    }

    public void setCertFingerprint(byte[] certFingerprint) {
        this.certFingerprint = certFingerprint;
    }
    /**
     * Shifts flags right by 0 and masks one bit, so the result is 0 or 1 whatever else is set; for
     * example flags 0b1001 gives 1.
     */
    public int getRecurseSubdirs() {
        return (flags >> RECURSE_SUBDIRS_OFFSET) & RECURSE_SUBDIRS_MASK;
    }
    /**
     * Any value other than RECURSE_SUBDIRS, such as 2 or -1, clears the bit rather than being
     * rejected. For codes 8 and 9 this also changes the belongs-to-container bit, since both use
     * value 1.
     */
    public void setRecurseSubdirs(int recurse) {
        if (recurse == RECURSE_SUBDIRS) {
            flags |= RECURSE_SUBDIRS_MASK;
        }
        else {
            flags &= ~RECURSE_SUBDIRS_MASK;
        }
    }

    /**
     * Like each app-list accessor, it throws IllegalStateException when the instance was built
     * with a code other than 8 or 9, instead of reading a bit whose meaning differs there.
     */
    public boolean isEmptyAnswer() {
        if ((commandCode != 8) && (commandCode != 9)) throw new IllegalStateException("This method can be called only for CMD_APPS_NEW inventory command");
        return (flags & APPS_NEW_EMPTY_ANSWER) != 0;
    }

    /**
     * Sets or clears only the 128 bit and leaves other flags intact.
     */
    public InventoryCommand setEmptyAnswer(boolean emptyAnswer) {
        if ((commandCode != 8) && (commandCode != 9)) throw new IllegalStateException("This method can be called only for CMD_APPS_NEW inventory command");
        if (emptyAnswer) flags |= APPS_NEW_EMPTY_ANSWER;
        else flags &= ~APPS_NEW_EMPTY_ANSWER;
        return this;
    }

    /**
     * Reads bit value 1, the same bit getRecurseSubdirs reads.
     */
    public boolean isBelongsToContainer() {
        if ((commandCode != 8) && (commandCode != 9)) throw new IllegalStateException("This method can be called only for CMD_APPS_NEW inventory command");
        return (flags & APPS_NEW_BELONGS_TO_CONTAINER_MASK) != 0;
    }

    public InventoryCommand setBelongsToContainer(boolean belongsToContainer) {
        if ((commandCode != 8) && (commandCode != 9)) throw new IllegalStateException("This method can be called only for CMD_APPS_NEW inventory command");
        if (belongsToContainer) flags |= APPS_NEW_BELONGS_TO_CONTAINER_MASK;
        else flags &= ~APPS_NEW_BELONGS_TO_CONTAINER_MASK;
        return this;
    }

    /**
     * Reads bit value 8, kept apart from the plain container bit so both can be set at once.
     */
    public boolean isBelongsToContainerLight() {
        if ((commandCode != 8) && (commandCode != 9)) throw new IllegalStateException("This method can be called only for CMD_APPS_NEW inventory command");
        return (flags & APPS_NEW_BELONGS_TO_CONTAINER_LIGHT_MASK) != 0;
    }

    public InventoryCommand setBelongsToContainerLight(boolean belongsToContainerLight) {
        if ((commandCode != 8) && (commandCode != 9)) throw new IllegalStateException("This method can be called only for CMD_APPS_NEW inventory command");
        if (belongsToContainerLight) flags |= APPS_NEW_BELONGS_TO_CONTAINER_LIGHT_MASK;
        else flags &= ~APPS_NEW_BELONGS_TO_CONTAINER_LIGHT_MASK;
        return this;
    }

    /**
     * Reads bit value 2; this accessor has the same code guard as the others.
     */
    public boolean isRemovedApp() {
    if ((commandCode != 8) && (commandCode != 9)) throw new IllegalStateException("This method can be called only for CMD_APPS_NEW inventory command");
    return (flags & APPS_REMOVED) != 0;
}
    public InventoryCommand setRemovedApp(boolean removedApp) {
        if ((commandCode != 8) && (commandCode != 9)) throw new IllegalStateException("This method can be called only for CMD_APPS_NEW inventory command");
        if (removedApp) flags |= APPS_REMOVED;
        else flags &= ~APPS_REMOVED;
        return this;
    }

    /**
     * Two layouts: codes 8 and 9 give one app-list line, and every other code gives a header of
     * the fields that are set followed by a code-specific line.
     */
    @Override
	public String toString() {

        StringBuilder strBuilder = new StringBuilder();
        if ((commandCode == 8) || (commandCode == 9)) {
            strBuilder.append("CommandCode:");
            strBuilder.append(commandCode);
            strBuilder.append("; Flags (");
            // The (byte) cast keeps only the low eight bits, enough for every app-list mask up to
            // 128; a higher bit set through setFlags would not appear here.
            strBuilder.append(XTools.binOutput((byte) flags));
            strBuilder.append("):");
            // When the static ServiceDataHandler.isClient switch is on, the bits are not decoded:
            // a non-zero word prints as ??? and no app fields follow.
            if (ServiceDataHandler.isClient) {
                if (flags == 0) strBuilder.append(" unset");
                else strBuilder.append(" ???");
            }
            else if (isEmptyAnswer()) {
                strBuilder.append(" emptyAnswer\n");
            }
            else {
                // Only the container bit gets a label; a word holding just the removed or light
                // bits prints no label before the app fields.
                if (flags == 0) strBuilder.append(" unset");
                else if (isBelongsToContainer()) strBuilder.append(" applyOnContainer");

                strBuilder.append("; appName: ");
                strBuilder.append(appName);

                strBuilder.append("; pkgName: ");
                strBuilder.append(packageName);

                strBuilder.append("; pkgVersion: ");
                strBuilder.append(numVersion);

                strBuilder.append("; companyName: ");
                strBuilder.append(companyName);

                strBuilder.append("; productVersion: ");
                strBuilder.append(productVersion);

                strBuilder.append("; installTime: ");
                strBuilder.append(timeStamp);

                strBuilder.append("; size: ");
                strBuilder.append(size);

                strBuilder.append('\n');
            }
        }
        else {
            strBuilder.append("CommandCode:");
            strBuilder.append(commandCode);
            strBuilder.append('\n');

            // Depth is skipped for codes 0 and 1, including the device-info constructor's code 1.
            if (commandCode > 1) {
                strBuilder.append(" Depth:");
                strBuilder.append(depth);
                strBuilder.append('\n');
            }
            // Zero-valued and null header fields are omitted, so a field explicitly set to 0 or
            // null looks the same as one never set.
            if (hashAlgo != 0) {
                strBuilder.append(" HashAlgo:");
                strBuilder.append(hashAlgo);
                strBuilder.append('\n');
            }

            if (flags != 0) {
                strBuilder.append(" Flags:");
                strBuilder.append(flags);
                strBuilder.append('\n');
            }

            if (path != null) {
                strBuilder.append(" Path:");
                strBuilder.append(path);
                strBuilder.append('\n');
            }

            // appName and dir also appear in the codes 5 and 6 detail line, so at depth 0 they are
            // printed twice when set.
            if (appName != null) {
                strBuilder.append(" AppName:");
                strBuilder.append(appName);
                strBuilder.append('\n');
            }

            if (dir != null) {
                strBuilder.append(" Dir:");
                strBuilder.append(dir);
                strBuilder.append('\n');
            }

            switch (commandCode) {
                // Size is printed only when type is 0; other types show the type alone.
                case 3:
                    strBuilder.append("Type:");
                    strBuilder.append(type);
                    strBuilder.append('\n');
                    if (type == 0) {
                        strBuilder.append("Size:");
                        strBuilder.append(size);
                        strBuilder.append('\n');
                    }
                    break;

                case 4:
                    strBuilder.append("Name:");
                    strBuilder.append(regName);
                    strBuilder.append("\n");
                    break;

                case 5:
                case 6:
                    // Depth picks the detail level: 0 prints the app entry, 1 prints file details,
                    // and any other depth prints nothing for these codes.
                    if (depth == 0) {
                        strBuilder.append("App Name:");
                        strBuilder.append(appName);
                        strBuilder.append(" dir:");
                        strBuilder.append(dir);
                        strBuilder.append(" time:");
                        strBuilder.append(timeStamp);
                        strBuilder.append('\n');
                    } else if (depth == 1) {
                        strBuilder.append("file path:");
                        strBuilder.append(path);
                        strBuilder.append(" size:");
                        strBuilder.append(size);
                        strBuilder.append(" company:");
                        strBuilder.append(companyName);
                        strBuilder.append(" version:");
                        strBuilder.append(fileVersion);
                        strBuilder.append(" product:");
                        strBuilder.append(productVersion);
                        strBuilder.append('\n');
                    }
                    break;

                case 7: {
                    // Any non-zero depth is rendered as an empty certificate list instead of the
                    // cert fields.
                    if (depth != 0) {
                        strBuilder.append(" <empty cert list>");
                    } else {
                        strBuilder.append(" certType:");
                        // Listed certType values print as a label; any other value falls to
                        // default and prints as the raw number.
                        switch (certType) {
                            case 2:
                                strBuilder.append("wifi");
                                break;
                            case 0:
                                strBuilder.append("ca");
                                break;
                            case 1:
                                strBuilder.append("certificate");
                                break;
                            case 5:
                                strBuilder.append("samsung-email");
                                break;
                            case 4:
                                strBuilder.append("samsung-vpn");
                                break;
                            case 3:
                                strBuilder.append("touchdown-email");
                                break;
                            default:
                                strBuilder.append(certType);
                        }
                        strBuilder.append(" certId:");
                        strBuilder.append(certId);
                        strBuilder.append(" certFingerprint:");
                        if (certFingerprint != null) {
                            for (int i = 0, ll = certFingerprint.length; i < ll; ++i) {
                                // Masking with 0xFF turns a signed byte into 0..255 before
                                // formatting, so -1 prints FF rather than a sign-extended value; a
                                // null fingerprint prints nothing after the label.
                                strBuilder.append(String.format("%02X", (0xFF & certFingerprint[i])));
                            }
                        }
                    }
                    strBuilder.append('\n');
                    break;
                }
                default:
                    break;
            }

            // Appended without a trailing newline, unlike the lines above it.
            if (devInfoValue != null) {
                strBuilder.append("DevInfo");
                strBuilder.append(devInfoIndex);
                strBuilder.append(":");
                strBuilder.append(devInfoValue);
            }
        }

        return strBuilder.toString();
	}
	
	/**
	 * Builds a new handler bound to this message on each call.
	 */
	@Override
	public InventoryServiceHandler newServiceHandler() {
		return new InventoryServiceHandler(this);
	}
	/**
	 * Device-info index constants; the numbers are fixed identifiers, not array positions, so they
	 * are not contiguous and devPushToken sits out of numeric order.
	 */
	public static final int devSerial = 0;
	public static final int devModelName = 1;
	public static final int devPlatform = 2;
	public static final int devOsVersion = 3;
	public static final int devImei = 4;
	public static final int devOwner = 5;
	public static final int devEWversion = 6;
	public static final int devEWrevision = 7;
	public static final int devEWtimestamp = 8;
	public static final int devPreferredSignature = 9;
	public static final int devImsi = 10;
	public static final int devPushToken = 37;
	public static final int devCurrentCarrierNetwork = 11;
	public static final int devCpuType = 12;
	public static final int devCpuSpeed = 13;
	public static final int devMemory = 14;
	public static final int devFreeDisk = 15;
	public static final int devOsBuild = 16;
	public static final int devMemoryAvailable = 17;
	public static final int devTotalDiskSpace = 18;
	public static final int devSystemLanguage = 19;
	public static final int devUserLanguage = 20;
	public static final int devScreenWidth = 21;
	public static final int devScreenHeight = 22;
	public static final int devScreenNbColors = 23;
	public static final int devMainBatteryPercent = 24;
	public static final int devBackupBatteryPercent = 25;
    public static final int devBatteryCharging = 26;
	public static final int devExternalStorage1Name = 27;
	public static final int devExternalStorage1TotalSpace = 28;
	public static final int devExternalStorage1AvaibleSpace = 29;
	public static final int devExternalStorage2Name = 30;
	public static final int devExternalStorage2TotalSpace = 31;
	public static final int devExternalStorage2AvaibleSpace = 32;
	public static final int devUserDefined1 = 33;
	public static final int devUserDefined2 = 34;
	public static final int devUserDefined3 = 35;
	public static final int devRootAccess = 36;
	public static final int devApiLevel = 38;
	public static final int devActiveSyncId = 40;
	public static final int devCurrentMCC = 41; // which MCC the device is currently running on
	public static final int devCurrentMNC = 42; // which MNC the device is currently running on
	public static final int devSIMCarrierNetwork = 43; // sim carrier network name
	public static final int devSIMMCC = 44; // sim card MCC
	public static final int devSIMMNC = 45; // sim card MNC
	public static final int devMSISDN = 46; // MSISDN / phone number
	public static final int devLocalEncryption = 47;
	public static final int devWifiMac = 48;
    public static final int devPasswordCompliance = 49;
	public static final int devTouchDownFound = 50;
    public static final int devXmlSettingsTD = 51;
    public static final int devScreenSize = 52;
    public static final int devSamsungMDM = 53;
    public static final int devSamsungMDMVersion = 54;
    public static final int devFirmwareVersion = 55;
    public static final int devModemFirmwareVersion = 56;
    public static final int devHtcMdm = 57;
    public static final int devHtcMdmVersion = 58;
    public static final int devExternalEncryption = 59;
    public static final int devICCID = 60;
    public static final int devZSAPolicy = 61;
    public static final int devSamsungKnox = 62;
    public static final int devSamsungKnoxVersion = 63;
    public static final int devIsKiosk = 64; // Device is in kiosk mode
    public static final int devTermsAndConditions = 65;
    public static final int devXdpi = 66; // Horizontal density, dpi
    public static final int devYdpi = 67; // Vertical density, dpi
    public static final int devAmazonMDM = 68;
    public static final int devAdminDisabled = 69; // is admin disabled
    public static final int devHasContainer = 70; // is container installed
    public static final int devSonyMDM      = 71;
    public static final int devSonyMDMVersion = 72; // Sony MDM Version
    public static final int devBTMAC        = 73; // Bluetooth mac
    public static final int devAgentId      = 74;
    public static final int devFujitsuMDM   = 75;
    public static final int devFujitsuMDMVersion = 76; // Fujitsu MDM Version
    public static final int devIsVoiceCapable = 77;
    public static final int devIsSmsCapable = 78;
    public static final int devZebraMDM = 80;
    public static final int devZebraMDMVersion = 81;
    public static final int devZebraPatchVersion = 82;
    public static final int devSecurityPatchLevel = 83;
    public static final int devCarrierCode = 84;
    public static final int devModelNumber = 85;
    public static final int devCosuDeviceId = 86;
    public static final int devIsResetPasswordDone = 87;
	
	// Builds "second.first" from the first two dot-separated segments of a package name
	public static String companyNameFromPackage(String packageName) {
		// Null yields an empty string; an empty input also yields one, since splitting it gives a
		// single empty part returned by the one-part case.
		if (packageName == null) return "";
		// The regex [.] matches a literal dot; split drops trailing empty parts, so "..." gives
		// zero parts and "a." gives just "a".
		String[] parts = packageName.split("[.]");
		if (parts.length == 0) return "";
		if (parts.length == 1) return parts[0];
		// Segments after the second are ignored: com.example.mail.app gives example.com.
		return parts[1] + "." + parts[0];
	}
	
}
