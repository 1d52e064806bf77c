/*
 * Base for service payload handlers. It keeps the service type, writes its id into outgoing
 * headers, re-reads it from incoming service headers, and supplies defaults (no reference, tunnel
 * id -1) that subclasses may override. toString goes through dump, so a subclass that extends dump
 * changes toString too.
 */
package com.melveren.npcommon.services;

import com.melveren.npcommon.Header;
import com.melveren.npcommon.IPacketDataHandler;
import com.melveren.npcommon.NPException;
import com.melveren.npcommon.ServiceResponseCallback;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.communication.KernelService;

public abstract class ServiceDataHandler implements IPacketDataHandler {
    /**
     * Static, so one value is shared by every handler in the process.
     */
    public static boolean isClient = false;

    private String clientVersion = null;
	
    private ServicesEnumeration serviceType;
    protected ServiceResponseCallback serviceResponseCallback;
    private int ShtpProtocolVersion = 3;

    protected ServiceDataHandler(final ServicesEnumeration serviceType) {
        this.serviceType = serviceType;
    }

    @Override
    public int getShtpProtocolVersion() {
    	// Reports the server-side version obtained from KernelService.
    	return KernelService.getServerShtpProtocolVersion();
    }

    @Override
    public void setShtpProtocolVersion(final int clientShtpProtocolVersion) {
    	this.ShtpProtocolVersion = clientShtpProtocolVersion;
    }
    
    @Override
	public ServicesEnumeration getServiceId() {
        return serviceType;
    }

    public void setClientVersion(final String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getClientVersion() {
        return clientVersion;
    }
    @Override
    public void updateHeader(final Header header) {
        header.setServiceId(serviceType.getId());
    }

    @Override
    public void fromByteArray(final Header header, byte[] reference) throws NPException {
        // Headers that are not service headers are rejected before their id is used; the byte
        // array itself is not read at this level.
        if (!header.isServiceHeader())
            throw new NPException("not a service header");

        // The service type now comes from the header, replacing the one given to the constructor.
        serviceType = ServicesEnumeration.fromId(header.getServiceId());
    }

    @Override
    public StringBuffer dump(StringBuffer output) {
        output.append(serviceType);
        return output;
    }

    @Override
    public String toString() {
        return dump(new StringBuffer()).toString();
    }

    public ServiceResponseCallback getCallback() {
        return serviceResponseCallback;
    }

    /**
     * Defaults to no reference; subclasses that track one override this.
     */
    public Long getReference() {
        return null;
    }

    @Override
    public int getTunnelId() {
        // Default of -1 for handlers that do not override it.
        return -1;
    }
}
