package com.ralrevik.helper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The binary body of a cell location query: the cell id, area code and the network and country
 * codes of the mobile network, after the query's fixed header.
 */
public class LocationDecoder {

    public static byte[] buildLocationRequest(int cid, int lac, int mnc, int mcc) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(21);
            out.writeLong(0);
            out.writeUTF("en");
            out.writeUTF("Android");
            out.writeUTF("1.0");
            out.writeUTF("Web");
            out.writeByte(27);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(3);
            out.writeUTF("");
            out.writeInt(cid);
            out.writeInt(lac);
            out.writeInt(mnc);
            out.writeInt(mcc);
            out.writeInt(0);
            out.writeInt(0);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes.toByteArray();
    }

    /**
     * Reads the query's answer: {latitude, longitude} in degrees. Throws when the answer is short
     * or carries an error code.
     */
    public static double[] decode(byte[] data) throws IOException {
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
        in.readShort();
        in.readByte();
        int code = in.readInt();
        if (code != 0) {
            throw new IOException("location lookup failed: " + code);
        }
        double latitude = in.readInt() / 1000000D;
        double longitude = in.readInt() / 1000000D;
        return new double[] { latitude, longitude };
    }
}
