/*
 * Holder that MondrianSecret.isSecret clears to null and then may fill with the cell's computed
 * signature.
 */
package com.teldemex.jpivot.olap.navi;

import es.selbezo.sete.secret.Signature;

public class SignatureHandle {
	public Signature signature;
	public Signature getSignature() {
		return signature;
	}

	public void setSignature(Signature signature) {
		this.signature = signature;
	}

}
