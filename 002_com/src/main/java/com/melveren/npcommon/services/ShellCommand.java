/*
 * Describes one shell-service command: its code, path, parameters and data strings, a wait flag,
 * an options bit field, two status values and an optional reference number. The boolean accessors
 * each read or change one bit of options, so they and setOptions edit the same value.
 * newServiceHandler passes the command to a ShellServiceHandler. generateReference draws
 * references from a counter shared by all instances.
 */
package com.melveren.npcommon.services;

import java.util.concurrent.atomic.AtomicLong;

public class ShellCommand  extends CommandMessageBase<ShellServiceHandler>{

	private final int commandCode;
    /**
     * Each flag owns one bit, so several can be set together; for example, show window plus delete
     * file gives 0x0009.
     */
    protected static final int WINDOW_MASK = 0x0001;
    protected static final int EXPAND_MASK = 0x0002;
    protected static final int UNINSTALLABLE_MASK = 0x0004;
    protected static final int DELETE_FILE_MASK = 0x0008;
    protected static final int APPLY_ON_CONTAINER_MASK = 0x0010;
    private static final int NO_WAIT = 0;
    private static final int WAIT = 1;
    public static final long STATUS_OK = 0x0000000000000000L;
    
    private int options;
    private int wait;
    private String path ;
    private String parameters;
    private String data;
    private long status;
    private long commandStatus;
    /**
     * Boxed, so it stays null until set or generated.
     */
    private Long reference;
    
    /**
     * Static, so every ShellCommand draws from the same sequence.
     */
    private static final AtomicLong referenceCounter = new AtomicLong(0);

    
    public ShellCommand(final int commandCode) {
        this.commandCode = commandCode;
    }

    public int getCommandCode() {
        return this.commandCode;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public String getParameters() {
        return this.parameters;
    }

    public void setParameters(final String parameters) {
        this.parameters = parameters;
    }	
    
    public String getData() {
        return this.data;
    }

    public void setData(final String data) {
        this.data = data;
    }	
    
    public int getWaitValue() {
        return this.wait;
    }
    
    /**
     * Any int is stored, but isWait is true only for exactly 1, so setWaitValue(2) reads back as
     * no wait.
     */
    public void setWaitValue(final int wait) {
        this.wait = wait;
    }

    public void setWait(final boolean wait) {
    	this.wait = wait ? WAIT : NO_WAIT;
    }
    
    public boolean isWait() {
    	return (this.wait == WAIT);
    }

    public void setOptions(final int options) {
        this.options = options;
    }
    
    public int getOptions() {
        return this.options;
    }

    public boolean isShowWindow() {
        return (this.options & WINDOW_MASK) != 0;
    }

    public void setShowWindow(boolean showWindow) {
		if (showWindow)
			this.options |= WINDOW_MASK;
		else
			this.options &= (WINDOW_MASK ^ 0xffffffff);
    }

    public boolean isExpandParameter() {
        return (this.options & EXPAND_MASK) != 0;
    }

    public void setExpandParameter(boolean expandParameter) {
		if (expandParameter)
			this.options |= EXPAND_MASK;
		else
			this.options &= (EXPAND_MASK ^ 0xffffffff);
    }	
    
    public boolean isUninstallable() {
        return (this.options & UNINSTALLABLE_MASK) != 0;
    }

    public void setUninstallable(boolean uninstallable) {
		if (uninstallable)
			this.options |= UNINSTALLABLE_MASK;
		else
			this.options &= (UNINSTALLABLE_MASK ^ 0xffffffff);
    }

    public boolean isDeleteFile() {
        return (this.options & DELETE_FILE_MASK) != 0;
    }

    public void setDeleteFile(boolean deleteFile) {
		if (deleteFile)
			this.options |= DELETE_FILE_MASK;
		else
			this.options &= (DELETE_FILE_MASK ^ 0xffffffff);
    }

    public boolean isApplyOnContainer() {
        return (this.options & APPLY_ON_CONTAINER_MASK) != 0;
    }

    public void setApplyOnContainer(boolean applyOnContainer) {
		if (applyOnContainer)
			this.options |= APPLY_ON_CONTAINER_MASK;
		else
			this.options &= (APPLY_ON_CONTAINER_MASK ^ 0xffffffff);
    }
    
    public long getStatus() {
        return this.status;
    }

    public void setStatus(final long status) {
        this.status = status;
    }

    public long getCommandStatus() {
        return this.commandStatus;
    }

	public void setCommandStatus(final long commandStatus) {
        this.commandStatus = commandStatus;
    }

	public Long getReference() {
		return reference;
	}

	public void setReference(final Long reference) {
		this.reference = reference;
	}
	
	public void generateReference() {
		// incrementAndGet gives each caller a distinct counter value even across threads. Masking
		// keeps the low 32 bits, so the first reference is 1, and the call that brings the counter
		// to 4294967296 yields 0.
		reference = referenceCounter.incrementAndGet() & 0xffffffffL;
	}
	
	@Override
	public ShellServiceHandler newServiceHandler() {
		return new ShellServiceHandler(this);
	}

}
