/*
 * A mutable holder for the service endpoints and support contact details of a delivery service,
 * filled in one setter at a time and read back through matching getters. Every field starts null,
 * so any getter returns null for a service whose setter was never called. The MDM endpoint and the
 * MDM enrollment flag are kept together in one MDMDeviceManagementServiceInfo that is created only
 * when one of their setters is first called. EndpointServiceClient returns an instance of this
 * class from its endpoint parser.
 */
package com.pelvaro.work.deliveryservices.endpointservice;

public class DSServiceEndpoints {
	
	private Endpoint m_tokenServiceEndpoint;
	private Endpoint m_tokenValidationServiceEndpoint;
	
	private Endpoint m_stocktakeServiceEndpoint;
	
	private Endpoint m_resourcesEndpoint;
	private Endpoint m_resourcesAutoProvisionEndpoint;
	
	private Endpoint m_mamDeviceManagementServiceEndpoint;
		
	private Endpoint m_policyServiceEndpoint;
	
	private Endpoint m_keyManagementServiceEndpoint;
	
	private Endpoint m_shareFileTokenServiceEndpoint;
	private Endpoint m_shareFileConnectorServiceEndpoint;
	
	private Endpoint m_clientCertServiceEndpoint;
	
	/**
	 * These four values are plain strings rather than Endpoint objects, and like the endpoint
	 * fields they stay null until set.
	 */
	private String	m_GTAChatToken;
	private String	m_GTATicketServiceEmail;
	private String  m_SupportPhone;
	private String	m_SupportEmail;
	
	private Endpoint m_staTicketServiceEndpoint;
	
	/**
	 * Null means neither MDM setter has been called yet; both MDM getters check for this and fall
	 * back to null or false.
	 */
	private MDMDeviceManagementServiceInfo m_mdmDeviceManagementServiceInfo;
	
	private Endpoint m_deviceLogUploadServiceEndpoint;
	
	private Endpoint m_webUIEndpoint;
	private Endpoint m_webUIAuthenticationEndpoint;
	
	private Endpoint m_webLaunchStoreEndpoint;
	
	private Endpoint m_aADDeviceComplianceGetClientDetails;
	private Endpoint m_aADDeviceComplianceValidateToken;

	public Endpoint getResourcesEndpoint() 
	{
		return m_resourcesEndpoint;
	}
	
	public Endpoint getResourcesAutoProvisionEndpoint()
	{
		return m_resourcesAutoProvisionEndpoint;
	}
	
	public Endpoint getMAMDeviceManagementServiceEndpoint()
	{
		return m_mamDeviceManagementServiceEndpoint;
	}

	/**
	 * Returns null in two cases: no MDM info exists yet, or only setMDMEnrollmentRequired was
	 * called, which creates the info object without an endpoint.
	 */
	public Endpoint getMDMDeviceManagementServiceEndpoint()
	{
		return m_mdmDeviceManagementServiceInfo != null ? m_mdmDeviceManagementServiceInfo.getMDMDeviceManagementServiceEndpoint() : null;
	}
	
	/**
	 * Example: after only setMDMDeviceManagementServiceEndpoint(e), this returns false, because
	 * the new info object's flag starts false and nothing changed it.
	 */
	public boolean isMDMEnrollmentRequired()
	{
		return m_mdmDeviceManagementServiceInfo != null ? m_mdmDeviceManagementServiceInfo.isMDMEnrollmentRequired() : false;
	}
	
	/**
	 * Returns the stored object itself, or null, so calling its setters changes what the two
	 * delegating MDM getters above report.
	 */
	public MDMDeviceManagementServiceInfo getMDMDeviceManagementServiceInfo()
	{
		return m_mdmDeviceManagementServiceInfo;
	}
	
	/**
	 * The matching setter is named setPolicyServiceEndpoint, not setDevicePolicyServiceEndpoint;
	 * the key management and ShareFile getters below are paired with setters without the Device
	 * prefix in the same way.
	 */
	public Endpoint getDevicePolicyServiceEndpoint()
	{
		return m_policyServiceEndpoint;
	}
	
	public Endpoint getSTATicketServiceEndpoint()
	{
		return m_staTicketServiceEndpoint;
	}
	
	public Endpoint getDeviceKeyManagementServiceEndpoint()
	{
		return m_keyManagementServiceEndpoint;
	}
	
	public Endpoint getDeviceShareFileTokenServiceEndpoint()
	{
		return m_shareFileTokenServiceEndpoint;
	}
	
	public Endpoint getDeviceShareFileConnectorServiceEndpoint()
	{
		return m_shareFileConnectorServiceEndpoint;
	}
	
	public void setResourcesEndpoint(Endpoint endpoint) 
	{
		m_resourcesEndpoint = endpoint;
	}
	
	public void setResourcesAutoProvisionEndpoint(Endpoint endpoint) 
	{
		m_resourcesAutoProvisionEndpoint = endpoint;
	}
	
	public void setMAMDeviceManagementServiceEndpoint(Endpoint endpoint)
	{
		m_mamDeviceManagementServiceEndpoint = endpoint;
	}
	
	/**
	 * Reuses the info object if either MDM setter already made one, so the endpoint and the
	 * enrollment flag add up in one object rather than replacing each other. Passing null clears
	 * only the endpoint; the info object stays.
	 */
	public void setMDMDeviceManagementServiceEndpoint(Endpoint endpoint)
	{
		if (m_mdmDeviceManagementServiceInfo == null)
		{
			m_mdmDeviceManagementServiceInfo = new MDMDeviceManagementServiceInfo();
		}

		m_mdmDeviceManagementServiceInfo.setMDMDeviceManagementServiceEndpoint(endpoint);	
	}
	
