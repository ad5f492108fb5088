/*
 * Holds a certificate id together with its public and private key bytes; the getters return the
 * stored arrays themselves, not copies.
 */
package com.ralvalor.safeclient.card;

public class Cert {

	public Cert(byte[] certId, byte[] pubKey, byte[] priKey) {
		this.certId = certId;
		this.pubKey = pubKey;
		this.priKey = priKey;
	}
	
	private byte[] certId;
	private byte[] pubKey;
	private byte[] priKey;

	public byte[] getCertId() {
		return certId;
	}

	public byte[] getPubKey() {
		return pubKey;
	}
	
	public byte[] getPriKey() {
		return priKey;
	}

}
