/*
 * Binds the Windows kernel32 named-event functions through JNA so that processes can signal each
 * other. An event is created or opened by name, set or reset, waited on with a timeout and closed
 * by handle, and the interface also carries the matching wait results and error codes.
 */
package com.ibm.android.analyzer.common.utils;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;

// Inter process communication utils
public class IPCUtils {
    public interface Kernel32 extends Library {
        Kernel32 INSTANCE = Native.loadLibrary("kernel32", Kernel32.class);
        long WAIT_ABANDONED = 0x00000080L;
        long WAIT_OBJECT_0 = 0x00000000L;
        long WAIT_TIMEOUT = 0x00000102L;
        /**
         * The literal is the int -1 widened to a long, so it compares equal to an int result of -1
         * from WaitForSingleObject.
         */
        long WAIT_FAILED = 0xFFFFFFFF;

        int ERROR_SUCCESS = 0;
        int ERROR_ALREADY_EXISTS = 183;

        int EVENT_MODIFY_STATE = 0x2;

        WinNT.HANDLE CreateEventA(WinBase.SECURITY_ATTRIBUTES lpSecurityAttributes,
                boolean bManualReset, boolean bInitialState, String lpName);

        WinNT.HANDLE OpenEventA(int dwDesiredAccess, boolean bInheritHandle, String lpName);

        boolean SetEvent(WinNT.HANDLE hEvent);

        boolean ResetEvent(WinNT.HANDLE hEvent);

        boolean CloseHandle(WinNT.HANDLE hObject);

        int WaitForSingleObject(WinNT.HANDLE hHandle, int dwMilliseconds);

        int GetLastError();
    }
}
