/*
 * Reads values one after another from a byte array, keeping a single read position that every read
 * advances. Multi-byte numbers are little-endian, and strings and byte blocks carry a length
 * prefix that grows in steps when it needs more room. Callers must make reads in the same order
 * the data was written, because no read can move the position back.
 */
package beldetia.naming.util;

import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Sequential reader of little-endian, length-prefixed data stored in a byte array.
 */

public class CArchive {

	private byte[] data;
	
	public CArchive(byte[] data){
		this.data= data;
		position= 0;
	}
	
	/**
	 * The field initializer runs before the constructor body, so the constructor's reset to zero
	 * sets the same start value again.
	 */
	private int position= 0;
	

    public int getRemaining()  {
        return data.length- position;
    }


    private byte peek(int offset)  {
        return data[position+offset];
    }


    public String readString()  {
        logger.finer("Remaining: "+ getRemaining()+ " bytes");
        // An empty remainder returns null instead of reading a length, so the end of the data can
        // be detected without an exception.
        if (getRemaining() == 0)
                return null;
        // The bytes FF FE FF mark a UTF-16LE string
        boolean isUTF16= getRemaining() > 3 && peek(0) == (byte) 0xff
                && peek(1) == (byte) 0xfe && peek(2) == (byte) 0xff;

        if (isUTF16)
                skip(3);
        // For a UTF-16 string the length counts characters, so the byte count is doubled below;
        // for ASCII one byte is one character.
        int numberOfCharacters= readStringLength();
        int numberOfBytes;
        Charset charset;
        if (isUTF16) {
                numberOfBytes= numberOfCharacters* 2;
                charset= IO.UTF16LE;
        }
        else {
                numberOfBytes= numberOfCharacters;
                charset= IO.ASCII;
        }
        String res= new String(data, position, numberOfBytes, charset);
        skip(numberOfBytes);
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Read data: "+ res);
        }
        return res;
    }


    /**
     * Each length size is tried in turn, and a field filled entirely with 1 bits means the next,
     * wider field follows. For example, the bytes FF 2C 01 give 255 from the first byte, then
     * 0x012C = 300 from the 16-bit field, so the length is 300.
     */
    private int readStringLength()  {
            int len= readUnsignedByte();
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("8 bit length: "+ len);
            }
            if (len < 255) 
                    return len;

            len= readUnsignedShort();
            
            if (logger.isLoggable(Level.FINE)) {
                    logger.fine("16 bit length: "+ len);
            }
            if (len < 65535)
                    return len;
            len= readInt();
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("32 bit length: "+ len);
            }
            return len;
    }


    private void skip(int bytes)  {
            position+= bytes;
    }

    public void skipByteArray()  {
        logger.finer("Remaining: "+ getRemaining()+ " bytes");
        int len= readCount();
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Skipping "+ len+ " bytes");
        }
        skip(len);

    }

    /**
     * Works like readStringLength but starts at the 16-bit step, so a byte-array count is at least
     * two bytes long.
     */
    private int readCount()  {
        int res= readUnsignedShort();
        if (res < 65535)
            return res;
        return readInt();
    }

    private int readUnsignedByte()  {
        // The mask turns the signed Java byte into 0..255, so 0xFF reads as 255, not -1.
        return data[position++] & 0xff;
    }

    private int readUnsignedShort()  {
        int byte0= readUnsignedByte();
        int byte1= readUnsignedByte();
        return (byte1 << 8) + byte0;
    }


    private int readInt()  {
        int byte0= readUnsignedByte();
        int byte1= readUnsignedByte();
        int byte2= readUnsignedByte();
        int byte3= readUnsignedByte();
        return (byte3 << 24) + (byte2 << 16) + (byte1 << 8) + byte0;
    }

    private static final Logger logger= LoggingUtil.getLogger(CArchive.class);
}