	/**
	 * Creates the info object on first use just as the endpoint setter does, so these two calls
	 * can come in either order.
	 */
	public void setMDMEnrollmentRequired(boolean required)
	{
		if (m_mdmDeviceManagementServiceInfo == null)
		{
			m_mdmDeviceManagementServiceInfo = new MDMDeviceManagementServiceInfo();
		}
		
		m_mdmDeviceManagementServiceInfo.setMDMEnrollmentRequired(required);
	}

	public void setPolicyServiceEndpoint(Endpoint endpoint)
	{
		m_policyServiceEndpoint = endpoint;
	}
	
	public void setSTATicketServiceEndpoint(Endpoint endpoint)
	{
		m_staTicketServiceEndpoint = endpoint;
	}
	
	public void setKeyManagementServiceEndpoint(Endpoint endpoint)
	{
		m_keyManagementServiceEndpoint = endpoint;
	}
	
	public void setShareFileTokenServiceEndpoint(Endpoint endpoint)
	{
		m_shareFileTokenServiceEndpoint = endpoint;
	}

	public void setShareFileConnectorServiceEndpoint(Endpoint endpoint)
	{
		m_shareFileConnectorServiceEndpoint = endpoint;
	}
	public Endpoint getClientCertServiceEndpoint() {
		return this.m_clientCertServiceEndpoint;
	}
	
	public void setClientCertServiceEndpoint(Endpoint endpoint)
	{
		m_clientCertServiceEndpoint = endpoint;
	}
	
	public String getGTAChatToken(){
		return this.m_GTAChatToken;
	}
	
	public void setGTAChatToken(String gtaChatToken){
		m_GTAChatToken = gtaChatToken;
	}
	
	public String getGTATicketServiceEmail(){
		return this.m_GTATicketServiceEmail;
	}
	
	public void setGTATicketServiceEmail(String gtaEmail){
		m_GTATicketServiceEmail = gtaEmail;
	}	
	
	public String getSupportPhone(){
		return this.m_SupportPhone;
	}
	
	public void setSupportPhone(String supportPhone){
		m_SupportPhone = supportPhone;
	}	
	
	public String getSupportEmail(){
		return this.m_SupportEmail;
	}
	
	public void setSupportEmail(String supportEmail){
		m_SupportEmail = supportEmail;
	}	
	
	public Endpoint getDeviceLogUploadServiceEndpoint() {
		return m_deviceLogUploadServiceEndpoint;
	}
	
	/**
	 * The parameter shares the field's name, so the field must be reached through this; the
	 * setters below follow the same pattern.
	 */
	public void setDeviceLogUploadServiceEndpoint(Endpoint m_deviceLogUploadServiceEndpoint) {
		this.m_deviceLogUploadServiceEndpoint = m_deviceLogUploadServiceEndpoint;
	}
	
	public Endpoint getTokenValidationServiceEndpoint() {
		return m_tokenValidationServiceEndpoint;
	}

	public void setTokenValidationServiceEndpoint(Endpoint m_tokenValidationServiceEndpoint) {
		this.m_tokenValidationServiceEndpoint = m_tokenValidationServiceEndpoint;
	}
	
	public Endpoint getTokenServiceEndpoint() {
		return m_tokenServiceEndpoint;
	}
	
	public void setTokenServiceEndpoint(Endpoint m_tokenServiceEndpoint) {
		this.m_tokenServiceEndpoint = m_tokenServiceEndpoint;
	}
	
	public Endpoint getWebUIEndpoint() {
		return m_webUIEndpoint;
	}
	
	public void setWebUIEndpoint(Endpoint m_webUIEndpoint) {
		this.m_webUIEndpoint = m_webUIEndpoint;
	}
	
	public Endpoint getWebUIAuthenticationEndpoint() {
		return m_webUIAuthenticationEndpoint;
	}
	
	public void setWebUIAuthenticationEndpoint(Endpoint m_webUIAuthenticationEndpoint) {
		this.m_webUIAuthenticationEndpoint = m_webUIAuthenticationEndpoint;
	}

	public Endpoint getStocktakeServiceEndpoint() {
		return m_stocktakeServiceEndpoint;
	}

	public void setStocktakeServiceEndpoint(Endpoint m_stocktakeServiceEndpoint) {
		this.m_stocktakeServiceEndpoint = m_stocktakeServiceEndpoint;
	}

	public Endpoint getWebLaunchStoreEndpoint() {
		return m_webLaunchStoreEndpoint;
	}

	public void setWebLaunchStoreEndpoint(Endpoint m_webLaunchStoreEndpoint) {
		this.m_webLaunchStoreEndpoint = m_webLaunchStoreEndpoint;
	}

	/**
	 * The AAD device compliance pair is stored like the other endpoints and has no link to the MDM
	 * info.
	 */
	public void setAADDeviceComplianceGetClientDetails(Endpoint m_aADDeviceComplianceGetClientDetails) {
		this.m_aADDeviceComplianceGetClientDetails = m_aADDeviceComplianceGetClientDetails;
	}
	
	public Endpoint getAADDeviceComplianceGetClientDetails() {
		return m_aADDeviceComplianceGetClientDetails;
	}
	
	public void setAADDeviceComplianceValidateToken(Endpoint m_aADDeviceComplianceValidateToken) {
		this.m_aADDeviceComplianceValidateToken = m_aADDeviceComplianceValidateToken;
	}
	
	public Endpoint getAADDeviceComplianceValidateToken() {
		return m_aADDeviceComplianceValidateToken;
	}
}
