/*
 * Binds the Windows smart-card library through JNA so Java can call its PC/SC functions. Calls
 * follow the PC/SC order: establish a context, connect to a reader for a card handle, read
 * attributes, disconnect, then release the context. Each returns a status code where zero means
 * success.
 */
package com.zentalio.smartcard;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.win32.W32APIOptions;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public interface Winscard extends Library {
    /**
     * UNICODE_OPTIONS sends String arguments such as the reader name as wide strings to the
     * W-suffixed entry points.
     */
    Winscard INSTANCE =
            Native.loadLibrary(
                "winscard",
                Winscard.class,
                W32APIOptions.UNICODE_OPTIONS);

    NativeLong SCardEstablishContext(
            int dwScope, 
            Pointer pvReserved1,
            Pointer pvReserved2,
            NativeLongByReference phContext
    );

    NativeLong SCardConnect(
            NativeLong hContext,
            String pReaderName,
            int dwShareMode,
            int dwPreferredProtocols,
            LongByReference phCard,
            IntBuffer pdwActiveProtocol
    );     

    NativeLong SCardGetAttrib (
            NativeLong hCard,
            int dwAttrId,
            ByteBuffer pbAttr,
            IntBuffer pcbAttrLen
    );    
    
    NativeLong SCardDisconnect (
            NativeLong hCard,
            int dwDisposition
    );     

    NativeLong SCardReleaseContext(
            NativeLong hContext
    );

}
