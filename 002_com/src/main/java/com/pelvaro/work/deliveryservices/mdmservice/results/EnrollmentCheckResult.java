/*
 * Holds the result of a device enrollment check: whether the device is enrolled, whether
 * enrollment is required, and an integer MDM error code, each with a plain getter and setter.
 */
package com.pelvaro.work.deliveryservices.mdmservice.results;

public class EnrollmentCheckResult {
	
	private boolean m_bDeviceEnrolled;
	private boolean m_bDeviceEnrollmentRequired;
    private int m_mdmErrorCode; 
    
    /**
     * All fields keep their Java defaults here, so both flags are false and the error code is 0.
     */
    public EnrollmentCheckResult()
    {
    	
	}
    
    /**
     * The error code is not set by this constructor and stays 0 until setMDMErrorCode is called.
     */
    public EnrollmentCheckResult(boolean deviceEnrolled, boolean deviceEnrollmentRequired)
    {
    	setDeviceEnrolled(deviceEnrolled);
    	setDeviceEnrollmentRequired(deviceEnrollmentRequired);
    }
    
	public boolean isDeviceEnrolled() {
		return m_bDeviceEnrolled;
	}
	public void setDeviceEnrolled(boolean m_bDeviceEnrolled) {
		this.m_bDeviceEnrolled = m_bDeviceEnrolled;
	}
	public boolean isDeviceEnrollmentRequired() {
		return m_bDeviceEnrollmentRequired;
	}
	public void setDeviceEnrollmentRequired(boolean m_bDeviceEnrollmentRequired) {
		this.m_bDeviceEnrollmentRequired = m_bDeviceEnrollmentRequired;
	}
	public int getMDMErrorCode() {
		return m_mdmErrorCode;
	}
	public void setMDMErrorCode(int m_mdmErrorCode) {
		this.m_mdmErrorCode = m_mdmErrorCode;
	}
}
