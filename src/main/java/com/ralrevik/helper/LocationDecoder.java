package com.ralrevik.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The binary cell-location lookup: builds the request body from the cell identifiers and reads
 * {latitude, longitude} back from the answer.
 */
public class LocationDecoder {

	public static byte[] buildLocationRequest(int cid, int lac, int mnc, int mcc) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bytes);
		try {
			os.writeShort(21);
			os.writeLong(0);
			os.writeUTF("en");
			os.writeUTF("Android");
			os.writeUTF("1.0");
			os.writeUTF("Web");
			os.writeByte(27);
			os.writeInt(0);
			os.writeInt(0);
			os.writeInt(3);
			os.writeUTF("");
			os.writeInt(cid);
			os.writeInt(lac);
			os.writeInt(mnc);
			os.writeInt(mcc);
			os.writeInt(0);
			os.writeInt(0);
			os.flush();
		} catch (IOException e) {
			return null;
		}
		return bytes.toByteArray();
	}

	/**
	 * Returns {latitude, longitude} in degrees; throws when the answer is short or reports an
	 * error code.
	 */
	public static double[] decode(byte[] data) throws IOException {
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
		is.readShort();
		is.readByte();
		int code = is.readInt();
		if (code != 0) {
			throw new IOException("location lookup failed: " + code);
		}
		double latitude = is.readInt() / 1000000D;
		double longitude = is.readInt() / 1000000D;
		return new double[] { latitude, longitude };
	}
}
