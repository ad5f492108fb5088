/*
 * Holds key configuration: a role, six two-byte identifiers for the signing and exchange
 * certificate, private key and public key, and a device path. Each identifier array is allocated
 * with 2 bytes, and setters copy only the argument's first two bytes into it, so the stored array
 * object never changes. Getters return that same array, so writes through it change the
 * configuration. Setter arguments need at least two bytes or indexing throws.
 */
package com.ralvalor.key.xdjakey;

public class XdjaKeyCfg {
	
	private int role;
	// 签名证书id
	private byte[]  signCertId = new byte[2];
	// 签名私钥id
	private byte[]  signPrikeyId;
	// 签名公钥id
	private byte[]  signPubkeyId = new byte[2];
	// 交换证书id
	private byte[]  exchCertId;
	// 交换私钥id
	private byte[]  exchPrikeyId;
	// 交换公钥id
	private byte[]  exchPubkeyId;						
	// 在sd中的容器密钥 路径
	private String  devPath;
	
	
	 /**
	  * Two identifier arrays are created at declaration and the other four here, so all six are
	  * 2-byte arrays before any setter runs.
	  */
	 public XdjaKeyCfg() {  
		 this.signPrikeyId = new byte[2];
		 this.exchCertId = new byte[2];
		 this.exchPubkeyId = new byte[2];
		 this.exchPrikeyId = new byte[2];
	 }
	
	public int getRole() {
		return role;
	}
	
	public void setRole( int role ) {
		this.role = role;
	}
	
	public byte[] getSignCertId() {
		return signCertId;
	}
	
	public void setSignCertId( byte[] signCertId ) {
		this.signCertId[0] = signCertId[0];
		this.signCertId[1] = signCertId[1];
	}
	
	public byte[] getSignPrikeyId() {
		return signPrikeyId;
	}
	
	public void setSignPrikeyId( byte[] signPrikeyId ) {
		this.signPrikeyId[0] = signPrikeyId[0];
		this.signPrikeyId[1] = signPrikeyId[1];
	}
	
	public byte[] getSignPubkeyId() {
		return signPubkeyId;
	}
	
	public void setSignPubkeyId( byte[] signPubkeyId ) {
		this.signPubkeyId[0] = signPubkeyId[0];
		this.signPubkeyId[1] = signPubkeyId[1];
	}
	
	public byte[] getExchCertId() {
		return exchCertId;
	}
	
	public void setExchCertId( byte[] exchCertId ) {
		this.exchCertId[0] = exchCertId[0];
		this.exchCertId[1] = exchCertId[1];
	}
	
	public byte[] getExchPrikeyId() {
		return exchPrikeyId;
	}
	
	public void setExchPrikeyId( byte[] exchPrikeyId ) {
		this.exchPrikeyId[0] = exchPrikeyId[0];
		this.exchPrikeyId[1] = exchPrikeyId[1];
	}
	
	public byte[] getExchPubkeyId() {
		return exchPubkeyId;
	}
	
	public void setExchPubkeyId( byte[] exchPubkeyId ) {
		this.exchPubkeyId[0] = exchPubkeyId[0];
		this.exchPubkeyId[1] = exchPubkeyId[1];
	}
	
	public String getDevPath() {
		return devPath;
	}
	
	public void setDevPath( String devPath ) {
		this.devPath = devPath;
	}
}
