/*
 * Turns TunnelConnectionException failures into localized log lines built from a target label and
 * a reason. printErrorMessage records the last failing target and whether an SSL failure occurred
 * in static fields, and printExitMessage later reads them to choose what advice to log. That state
 * is shared by all callers and is never reset, so the exit advice depends on earlier
 * printErrorMessage calls.
 */
package com.ibm.tunneling.ssl.client;

import com.ibm.android.analyzer.common.Log;

import java.io.File;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.text.MessageFormat;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

public class ErrorHandler {
	private static final String TAG = ErrorHandler.class.getSimpleName();
	/**
	 * Updated only when an exception names a target, so it keeps the last target that was named.
	 */
	private static TunnelConnectionException.Target lastErrorTarget;
	/**
	 * Once any SSL failure has been reported, this stays true.
	 */
	private static boolean sslError;
	
	/**
	 * Prints an error message to the log when a connection to the remote tunnel
	 * server cannot be established.
	 */
	static public void printErrorMessage(TunnelConnectionException e) {
		String reason = null;
		String messagePattern = Messages.getString("ErrorHandler.ConnectionErrorPattern");
		String target;
		
		if (e.getTarget() != null) {
			// The message key is built from the enum constant's name.
			target = Messages.getString("ErrorHandler." + e.getTarget().name());
			lastErrorTarget = e.getTarget();
		} else {
			target = Messages.getString("ErrorHandler.RemoteServer");
		}
		
		Throwable cause = e.getCause();
		// SSLHandshakeException is tested before SSLException because it is a subclass and would
		// otherwise get the general SSL reason.
		if (cause instanceof SSLHandshakeException) {
			reason = Messages.getString("ErrorHandler.SSLHandshakeError");
			sslError = true;
		} else if (cause instanceof SSLException) {
			reason = Messages.getString("ErrorHandler.SSLError");
			sslError = true;
		} else if (cause instanceof ConnectException) {
			// Matches text in the wrapper exception's message, not the cause's; if neither phrase
			// appears, reason stays null and the fallback below applies.
			if (e.getMessage().contains("Connection refused"))
				reason = Messages.getString("ErrorHandler.ConnectionRefused");
			else if (e.getMessage().contains("timed out"))
				reason = Messages.getString("ErrorHandler.ConnectionTimedOut");
		} else if (cause instanceof NoRouteToHostException) {
			reason = Messages.getString("ErrorHandler.NoRouteToHost");
		} else if (cause instanceof SocketTimeoutException) {
			reason = Messages.getString("ErrorHandler.ConnectionTimedOut");
		} 
		
		// Falls back to the exception's own message, then to a generic unknown-error text.
		if (reason == null) {
			reason = e.getLocalizedMessage();
			if (reason == null)
				reason = Messages.getString("ErrorHandler.UnknownError");
		}

		// The pattern receives the target as {0} and the reason as {1}.
		Log.out(TAG, MessageFormat.format(messagePattern, target, reason));
	}
	
	/**
	 * Prints information on how to proceed when no connection could be established.
	 */
	static public void printExitMessage() {
		if (lastErrorTarget != null) {
			String target = Messages.getString("ErrorHandler." + lastErrorTarget.name());
			Log.out(TAG, MessageFormat.format(Messages.getString("ErrorHandler.ConnectionFailed"), target));
		}
		
		if (lastErrorTarget == null) {
			Log.out(TAG, Messages.getString("ErrorHandler.GeneralError"));
		} else switch (lastErrorTarget) {
		case LocalProxy:
			Log.out(TAG, Messages.getString("ErrorHandler.LocalProxyFailed"));
			break;
		case OutgoingProxy:
			Log.out(TAG, Messages.getString("ErrorHandler.OutgoingProxyFailed"));
			break;
		case RemoteServer:
			if (sslError) {
				Log.out(TAG, Messages.getString("ErrorHandler.RemoteServerSSLError"));
				Log.out(TAG, Messages.getString("ErrorHandler.RemoteServerSSLError2"));
			} else {
				Log.out(TAG, Messages.getString("ErrorHandler.RemoteServerConnectionError"));
				Log.out(TAG, Messages.getString("ErrorHandler.RemoteServerConnectionError2"));
			}

			break;
		default:
			Log.out(TAG, Messages.getString("ErrorHandler.GeneralError"));
			break;
		}
		
		// Points to the directory that contains the log file.
		Log.out(TAG, MessageFormat.format(Messages.getString("ErrorHandler.ConsultLogs"),
				new File(Log.getLogPath()).getParent()));
	}

	static public TunnelConnectionException.Target getLastErrorTarget() {
		return lastErrorTarget;
	}
	
	static public boolean isSslError() {
		return sslError;
	}
}
