/*
 * Lays out a 32-byte record over the fileBytes buffer inherited from BackedUpFileBase and exposes
 * each field through a getter and setter pair. Single-byte fields occupy bytes 1-3 and 20,
 * unsigned 32-bit times bytes 4-7 and 22-25, and two 20-bit route values each share three bytes
 * with a 3-bit direction. Two 10-bit fare values take the low two bits of bytes 12 and 14 plus the
 * following byte. The CRC at bytes 30-31 is the only field read little-endian. toString calls
 * every getter to build a readable dump.
 */
package com.zentalio.smartcard.desfire.file.v1;

import com.zentalio.smartcard.desfire.file.BackedUpFileBase;
import com.zentalio.smartcard.desfire.file.TransferFile;

import java.nio.ByteOrder;

public class TransferFileV1 extends BackedUpFileBase implements TransferFile
{
  
  /**
   * Returned by getFileSize as the record length in bytes; every offset used below stays under 32.
   */
  private static final int PRODUCT_FILE_SIZE = 32;
  
  /**
   * Fixed for this version and returned unchanged by getAccessRights.
   */
  private static final short ACCESS_RIGHTS = (short) 0x4823; // 0100 1000 0010 0011
  
  
  //Constructor for when no file data exists yet
  public TransferFileV1()
  {
    super();
  }
  
  //Constructor for when parsing file data
  public TransferFileV1(byte[] fileData)
  {
    super(fileData);
  }

  
  
  
  @Override
  public byte getFileVersion()
  {
    // Fixed at 1 for this layout; toString also prints it.
    return 1;
  }

  @Override
  public int getFileSize()
  {
    return PRODUCT_FILE_SIZE;
  }

  @Override
  public short getAccessRights()
  {
    return ACCESS_RIGHTS;
  }
  
  
  @Override
  public short getDesignator()
  {
    // The 0xFF mask gives 0..255, so a stored 0xC8 reads as 200 rather than -56.
    return (short)(fileBytes.get(1) & 0xFF);
  }
  
  @Override
  public void setDesignator(short designator)
  {
    // Values above 255 keep only their low byte, so 300 is stored as 44.
    byte designatorByte = (byte) (designator & 0xFF);
    fileBytes.put(1, designatorByte);
  }
  
  @Override
  public short getSourceZone()
  {
    return (short)(fileBytes.get(2) & 0xFF);
  }
  
  @Override
  public void setSourceZone(short sourceZone)
  {
    byte sourceZoneByte = (byte) (sourceZone & 0xFF);
    fileBytes.put(2, sourceZoneByte);
  }
  
  @Override
  public short getDestinationZone()
  {
    return (short)(fileBytes.get(3) & 0xFF);
  }
  
  @Override
  public void setDestinationZone(short destinationZone)
  {
    byte destinationZoneByte = (byte) (destinationZone & 0xFF);
    fileBytes.put(3, destinationZoneByte);
  }
  
  @Override
  public long getExpirationTime()
  {
    // The long mask keeps all 32 bits unsigned, up to 4294967295.
    return fileBytes.getInt(4) & 0xFFFFFFFFL;
  }
  
  @Override
  public void setExpirationTime(long expirationTime)
  {
    int expirationTimeInt = (int) (expirationTime & 0xFFFFFFFFL);
    fileBytes.putInt(4, expirationTimeInt);
  }
  
  @Override
  public int getOriginatingRoute()
  {
    // The route spans 20 bits: the low 7 bits of byte 9 are bits 13-19, byte 10 is bits 5-12, and
    // the top 5 bits of byte 11 are bits 0-4. Route 74565 (0x12345) is held as 9, 0x1A and 5.
    byte firstByte = (byte) (fileBytes.get(9) & 0x7F);
    byte secondByte = fileBytes.get(10);
    // The 0x1F mask drops the sign bits that >>> on the widened byte would bring in.
    byte thirdByte = (byte) ((fileBytes.get(11) >>> 3) & 0x1F);

    int originatingRoute = ((firstByte & 0xFF) << 13) | ((secondByte & 0xFF) << 5) | (thirdByte & 0xFF);

    return originatingRoute;
  }

