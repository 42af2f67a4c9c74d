/*
 * Reads the reader's vendor serial number through native PC/SC calls made via the Winscard JNA
 * binding. getSerialNumber establishes a user-scope context and opens a direct-share connection to
 * the named reader with no protocol. It then asks getAttributeValue for the vendor serial-number
 * attribute, disconnects and releases the context. getAttributeValue first queries the attribute
 * size, then fetches the value into a buffer of exactly that size.
 */
package com.zentalio.smartcard;

import com.sun.jna.NativeLong;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.NativeLongByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.logging.Logger;

public class NativeCardEncoder {

	private static final Logger log = Logger.getLogger(NativeCardEncoder.class.getName());

	static final int SCARD_S_SUCCESS = 0x00000000;
	static final  int SCARD_SCOPE_USER = 0x0000;
	static final  int SCARD_SHARE_DIRECT = 0x3;
	static final  int SCARD_PROTOCOL_UNDEFINED = 0x0000;
	static final  int SCARD_ATTR_VENDOR_NAME = 0x00010100;
	static final  int SCARD_ATTR_VENDOR_IFD_TYPE = 0x00010101;
	static final  int SCARD_ATTR_VENDOR_IFD_VERSION = 0x00010102;
	static final  int SCARD_ATTR_VENDOR_IFD_SERIAL_NO = 0x00010103;
	static final  int SCARD_LEAVE_CARD = 0x0;
	static final  int SCARD_RESET_CARD = 0x1;
	static final  int SCARD_UNPOWER_CARD = 0x2;
	static final  int SCARD_EJECT_CARD = 0x3;


	public String getSerialNumber(String cardReaderName){

		String serialNumber = "";
		IntBuffer b = IntBuffer.allocate(1024);
		NativeLongByReference phContext = new NativeLongByReference();
		LongByReference phCard = new LongByReference();

        NativeLong res = Winscard.INSTANCE.SCardEstablishContext(SCARD_SCOPE_USER, null, null,
                   phContext);
        // When the context cannot be established, no other native call is made and the empty
        // string is returned.
        if(res.intValue() == SCARD_S_SUCCESS){

				NativeLong hContext = phContext.getValue();

        	//get card info
			res = Winscard.INSTANCE.SCardConnect(hContext, cardReaderName, SCARD_SHARE_DIRECT, SCARD_PROTOCOL_UNDEFINED, phCard,
					b);
		 	if(res.intValue() == SCARD_S_SUCCESS){
        			 	NativeLong card = new NativeLong(phCard.getValue());

        			  // Read the serial number

        			  serialNumber = getAttributeValue(card, SCARD_ATTR_VENDOR_IFD_SERIAL_NO);
        			  // Drop the trailing null terminator
        			  if (serialNumber != null && !serialNumber.isEmpty())
        			  {
        				  // Exactly one final character is removed: a 6-byte value decoded as
        				  // 12345 followed by a NUL becomes 12345.
        				  serialNumber = serialNumber.substring(0, serialNumber.length() - 1);
        			  }

			}

			// The disconnect uses SCARD_RESET_CARD as the disposition and runs whether or not the
			// connect succeeded.
			res = Winscard.INSTANCE.SCardDisconnect(new NativeLong(phCard.getValue()), SCARD_RESET_CARD);
			// The context established above is released on every path.
			Winscard.INSTANCE.SCardReleaseContext(hContext);

	      }

		return serialNumber;
	}


	private String getAttributeValue(NativeLong card, int attributeId)
	{
		String attributeValue = "";
		IntBuffer b = IntBuffer.allocate(1024);

		// CODE TO FIRST RETURN THE LENGTH OF BUFFER NEEDED
		NativeLong res = Winscard.INSTANCE.SCardGetAttrib(card, attributeId, null, b);
		if (res.intValue() == SCARD_S_SUCCESS)
		{
			// With a null attribute buffer, the first call only reports the required length, read
			// here from index 0 of b; a reported 9 leads to a 9-byte buffer below.
			int pbAttrLenInt = b.get();
			int[] intArray = {pbAttrLenInt};

			IntBuffer pcbAttrLen = IntBuffer.wrap(intArray);
			ByteBuffer pbAttr = ByteBuffer.allocate(pbAttrLenInt);

			// CODE TO GET Attribute
			res = Winscard.INSTANCE.SCardGetAttrib(card, attributeId, pbAttr, pcbAttrLen);

			byte[] result = pbAttr.array();
			try
			{
				// The whole buffer is decoded, so any terminator byte is kept for the caller to
				// trim; a failed first call skips this and returns the empty string.
				attributeValue = new String(result, 0, result.length, "ASCII");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		log.info("Attribute Value [" + attributeValue + "]");

		return attributeValue;
	}

}
