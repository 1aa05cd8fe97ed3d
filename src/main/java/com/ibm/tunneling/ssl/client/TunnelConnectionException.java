/*
 * Checked exception thrown when one tunnel connection can't be set up; Target names the failed leg
 * and is null when forwarding setup fails.
 */
package com.ibm.tunneling.ssl.client;

public class TunnelConnectionException extends Exception {
	public enum Target {
		LocalProxy, OutgoingProxy, RemoteServer
	}

	private static final long serialVersionUID = -6031626206756989689L;
	private Target target;

	public TunnelConnectionException(Target target, String message) {
		super(message);
		this.target = target;
	}

	public TunnelConnectionException(Target target, Throwable cause) {
		super(cause);
		this.target = target;
	}

	public Target getTarget() {
		return target;
	}
}
