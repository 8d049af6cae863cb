/*
 * Checked exception that carries an HTTP-style status code and a message identifier alongside the
 * usual cause. Constructors that take an identifier also use it as the exception message, while
 * the cause-only constructors leave the status at -1 and the identifier null.
 */
package jp.privatra.kb.client_mitsuichemicals.agent;

public class AgentException extends Exception {

	private static final long serialVersionUID = 8601717295136561870L;

	private int statusCode = -1;
	private String localMessageId = null;

	public AgentException(int statusCode, String localMessageId) {
		super(localMessageId);
		setStatusCode(statusCode);
		setLocalMessageId(localMessageId);
	}

	/**
	 * Status stays -1 and localMessageId stays null, so the message comes from the wrapped
	 * exception.
	 */
	public AgentException(Exception e) {
		super(e);
	}

    public AgentException(Exception e, int statusCode) {
        super(e);
        setStatusCode(statusCode);
    }

    public AgentException(Exception e, int statusCode, String localMessageId) {
        super(localMessageId, e);
        setStatusCode(statusCode);
        setLocalMessageId(localMessageId);
    }

	/**
	 * @return the statusCode
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * @param statusCode the statusCode to set
	 */
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * @return the localMessageId
	 */
	public String getLocalMessageId() {
		return localMessageId;
	}

	/**
	 * @param localMessageId the localMessageId to set
	 */
	public void setLocalMessageId(String localMessageId) {
		this.localMessageId = localMessageId;
	}

}
