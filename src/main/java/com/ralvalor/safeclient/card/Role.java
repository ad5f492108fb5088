/*
 * Maps a certificate id to a numeric role type: 17 when the id equals the exchange or signing cert
 * id of CardWrapper.CONTAINER4 or CONTAINER6, otherwise 1. The type is fixed once, when the object
 * is built through gen.
 */
package com.ralvalor.safeclient.card;

import com.ralvalor.safeclient.utils.ByteUtil;
import com.ralvalor.safeclient.wrapper.CardWrapper;

public class Role {

	private int type;
	
	public static Role gen(byte[] certId) {
		return new Role(certId);
	}

	private Role(byte[] certId) {
		if (ByteUtil.equals(certId, CardWrapper.CONTAINER4.getExchangeCert().getCertId()) ||
				ByteUtil.equals(certId, CardWrapper.CONTAINER4.getSignCert().getCertId()) ||
				ByteUtil.equals(certId, CardWrapper.CONTAINER6.getExchangeCert().getCertId()) ||
				ByteUtil.equals(certId, CardWrapper.CONTAINER6.getSignCert().getCertId())) {
			this.type = 17;
		} else {
			this.type = 1;
		}
	}

	public int getType() {
		return type;
	}

}