  @Override
  public void setOriginatingRoute(int originatingRoute)
  {  
    // Bits above 19 are lost, because only 7 bits of firstByte survive the 0x7F mask below.
    byte firstByte = (byte) ((originatingRoute >>> 13) & 0xFF);
    byte secondByte = (byte) ((originatingRoute >>> 5) & 0xFF);
    byte thirdByte = (byte) (originatingRoute & 0x1F);

    byte wholeByte = fileBytes.get(9);
    // Bit 7 of byte 9 does not belong to the route and is kept.
    wholeByte = (byte)((wholeByte & 0x80) | (firstByte & 0x7F));
    fileBytes.put(9, wholeByte);

    fileBytes.put(10, secondByte);

    wholeByte = fileBytes.get(11);
    // The low three bits of byte 11 hold the originating direction and are kept; route 74565 puts
    // 0x28 in the upper five.
    wholeByte = (byte)((wholeByte & 0x07) | ((thirdByte << 3) & 0xF8));
    fileBytes.put(11, wholeByte);
  }


  @Override
  public byte getOriginatingDirection()
  {
    return (byte) (fileBytes.get(11) & 0x07);
  }

  @Override
  public void setOriginatingDirection(byte originatingDirection)
  {
    byte wholeByte = fileBytes.get(11);
    // Directions above 7 keep only their low three bits, so the route bits in the upper five stay
    // intact.
    wholeByte = (byte)((wholeByte & 0xF8) | (originatingDirection & 0x07));
    fileBytes.put(11, wholeByte);
  }

  @Override
  public short getOriginatingFarePaid()
  {
    // The fare is 10 bits: the low two bits of byte 12 are bits 8-9 and byte 13 is bits 0-7,
    // giving 0..1023. A fare of 700 (0x2BC) is held as 2 and 0xBC.
    byte firstByte = (byte) (fileBytes.get(12) & 0x03);
    byte secondByte = fileBytes.get(13);

    short originatingFarePaid = (short) (((firstByte & 0xFF) << 8) | (secondByte & 0xFF));

    return originatingFarePaid;
  }

  @Override
  public void setOriginatingFarePaid(short originatingFarePaid)
  {  
    byte firstByte = (byte) ((originatingFarePaid >>> 8) & 0xFF);
    byte secondByte = (byte) (originatingFarePaid & 0xFF);

    byte wholeByte = fileBytes.get(12);
    // Bits 2-7 of byte 12 are kept and bits 10 and above of the argument are dropped.
    wholeByte = (byte)((wholeByte & 0xFC) | (firstByte & 0x03));
    fileBytes.put(12, wholeByte);

    fileBytes.put(13, secondByte);
  }

  @Override
  public short getLatestFarePaid()
  {
    byte firstByte = (byte) (fileBytes.get(14) & 0x03);
    byte secondByte = fileBytes.get(15);

    // The fare uses the same 10-bit layout as the originating fare, at bytes 14-15.
    short latestFarePaid = (short) (((firstByte & 0xFF) << 8) | (secondByte & 0xFF));

    return latestFarePaid;
  }

  @Override
  public void setLatestFarePaid(short latestFarePaid)
  {  
    byte firstByte = (byte) ((latestFarePaid >>> 8) & 0xFF);
    byte secondByte = (byte) (latestFarePaid & 0xFF);

    byte wholeByte = fileBytes.get(14);
    wholeByte = (byte)((wholeByte & 0xFC) | (firstByte & 0x03));
    fileBytes.put(14, wholeByte);

    fileBytes.put(15, secondByte);
  }

  @Override
  public int getLatestRoute()
  {
    // The route uses the same 20-bit layout as the originating route, shifted to bytes 17-19.
    byte firstByte = (byte) (fileBytes.get(17) & 0x7F);
    byte secondByte = fileBytes.get(18);
    byte thirdByte = (byte) ((fileBytes.get(19) >>> 3) & 0x1F);

    int latestRoute = ((firstByte & 0xFF) << 13) | ((secondByte & 0xFF) << 5) | (thirdByte & 0xFF);

    return latestRoute;
  }

