package es.selbezo.sete.secret;

import java.math.BigInteger;

public class Signature {

	/** The signature of the cell. */
	private final String signature;

	/** Is the big (BigInteger) hash code of the signature. */
	private final BigInteger bigHashCode;
	
	/** Is the name of the measure to which the cell belongs.  */
	private final String measure;

	/** Is the name of the cube to which the cell belongs.  */
	private final String cube;
	
	/**
	 * @param signature
	 * @param measure is the measure to which the cell belongs . 
	 */
	public Signature(String signature, String measure, String cube) {
		super();
		this.signature = signature;
		this.measure = measure;
		this.cube = cube;
		
		// The hash code is computed once here and never changes, since every field is final.
		this.bigHashCode = Util.bigHashCode(signature);
	}

	/**
	 * @param signature
	 * @param measure
	 * @param bigHashCode
	 */
	Signature(String signature, String measure, String cube, BigInteger bigHashCode) {
		super();
		this.signature = signature;
		this.measure = measure;
		this.cube = cube;
		// The hash code is taken as given. Nothing checks that it equals
		// Util.bigHashCode(signature).
		this.bigHashCode = bigHashCode;
	}

	/**
	 * Returns the measure to which the cell belongs.
	 * @return the measure to which the cell belongs.
	 */
	public String getMeasure() {
		return measure;
	}
	
	/**
	 * Returns the signature of the cell.
	 * @return the signature of the cell.
	 */
	public final String getSignature() {
		return signature;
	}	
	
	/**
	 * Returns the name of cube to which the cell belongs.
	 * @return the name of cube to which the cell belongs (Metadata).
	 */
	public final String getCube() {
		return cube;
	}

	/**
	 * Returns the big (BigInteger) hash code of the signature.
	 * @return the big (BigInteger) hash code of the signature.
	 */
	public final BigInteger getBigHashCode() {
		return bigHashCode;
	}	
}
