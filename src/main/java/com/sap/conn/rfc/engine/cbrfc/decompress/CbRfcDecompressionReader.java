/*
 * Reads typed values from a compressed RFC data stream. initialize checks the length, then reads
 * and validates the 14-byte header on act_cntl. Only after that does it get a decompressor from
 * CbRfcDecompressionFactory. Every read, skip and finish goes through that decompressor, so none
 * of them may be called before initialize. Multi-byte values are assembled from raw bytes, with
 * the byte order chosen by act_cntl.isLittleEndian.
 */
package com.sap.conn.rfc.engine.cbrfc.decompress;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.engine.cbrfc.CbRfcException;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcIoException;

public final class CbRfcDecompressionReader
{
	private final RfcIoOpenCntl act_cntl;

	private CbRfcDataDecompressionBase decompressor;

	public CbRfcDecompressionReader(final RfcIoOpenCntl act_cntl)
	{
		this.act_cntl = act_cntl;
	}




	public void initialize (int rfcid, int rfcleng)
         throws RfcGetException
     {

		// rfcleng is accepted from 14 up to 27994 inclusive; any other value fails before any byte
		// is read.
		if (rfcleng > 27994 || rfcleng < 14)
			throw new CbRfcException("Wrong header field: rfcLength");

     	// The header is read from act_cntl directly, before the decompressor exists, so it never
     	// passes through decompression.
     	readHeader();
	    decompressor = CbRfcDecompressionFactory.createDecompressor(act_cntl, rfcid, rfcleng);
	    decompressor.initialize();

     }

	private void readHeader () throws RfcGetException
     {
		byte [] header = new byte [14];

		try
		{
			act_cntl.ab_rfcread(header, 14, 0);
		}
		catch (RfcIoException ioEx)
		{
			if (act_cntl.trace) Trc.criticalTrace("initial read of parameter not successful" + JCoRuntime.CRLF, ioEx);
			throw new RfcGetException("initial read of parameter not successful", ioEx);
		}

		/*------------------------------------------------------------------*/
		/* check header infos                                               */
		/*------------------------------------------------------------------*/

		// 94: segment begin, 36: last segment begin
		if (header[0] != 94 && header[0] != 36)
			throw new CbRfcException("Wrong header field: CBRFC_SEGMENT_BEGIN or CBRFC_LAST_SEGMENT_BEGIN");

		// 72: header marker
		if (header[1] != 72)
			throw new CbRfcException("Wrong header field: CBRFC_HEADER");

		// Header bytes are signed Java bytes, so a version value of 128 or more reads as negative
		// and fails these checks.
		if (header[2] < 2)
			throw new CbRfcException("Wrong header field: protocol_version " + header[2] +
							" is smaller as " + 2);

		if (header[3] < 3)
			throw new CbRfcException("Wrong header field: understand protocol_version "+
							header[3] + " is not bigger as " + 3);


		// Bytes 10 and 11 carry the serialization format, which is stored on act_cntl for use by
		// later reads.
		act_cntl.serializationFormatRead = RfcUtilities.byteArrayToShort(header, 10, !act_cntl.isLittleEndian);

     }

	public short readShort() throws RfcGetException
     {
		byte[] tempBuf = new byte[2];
		readBytes(tempBuf, 0, tempBuf.length);
		return RfcUtilities.byteArrayToShort(tempBuf, 0, !act_cntl.isLittleEndian);
     }

	public int readUnsignedShort()  throws RfcGetException
     {
		// Masking turns the signed short into the range 0 to 65535; for example, a raw -1 becomes
		// 65535. readUnsignedInt does the same with 32 bits.
		return  readShort() & 0xFFFF;
     }

	public int readInt() throws RfcGetException
     {
		byte[] tempBuf = new byte[4];
		readBytes(tempBuf, 0, tempBuf.length);
		return RfcUtilities.byteArrayToInt(tempBuf, 0, !act_cntl.isLittleEndian);
     }

	public long readUnsignedInt() throws RfcGetException
	{
		 return  readInt() & 0x0FFFFFFFFL;
	}

