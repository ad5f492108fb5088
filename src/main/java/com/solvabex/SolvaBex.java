/*
 * Declares native methods whose code comes from the safekey and solvabex libraries, plus one plain
 * Java method that turns int result codes into messages. The method names cover opening by
 * automatic search or by mount path, transactions, reset, PIN entry and change, random numbers,
 * key and SHA1 calculation, SM1, binary file reads and writes, and certificate queries. Apart from
 * the two open methods, GetVersion and getErrorMsg, every method takes an int handle as its first
 * argument.
 */
package com.solvabex;

import android.content.Context;

public class SolvaBex {

	static {
		// Both libraries load once, when the class is first initialized, safekey before solvabex; if
		// either cannot be found the class fails to initialize and no method here is usable.
		System.loadLibrary("safekey");
		System.loadLibrary("solvabex");
	}

	public native int OpenSTFCardAuto();

	public native int OpenSTFCard(String mountPath);

	/**
	 * Begin and end are separate calls with nothing on the Java side pairing them, so any pairing
	 * that is needed rests with the caller.
	 */
	public native int BeginTransaction(int handle);
	public native int EndTransaction(int handle);

	public native int CardReset(int handle);

	/**
	 * Only CloseSTFCard returns void, so its outcome cannot be checked through a result code the
	 * way every other handle call's can.
	 */
	public native void CloseSTFCard(int handle);

	public native int SelectApp(int handle, byte[] aid);

	public native int Pin(int handle, byte[] pin, int pinlen);
	public native int SafePin(int handle, byte[] dataIn, int pinlen);

	public native int GenRandom(int handle, int len, byte[] data);

	/**
	 * Java passes int by value, so a one-element int[] is the way these signatures let native code
	 * hand back a length next to the int status; the same holds for each int[] parameter below.
	 */
	public native int GetCardID(int handle, byte[] cardID, int[] len);

	public native int SafeChangePin(int handle, byte[] oldPin, byte[] newPin,
			int ivlen);

	public native int PubKeyCalculate(int handle, byte[] dataIn, byte[] dataOut,
			byte[] keyId);

	public native int PriKeyCalculate(int handle, byte[] dataIn, byte[] dataOut,
			byte[] keyId);

	public native int SHA1Calculate(int handle, byte[] dataIn, byte[] dataOut);

	public native int SM1KEY(int handle, byte[] dataIn, byte[] init_vector,
			int iv_offset, byte[] keyId, byte[] dataOut);

	public native int GetCert(int handle, byte[] pszCertId, int[] plCertLen,
			byte[] pbCert);

	public native int ImportKey(int handle, int type, byte[] keyid, byte kernel);

	public native int SM1(int handle, byte[] dataIn, int offset,
			byte[] init_vector, byte keyid, byte[] dataOut);

	public native int ReadCardBinFile(int handle, byte[] fileName, int offset,
			int readlength, byte[] dataout);

	public native int WriteCardBinFile(int handle, byte[] fileName, int offset,
			int writeLen, byte[] dataIn);

	public native int GetCertInfo(int handle, byte dwInfoType, int[] certlen,
			byte[] certinfo);

	public native int GetCertOrgName(int handle, byte[] pszKey, byte[] szKey,
			int[] len);

	public native int GetCertSN(int handle, byte[] pszCert, byte[] szSerial,
			int[] pulSerialLen);

	public native int GetCertDN(int handle, byte[] pszCert, byte[] szDN,
			int[] pulDNLen);

	public native int GetCertCNAndIssuer(int handle, byte type,
			byte[] pbCert, byte[] pszCN, int[] pulCNLen, byte[] pszIssuerCN,
			int[] pulIssuerCNLen);

	public native int GetCertId(int handle, byte type, byte[] pbCert,
			byte[] certID);

	public native int GetRSAPubKeyId(int handle, byte type, byte[] pbCert,
			byte[] pubkeyID);


	public native int GetRSAPriKeyId(int handle, byte type, byte[] pbCert,
			byte[] prikeyID);

	/**
	 * certinfo is passed as an object, so native code can write its public fields, which a
	 * by-value argument would not allow.
	 */
	public native int GetCertDetailInfo(int handle, byte[] pCert,
			CertDetailInfo certinfo);

	public native String GetVersion();

	/**
	 * Delegates to SolvaBexError.getErrorInfo; codes without their own message get the generic text
	 * followed by the code in hex.
	 */
	public String getErrorMsg(Context context, int errorCode) {
		return SolvaBexError.getErrorInfo(context, errorCode);
	};
}