  @Override
  public void setLatestRoute(int latestRoute)
  {  
    byte firstByte = (byte) ((latestRoute >>> 13) & 0xFF);
    byte secondByte = (byte) ((latestRoute >>> 5) & 0xFF);
    byte thirdByte = (byte) (latestRoute & 0x1F);

    byte wholeByte = fileBytes.get(17);
    wholeByte = (byte)((wholeByte & 0x80) | (firstByte & 0x7F));
    fileBytes.put(17, wholeByte);

    fileBytes.put(18, secondByte);

    wholeByte = fileBytes.get(19);
    // The latest direction in the low three bits of byte 19 is kept.
    wholeByte = (byte)((wholeByte & 0x07) | ((thirdByte << 3) & 0xF8));
    fileBytes.put(19, wholeByte);
  }


  @Override
  public byte getLatestDirection()
  {
    return (byte) (fileBytes.get(19) & 0x07);
  }

  @Override
  public void setLatestDirection(byte latestDirection)
  {
    byte wholeByte = fileBytes.get(19);
    wholeByte = (byte)((wholeByte & 0xF8) | (latestDirection & 0x07));
    fileBytes.put(19, wholeByte);
  }

  @Override
  public short getRideCount()
  {
    // Read as unsigned, so counts run 0..255.
    return (short)(fileBytes.get(20) & 0xFF);
  }
  
  @Override
  public void setRideCount(short rideCount)
  {
    byte rideCountByte = (byte) (rideCount & 0xFF);
    fileBytes.put(20, rideCountByte);
  }
  
  @Override
  public long getStartTime()
  {
    // Four bytes starting at offset 22, masked to an unsigned value like the expiration time.
    return fileBytes.getInt(22) & 0xFFFFFFFFL;
  }
  
  @Override
  public void setStartTime(long startTime)
  {
    int startTimeInt = (int) (startTime & 0xFFFFFFFFL);
    fileBytes.putInt(22, startTimeInt);
  }

  
  @Override
  public short getCRC()
  {
    // The CRC alone is little-endian. The order is set back to big-endian afterwards so the other
    // multi-byte accessors read in that order.
    fileBytes.order(ByteOrder.LITTLE_ENDIAN);
    short crc = fileBytes.getShort(30);
    fileBytes.order(ByteOrder.BIG_ENDIAN);
    return crc;
  }

  @Override
  public void setCRC(short crc)
  {
    // The order is switched just for this write and then set back to big-endian.
    fileBytes.order(ByteOrder.LITTLE_ENDIAN);
    fileBytes.putShort(30, crc);
    fileBytes.order(ByteOrder.BIG_ENDIAN);
  }
  
  
  @Override
  public String toString()
  {
    String result = "";
    
    result  = result + "TRANSFER FILE " + "(Version " + getFileVersion() + ")" + System.getProperty("line.separator");
    
    // Byte 0 has no accessor here and is printed as a signed byte value.
    result  = result + "Transfer byte[0]: " + fileBytes.get(0) + System.getProperty("line.separator");
    result  = result + "Transfer - Designator: " + getDesignator() + System.getProperty("line.separator");
    result  = result + "Transfer - Source Zone: " + getSourceZone() + System.getProperty("line.separator");
    result  = result + "Transfer - Destination Zone: " + getDestinationZone() + System.getProperty("line.separator");
    result  = result + "Transfer - Expiration Time: " + getExpirationTime() + System.getProperty("line.separator");
    result  = result + "Transfer - Originating Route: " + getOriginatingRoute() + System.getProperty("line.separator");
    result  = result + "Transfer - Originating Direction: " + getOriginatingDirection() + System.getProperty("line.separator");
    result  = result + "Transfer - Originating Fare Paid: " + getOriginatingFarePaid() + System.getProperty("line.separator");
    result  = result + "Transfer - Latest Fare Paid: " + getLatestFarePaid() + System.getProperty("line.separator");
    result  = result + "Transfer - Latest Route: " + getLatestRoute() + System.getProperty("line.separator");
    result  = result + "Transfer - Latest Direction: " + getLatestDirection() + System.getProperty("line.separator");
    result  = result + "Transfer - Ride Count: " + getRideCount() + System.getProperty("line.separator");
    result  = result + "Transfer - Start Time: " + getStartTime() + System.getProperty("line.separator");
    
    // The 0xFFFF mask stops sign extension, so a CRC of (short) 0x8001 prints as 8001 rather than
    // FFFF8001.
    result  = result + String.format("Transfer - CRC: %04X\n", getCRC()&0xFFFF);

    return result;
  }

}
