/*
 * Wraps a named Windows kernel event object, reached through JNA calls, for signalling between
 * processes. A caller either builds one with the constructor, which creates the event or attaches
 * to an existing one of the same name, or attaches with openExisting. It then calls setEvent,
 * resetEvent and waitOne on the held handle, and releases that handle with close. Each failed
 * kernel call becomes a checked exception subtype that carries the Win32 error code, and a wait
 * that runs out of time becomes a TimeoutException.
 */
package com.ibm.android.analyzer.common.utils;

import com.sun.jna.platform.win32.WinNT;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class WindowsEvent implements Closeable {
	public static class WindowsEventException extends Exception {
		private static final long serialVersionUID = 8017284350709819822L;

		public WindowsEventException(String message) {
			super(message);
		}
	}

	public static class WindowsEventCreateException extends WindowsEventException {
		private static final long serialVersionUID = -3905500871767665865L;

		public WindowsEventCreateException(String message) {
			super(message);
		}
	}

	public static class WindowsEventOpenException extends WindowsEventException {
		private static final long serialVersionUID = 1671587912511537463L;

		public WindowsEventOpenException(String message) {
			super(message);
		}
	}

	public static class WindowsEventSetException extends WindowsEventException {
		private static final long serialVersionUID = 5605364526690030602L;

		public WindowsEventSetException(String message) {
			super(message);
		}
	}

	public static class WindowsEventResetException extends WindowsEventException {
		private static final long serialVersionUID = -1885759109915519017L;

		public WindowsEventResetException(String message) {
			super(message);
		}
	}

	public static class WindowsEventWaitException extends WindowsEventException {
		private static final long serialVersionUID = 2847184161580166594L;

		public WindowsEventWaitException(String message) {
			super(message);
		}
	}

	public enum EventResetMode {
		ManualReset, AutoReset
	}

	private WinNT.HANDLE handle;
	/**
	 * Stays true for instances built through the protected constructor, including those returned
	 * by openExisting; only the public constructor clears it.
	 */
	private boolean created = true;

	protected WindowsEvent(WinNT.HANDLE handle) {
		this.handle = handle;
	}

	public WindowsEvent(String name, EventResetMode eventResetMode, boolean initialState)
			throws WindowsEventCreateException {
		// ManualReset keeps the event signalled until resetEvent is called; AutoReset lets the
		// kernel clear it after releasing one waiter.
		boolean bManualReset = eventResetMode == EventResetMode.ManualReset;

		handle = IPCUtils.Kernel32.INSTANCE.CreateEventA(null, bManualReset, initialState, name);

		// Read immediately after CreateEventA so that no other native call can overwrite the error
		// code first.
		int lastError = IPCUtils.Kernel32.INSTANCE.GetLastError();

		// A name that already exists is not a failure: the handle refers to that event, whose
		// reset mode and initial state stay unchanged. created is set false so callers can tell
		// whether they made the event or joined it.
		if (lastError == IPCUtils.Kernel32.ERROR_ALREADY_EXISTS) {
			created = false;
		} else if (lastError != IPCUtils.Kernel32.ERROR_SUCCESS) {
			throw new WindowsEventCreateException("Failed creating event with error code: " + lastError);
		}
	}

	public static WindowsEvent openExisting(String name) throws WindowsEventOpenException {
		// Asks for EVENT_MODIFY_STATE access, as used by setEvent and resetEvent; the false
		// argument means child processes do not inherit the handle.
		WinNT.HANDLE handle = IPCUtils.Kernel32.INSTANCE.OpenEventA(IPCUtils.Kernel32.EVENT_MODIFY_STATE, false, name);

		int lastError = IPCUtils.Kernel32.INSTANCE.GetLastError();
		if (lastError != IPCUtils.Kernel32.ERROR_SUCCESS) {
			throw new WindowsEventOpenException("Failed opening existing event with error code: " + lastError);
		}

		return new WindowsEvent(handle);
	}

	public void setEvent() throws WindowsEventSetException {
		boolean result = IPCUtils.Kernel32.INSTANCE.SetEvent(handle);
		if (!result) {
			int lastError = IPCUtils.Kernel32.INSTANCE.GetLastError();
			throw new WindowsEventSetException("Failed setting event with error code: " + lastError);
		}
	}

	public void resetEvent() throws WindowsEventResetException {
		boolean result = IPCUtils.Kernel32.INSTANCE.ResetEvent(handle);
		if (!result) {
			int lastError = IPCUtils.Kernel32.INSTANCE.GetLastError();
			throw new WindowsEventResetException("Failed resetting event with error code: " + lastError);
		}
	}

	/**
	 * timeout is in milliseconds, as WaitForSingleObject takes it; the method returns normally
	 * only on WAIT_OBJECT_0, meaning the event was signalled.
	 */
	public void waitOne(int timeout) throws TimeoutException, WindowsEventWaitException {
		int result = IPCUtils.Kernel32.INSTANCE.WaitForSingleObject(handle, timeout);

		if (result == IPCUtils.Kernel32.WAIT_TIMEOUT) {
			throw new TimeoutException("Timedout waiting for event");
		}

		// Any other result, such as WAIT_FAILED, is reported with the last error code.
		if (result != IPCUtils.Kernel32.WAIT_OBJECT_0) {
			int lastError = IPCUtils.Kernel32.INSTANCE.GetLastError();
			throw new WindowsEventWaitException("Failed waiting for event with error code: " + lastError);
		}
	}

	@Override
	public void close() throws IOException {
		boolean result = IPCUtils.Kernel32.INSTANCE.CloseHandle(handle);
		if (!result) {
			int lastError = IPCUtils.Kernel32.INSTANCE.GetLastError();
			throw new IOException("Failed closing event with error code: " + lastError);
		}
	}

	public boolean getCreated() {
		return this.created;
	}
}
