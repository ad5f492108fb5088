/*
 * Groups a container name with its exchange (encryption) certificate and its signing certificate.
 * Arrays and Cert objects are stored and returned exactly as given, so callers share them.
 */
package com.ralvalor.safeclient.card;

public class Container {

	public Container(byte[] containerName, Cert exchangeCert, Cert signCert) {
		this.containerName = containerName;
		this.exchangeCert =exchangeCert;
		this.signCert = signCert;
	}
	
	/**
	 * 容器名
	 */
	private byte[] containerName;
	/**
	 * 加密证书
	 */
	private Cert exchangeCert;
	/**
	 * 签名证书
	 */
	private Cert signCert;

	public byte[] getContainerName() {
		return containerName;
	}

	public Cert getExchangeCert() {
		return exchangeCert;
	}

	public Cert getSignCert() {
		return signCert;
	}

}
