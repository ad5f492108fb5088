/*
 * Builds a padded block from a PS filler, a fixed header and a hash value, and builds that filler
 * as a run of 0xff bytes. The filler length depends on the key size.
 */
package com.ralvalor.safeclient;

import com.google.common.primitives.Bytes;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CardOperation {
	public static final byte[] DER_SHA1_HEAD = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05,
													0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05,
													0x00, 0x04, 0x14 };
	public static final byte PS_BYTE = (byte) 0xff;
	public static final int RSA_1024_COUNT = 90;
	public static final int RSA_2048_COUNT = 218;
	
	/**
	 * 将签名值使用0x00 0x01 PS 0x00 DER AuthSign 填充
	 * @param ps
	 * @param sha1Value
	 * @return
	 */
	public static final byte[] formatPKCS(byte[] ps, byte[] sha1Value) {
		List<Byte> valueList = new ArrayList<Byte>();
		
		valueList.add(Byte.decode("0x00"));
		valueList.add(Byte.decode("0x01"));
		valueList.addAll(Bytes.asList(ps));
		valueList.add(Byte.decode("0x00"));
		// The header bytes are copied unchanged between the separator byte and the hash value.
		valueList.addAll(Bytes.asList(DER_SHA1_HEAD));
		valueList.addAll(Bytes.asList(sha1Value));
		return Bytes.toArray(valueList);
	}
	
	/**
	 * 使用0xff填充
	 * @param isRSA1024
	 * @return
	 */
	public static byte[] genPSValue(boolean isRSA1024) {
		// Passing true gives 90 bytes and false gives 218 bytes, so only those two lengths are
		// ever produced.
		int count = isRSA1024 ? RSA_1024_COUNT : RSA_2048_COUNT;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < count; i++) {
			out.write(PS_BYTE);
		}
		
		return out.toByteArray();
	}

}