	public long readLong() throws RfcGetException
     {
		byte[] tempBuf = new byte[8];
		readBytes(tempBuf, 0, tempBuf.length);
		return RfcUtilities.byteArrayToLong(tempBuf, !act_cntl.isLittleEndian);
     }

	public byte readByte() throws RfcGetException
     {
		return decompressor.readByte();
     }

	public short readUnsignedByte() throws RfcGetException
     {
		return  (short) (readByte() & 0xFF);
     }

	public void readBytes(byte[] data, int offsetInData, int length) throws RfcGetException
     {
		decompressor.readBytes(data, offsetInData, length);
     }

	public void skipByte() throws RfcGetException
     {
		decompressor.skipByte();
     }

    public void skipBytes(int length)  throws RfcGetException
    {
    	decompressor.skipBytes(length);
    }

	public byte[] readPacked(int lengthFromMetaData) throws RfcGetException
     {
		short num_bytes;
		int start_pos;

		byte[] data = new byte [lengthFromMetaData];

		// The leading byte encodes how many bytes follow, and the value is right-aligned in a
		// zero-filled array of lengthFromMetaData bytes. Example with lengthFromMetaData 8: byte
		// 0x35 gives 3 bytes, stores nibble 5 at index 5 and reads 2 bytes into indexes 6 and 7;
		// byte 0x02 reads 2 bytes into indexes 6 and 7. Byte 16 is tested first because, as 0x10,
		// it would otherwise count as high nibble 1.
		short lengthAndNumberOfBytes = readUnsignedByte();

		/* check length -- will only contain the number if its length is 16*/

		if(lengthAndNumberOfBytes == 16)
 		{
			num_bytes = 16;		/* if the length is 16 then number has 16 as length */
			start_pos = lengthFromMetaData - num_bytes;
 		}
		/* check whether its left part is zero */
		else if ((lengthAndNumberOfBytes & 0xF0) != 0)
 		{
			/* left part is length, right part is beginning of number */
			num_bytes = (short) ((lengthAndNumberOfBytes & 0xF0) >> 4);
			start_pos = lengthFromMetaData - num_bytes;
			data[start_pos] = (byte) (lengthAndNumberOfBytes & 0x0F);
			start_pos++;
			num_bytes--;
		}
		else
 		{
			// the whole byte is the number of bytes to read
			num_bytes = lengthAndNumberOfBytes;
			start_pos = lengthFromMetaData - num_bytes;
 		}

		// When lengthFromMetaData is smaller than 16, a length byte of 16 fails here.
		if(num_bytes > lengthFromMetaData)
		{
			throw new CbRfcException("CbRfcReceiveStream: Buffer to small while reading packed data.");
		}
		readBytes(data, start_pos, num_bytes);

		return data;
     }

	public void skipPacked() throws RfcGetException
     {
		// In nibble form the low nibble belongs to the length byte, so one byte fewer follows. A
		// length byte of 16 means 16 bytes follow, as in readPacked.
		short num_bytes = readUnsignedByte();

		if (num_bytes != 16 && (num_bytes & 0xF0) != 0)
			num_bytes = (short) (((num_bytes & 0xF0) >> 4) - 1);
		skipBytes(num_bytes);
     }


	public byte[] readBinaryCompressed(int lengthFromMetaData)  throws RfcGetException
     {
		byte[] data = new byte[lengthFromMetaData];

		// The two-byte unsigned prefix gives the real length, and bytes past it stay zero. For
		// example, prefix 3 with lengthFromMetaData 5 fills indexes 0 to 2 and leaves 3 and 4 as
		// 0.
		int length = readUnsignedShort();

		if(length > lengthFromMetaData){
			throw new CbRfcException("CbRfcReceiveStream: Wrong buffer size for reading binary data: " + length);
		}

		readBytes(data, 0, length);

		return data;
     }

	public void skipBinaryCompressed()  throws RfcGetException
    {
		// Only the length prefix is read; the data bytes after it are skipped without copying.
		int length = readUnsignedShort();
		skipBytes(length);
	}

	/**
	 * Delegates to the decompressor, which exists only after initialize has run.
	 */
	public void finish() {
		decompressor.finish();
	}

}
