package com.melveren.npcommon.services;

import com.melveren.npcommon.util.DelayedCall;

/**
 * Command for the SpConfig service.
 */
public class SpConfigCommand
	extends CommandMessageBase<SpConfigServiceHandler>
{
	private final int commandCode;
	private String answer;
	private long status;
	/**
	 * The query is held as a call, so its text is produced only when getQuery runs. For example,
	 * that happens when the handler is built.
	 */
	private DelayedCall<String> callableQuery;
	private boolean getXmlResult;
	private Long reference;

	/**
	 * Create the command request.
	 * @param commandCode code of the request.
	 */
	public SpConfigCommand(int commandCode) {
		this.commandCode = commandCode;
	}

	public boolean isGetXmlResult() {
		return getXmlResult;
	}

	public void setGetXmlResult(boolean getXmlResult) {
		this.getXmlResult = getXmlResult;
	}

	/**
	 * Returns null when no query was set. Otherwise it invokes the call again on every read.
	 */
	public String getQuery() {
		if (callableQuery != null)
			return callableQuery.call();
		return null;
	}

	/**
	 * A fixed string is wrapped so that both setters share one storage form.
	 */
	public void setQuery(final String query) {
		setQuery(new DelayedCall<String>() {
			@Override
			public String call() {
				return query;
			}
		});
	}

	public void setQuery(DelayedCall<String> callableQuery) {
		this.callableQuery = callableQuery;
	}
	
	/**
	 * Get the answer to the request.
	 * @return the answer.
	 */
	public String getAnswer() {
		return answer;
	}

	/**
	 * Set the answer for the request.
	 * @param answer the answer to be set.
	 */
	public void setAnswer(String answer) {
		this.answer = answer;
	}

	/**
	 * Command code of the request.
	 * 
	 * @return the command code.
	 */
	public int getCommandCode() {
		return commandCode;
	}

	/**
	 * Get the status of the request.
	 * 
	 * @return return status.
	 */
	public long getStatus() {
		return status;
	}

	/**
	 * Set the status for the request.
	 * 
	 * @param status the status of the request.
	 */
	public void setStatus(long status) {
		this.status = status;
	}

	@Override
	public SpConfigServiceHandler newServiceHandler() {
		// The handler takes the code, XML flag, query, answer, status and callback. The reference
		// stays on this command.
		return new SpConfigServiceHandler(this);
	}

	public Long getReference()
	{
		return reference;
	}

	public void setReference(Long reference)
	{
		this.reference = reference;
	}
}
