package com.melveren.npcommon;

/**
 * Interface for packet handlers.
 * 
 * @see DynamicDataHandler 
 * @see RawDataHandler
 */
public interface IPacketDataHandler {
 
	/** Return the generic service id for this data handler */
	public ServicesEnumeration getServiceId() ;

	/** Return the tunnel id for this data handler */
	public int getTunnelId() ;
	
	/** 
	 * Update the header h with all
	 * protocol informations contained in the current Data Handler
	 */
	public void updateHeader(Header h) ;
	
	/** The Protocol version sent by the server */
	public int getShtpProtocolVersion() ;
	/** Set the protocol version to the given parameter */
	public void setShtpProtocolVersion(int protocolVersion) ;
	
	/** convert current service message to a byte array */
	public byte[] toByteArray() throws NPException ;
	
	/**
	 * Build a message using a header and data.
	 * 
	 * @param h the header for the data
	 * @param data the raw data without the header
	 * @throws NPException error upon parse of the data
	 */
	public void fromByteArray(Header h, byte[] data) throws NPException ;

	/** return a string buffer corresponding to the current instance, into the given buffer */
	public StringBuffer dump(StringBuffer sb) ;
	
	/** 
	 * Return the maximum data size that can fit into a packet.
	 */
	public int getMaxDataSize() throws InvalidPacketDataException ;
	
}
