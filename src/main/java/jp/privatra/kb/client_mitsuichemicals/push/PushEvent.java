/*
 * Carries one push event to listeners: an action code and, depending on the action, a device
 * token, a message or an error message, each filled in through setters after construction.
 */
package jp.privatra.kb.client_mitsuichemicals.push;

import java.util.EventObject;

public class PushEvent extends EventObject {
	/**
	 * Action codes 0 to 5; action stays -1 until setAction is called.
	 */
	public final static int ACTION_REGISTERED = 0;
	public final static int ACTION_UNREGISTERED = 1;
	public final static int ACTION_MESSAGE = 2;
	public final static int ACTION_DELETED_MESSAGES = 3;
	public final static int ACTION_ERROR = 4;
	public final static int ACTION_RECOVERABLE_ERROR = 5;

	private int action = -1;
	/**
	 * Holds the value behind the device-token getter and setter.
	 */
	private String registrationId = null;
	private String message = null;
	private String errorMessage = null;

	public PushEvent(Object source) {
		super(source);
	}

	// ACTION
	public void setAction(int action) {
		this.action = action;
	}

	public int getAction() {
		return action;
	}

	// DEVICE TOKEN
	public void setDeviceToken(String id) {
		this.registrationId = id;
	}

	public String getDeviceToken() {
		return this.registrationId;
	}

	// MESSAGE
	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return this.message;
	}

	// ERROR MESSAGE
	public void setErrorMessage(String message) {
		this.errorMessage = message;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

}
