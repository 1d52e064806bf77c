/*
 * Encodes and decodes session-management payloads. Each is a command-code byte followed either by
 * two packet counters (codes 0 to 4, the resume and close messages) or by string fields for
 * certificate installation (5), CSR request (6) and CSR (7). Setting a certificate, a CSR or a CSR
 * request also switches the command code, and the close helpers set their code and zero both
 * counters. So the last such call decides what toByteArray writes. fromByteArray restores the same
 * fields from received bytes, and getMaxDataSize predicts the encoded length from the current
 * code.
 */
package com.melveren.npcommon.services;

import com.melveren.npcommon.Header;
import com.melveren.npcommon.InvalidPacketDataException;
import com.melveren.npcommon.NPException;
import com.melveren.npcommon.Serializer;
import com.melveren.npcommon.ServicesEnumeration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class SessionServiceHandler extends ServiceDataHandler{

	private String certificate;
	private String csr;
	private String strongId;
    /**
     * Starts as ResumeRequestType, so a fresh handler encodes a resume request with both counters
     * at 0.
     */
    private int commmandCode = ResumeRequestType;
    private int nbPacketSent ;
    private int nbPacketReceived;

	
	public final static int ResumeRequestType 	= 0;
	public final static int ResumeResponseType 	= 1;
	public final static int CloseConnection 	= 2;
	public final static int CloseToResume 		= 3;
    public final static int CredentialsRefused  = 4;
    public final static int CertificateInstallation  = 5;
    public final static int CSRRequest = 6;
    public final static int CSR = 7;
	/**
	 * Valid codes run from MIN_COMMAND_CODE to MAX_COMMAND_CODE inclusive, that is 0 to 7.
	 */
	public final static int MAX_COMMAND_CODE 	= 7;
    public final static int MIN_COMMAND_CODE 	= 0;


	
	public SessionServiceHandler() {
		super(ServicesEnumeration.SESSION_MANAGEMENT);
	}
	
	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(final String certificate) {
		this.certificate = certificate;
        this.commmandCode = CertificateInstallation;
	}

	public String getCSR() {
		return csr;
	}

	public void setCSR(final String csr) {
		this.csr = csr;
        this.commmandCode = CSR;
	}

	public void setCSRRequest(final String strongId) {
		this.strongId = strongId;
        this.commmandCode = CSRRequest;
	}
	
	public String getStrongId() {
		return strongId;
	}

	/**
	 * Unlike setCSRRequest, this leaves the command code unchanged.
	 */
	public void setStrongId(final String strongId) {
		this.strongId = strongId;
	}

	/**
	 * Close messages go out with both counters at 0.
	 */
	public void setPacketConnClose() {
		setCommandCode(CloseConnection);
		setNbPacketReceived(0);
		setNbPacketSent(0);
	}

	public int getNbPacketReceived() {
		return nbPacketReceived;
	}

	public void setNbPacketReceived(final int nbPacketReceived) {
		this.nbPacketReceived = nbPacketReceived;
	}

	public int getCommandCode() {
		return commmandCode;
	}

	public void setCommandCode (final int commmandCode) {
		this.commmandCode = commmandCode;
	}

	public int getNbPacketSent() {
		return nbPacketSent;
	}

	public void setNbPacketSent(final int nbPacketSent) {
		this.nbPacketSent = nbPacketSent;
	}

	public void closeToResume() {
		setCommandCode(CloseToResume);
		setNbPacketReceived(0);
		setNbPacketSent(0);
	}

    public void credentialsRefused() {
        setCommandCode(CredentialsRefused);
        setNbPacketReceived(0);
        setNbPacketSent(0);
    }

    @Override
	public byte[] toByteArray() throws NPException {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream(9);
        if (!isCommandCodeValid(commmandCode)) {
            throw new NPException("The command code is incorrect");
        }
        switch (commmandCode) {
			case CertificateInstallation:
				// A missing certificate throws before any byte is written, so no partial payload
				// is returned.
				if (null == getCertificate()) {
					throw new NPException("Null certificate");
				}else {
					baos.write((byte)commmandCode);
					Serializer.writeString(baos, getCertificate());
				}
				break;
			case CSRRequest:
				baos.write((byte)commmandCode);
				// A missing strong id is sent as an empty string, whereas a missing certificate or
				// CSR throws.
				Serializer.writeString (baos, (getStrongId()!=null ? getStrongId() : ""));
				break;
			case CSR:
				if(null == getCSR()) {
					throw new NPException("Null CSR");
				} else {
					baos.write((byte)commmandCode);
					Serializer.writeString (baos, (getStrongId()!=null ? getStrongId() : ""));
					Serializer.writeString (baos, getCSR());
				}
				break;
	        // Codes 0 to 4 share the counter layout: code byte, packets sent, then packets
	        // received.
	        default:
	        	baos.write((byte)commmandCode);
	        	Serializer.writeInt4(baos, getNbPacketSent());
	        	Serializer.writeInt4(baos, getNbPacketReceived());
        }

		return baos.toByteArray();
	}

    @Override
	public void fromByteArray(Header header, byte[] reference) throws NPException {
        ByteArrayInputStream bais = new ByteArrayInputStream(reference);

        // An empty array gives -1 here, which fails the range check and throws.
        int commandCode = bais.read();
        if (!isCommandCodeValid(commandCode)) {
            throw new NPException("The command code is incorrect");
        }
        setCommandCode(commandCode);
        switch (commandCode) {
			case CertificateInstallation:
				// setCertificate also sets the code to CertificateInstallation, matching the code
				// just read.
				setCertificate(Serializer.readString(bais));
				if(null == getCertificate())
					throw new NPException("No Certificate.");
				break;
			case CSR:
				// The strong id comes before the CSR, the same order toByteArray writes them.
				setStrongId(Serializer.readString(bais));
				setCSR(Serializer.readString(bais));
				if(null == getCSR())
					throw new NPException("No CSR.");
				break;
			case CSRRequest:
				setStrongId(Serializer.readString(bais));
				break;
			default:
				setNbPacketSent(Serializer.readInt4(bais));
				setNbPacketReceived(Serializer.readInt4(bais));
	    }
	}

	
	@Override
	public StringBuffer dump(StringBuffer output) {
		super.dump(output);
        // Only codes 0 to 4, the counter-carrying ones, get the detail block; string payloads are
        // not printed.
        if (CertificateInstallation > getCommandCode()) {
 	        output.append("{resumetype=");
            output.append(commmandCode);
 	        output.append(",nb_packet_sent=");
            output.append(nbPacketSent);
 	        output.append(",nb_packet_received=");
 	        output.append(getNbPacketReceived());
 	        output.append("}");
        }
		return output;
	}
	
	@Override
	public int getMaxDataSize() throws InvalidPacketDataException {
		int size=0;
        // An invalid code reports 0 instead of throwing, unlike toByteArray.
        if (!isCommandCodeValid(this.getCommandCode()))
        	return 0;
        else if (CertificateInstallation == this.getCommandCode()) {
    		size = Serializer.getStringSerializedSize(this.getCertificate());
    	} else if (CSR == this.getCommandCode()) {
    		size = Serializer.getStringSerializedSize(this.getStrongId()) + Serializer.getStringSerializedSize(this.getCSR());
    	} else if (CSRRequest == this.getCommandCode()) {
    		size = Serializer.getStringSerializedSize(this.getStrongId());
    	} else if (CertificateInstallation == this.getCommandCode()) {
    		size = Serializer.getStringSerializedSize(getCertificate());
    	} else {
			// Counter-only codes report a fixed 9 bytes, the same figure toByteArray uses as its
			// initial buffer capacity.
			return 9;
		}
		// Adds one for the command-code byte that precedes the strings.
		return size + 1;
	}

	private static boolean isCommandCodeValid(int commandCode) {
		return (commandCode >= MIN_COMMAND_CODE && commandCode <= MAX_COMMAND_CODE);
	}

}
