package com.melveren.npcommon;

import com.tellelin.communication.KernelService;

/**
 * This class encapsulate a dynamic data handler.<br>
 * It uses a dataHandler to store data.
 * It must be feeds with a complete byteArray by a previous read of the header @see Header 
 */
public class DynamicDataHandler implements IPacketDataHandler {

	private int ShtpProtocolVersion = 3 ; 
	
	private IPacketDataHandler dataHandler;
	
	/**
	 * initialize the dataHandler with a RawDataHandler
	 */
	public DynamicDataHandler(){
		// Until fromByteArray replaces it, every call is delegated to this raw handler.
		dataHandler = new RawDataHandler(null) ;
	}
	
	public int getShtpProtocolVersion() {
		return KernelService.getServerShtpProtocolVersion() ;
	}

	public void setShtpProtocolVersion(int protocolVersion) {
		this.ShtpProtocolVersion = protocolVersion ;
	}

	public IPacketDataHandler getDataHandler() {
		return dataHandler ;
	}

	public ServicesEnumeration getServiceId() {
		return dataHandler.getServiceId() ;
	}

	public int getTunnelId() {
		return dataHandler.getTunnelId() ;
	}

	public void updateHeader(Header header) {
		if (dataHandler != null) dataHandler.updateHeader(header) ;
	}

	public byte[] toByteArray() throws NPException {
		return dataHandler.toByteArray() ;
	}

	/**
	 * Discards the current inner handler and picks a new one from the header type: a handler made
	 * from the service id, or a tunnel handler for the tunnel id. The new handler then parses the
	 * data.
	 */
	public void fromByteArray(Header h, byte[] data) throws NPException {
		if (h.isServiceHeader()) {
			// init the inner datahandler with the associated header
			dataHandler = ServicesEnumeration.fromId(h.getServiceId()).makeHandler() ;
		} else {
			dataHandler = new TunnelDataHandler(h.getTunnelId(), null) ;
		} 
		dataHandler.fromByteArray(h,data) ;
	}

	public StringBuffer dump(StringBuffer ret) {
		ret.append("DynData{") ;
		// Prints null rather than failing when there is no inner handler.
		if (dataHandler == null) ret.append("null") ;
		else dataHandler.dump(ret) ;
		ret.append("}") ;
		return ret ;
	}

	public int getMaxDataSize() throws InvalidPacketDataException {
		return dataHandler.getMaxDataSize() ;
	}

}
