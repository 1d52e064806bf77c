package com.pelvaro.work.support.asynctasks.params;

/*
 * Support AsyncTask parameters
 * @m_phoneNumber - support phone in case we are initiating call support action.
 * @m_GTAChatToken - GTA Chat token in case we are initiating chat support 
 * @m_GTAChatTicketingEmail - GTA ticket email in case we are initiating chat support.
 * @m_GTAChatUserEmail - GTA user email in case we are initiating chat support 
 */

public class SupportActionAsyncTaskParams {	
	/**
	 * SupportPrepAsyncTask fills only m_phoneNumber or the three GTA fields, depending on the
	 * action; every other field keeps its default, null or false.
	 */
	public String m_phoneNumber;
	public String m_supportEmail;
	public String m_GTAChatToken;
	public String m_GTAChatTicketingEmail;
	public String m_GTAChatUserEmail;
	public String m_issueOccurred;
	public String m_emailNote;
	public String m_appName;
	public String m_packageName;
	public boolean m_preferWorxMail;
	public boolean m_isLoggingDisabled;
	public String m_problemDescription;
	
}
