/*
 * Computes a hex digest that identifies a public key: calculate picks the key type, feeds the
 * key's numbers into one digest stream from CryptoUtil.createDigest, then finishes it and appends
 * the hex of the result to sbuf. Raw keys are hashed as plain bytes through writeUnsigned; DSA,
 * ElGamal and other PublicKey values are hashed as a run of fields, each framed by writeField,
 * with one ByteStream reused as scratch for every field and for the final digest bytes.
 */
package DaldaBex;

class KeyGripCalculator {

	private static final byte[ ] ed25519A = { 1};
	private static final byte[ ] ed25519B = {45, -4, -109, 17, -44, -112, 1, -116, 115, 56, -65, -122, -120, -122, 23, 103, -1, -113, -11, -78, -66, -66, 39, 84, -118, 20, -78, 53, -20, -90, -121, 74};
	private static final byte[ ] ed25519Generator = {4, 33, 105, 54, -45, -51, 110, 83, -2, -64, -92, -30, 49, -3, -42, -36, 92, 105, 44, -57, 96, -107, 37, -89, -78, -55, 86, 45, 96, -113, 37, -43, 26, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 88};
	private static final byte[ ] curve25519A = { 1, -37, 65};
	private static final byte[ ] curve25519B = { 1};
	private static final byte[ ] curve25519Generator = { 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 32, -82, 25, -95, -72, -96, -122, -76, -32, 30, -35, 44, 119, 72, -47, 76, -110, 61, 77, 126, 109, 124, 97, -78, 41, -23, -59, -94, 126, -50, -45, -39};
	
	public static void calculate(Object publicKey, TextBuilder sbuf) {
		
		OutputSink os = CryptoUtil.createDigest(2);
		ByteStream baos = new ByteStream();
		try {
		if(publicKey instanceof RawPublicKey) {
			RawPublicKey key=(RawPublicKey)publicKey;
			writeUnsigned(os, key.data, key.data.length);
		}
		
		else if(publicKey instanceof DsaPublicKey){
			DsaPublicKey key = (DsaPublicKey)publicKey;
			writeField(os,key.p,'p',true,baos);
			writeField(os,key.q,'q',true,baos);
			writeField(os,key.g,'g',true,baos);
			writeField(os,key.y,'y',true,baos);
		}
		else if(publicKey instanceof ElGamalPublicKey) {
			// The FIPS check runs before the cast, so no ElGamal field is hashed when
			// Constants.fipsMode is on.
			if(Constants.fipsMode)
				throw new CryptoException(109, "ElGamal is not a FIPS compliant algorithm.");
			ElGamalPublicKey key=(ElGamalPublicKey)publicKey;
			writeField(os,key.p,'p',true,baos);
			writeField(os,key.g,'g',true,baos);
			writeField(os,key.y,'y',true,baos);
		}
		else if(publicKey instanceof PublicKey) {
			appendPublicKey( os , (PublicKey)publicKey , baos );			
		} else throw new CryptoException(109, "Cannot get KeyGrip: unknown public-key algorithm.");
		// writeField leaves the last field's bytes in baos, so it is cleared before the digest
		// output is written into it.
		baos.reset();
		CryptoUtil.finish(os, Constants.finishMode, 0 );
		CryptoUtil.writeDigest(os, baos);
		CryptoUtil.appendHex( baos.getBytes(), baos.size( ), sbuf );
		}catch(EncodingException e) {
			throw new CryptoException(e);
		}
		
	}
	
	
	/**
	 * Hashes curve key fields in the order p, a, b, g, n, q without sign bytes; the two 25519
	 * checks swap in the fixed a, b and g arrays above, and any other curve encodes its generator
	 * point from generatorX and generatorY.
	 */
	private static void appendPublicKey(OutputSink os,PublicKey p,ByteStream baos) throws EncodingException { 
		KeyParameters para=p.getParameters( );
		writeField( os , para.prime , 'p' , false , baos );
		if( p.isCurve25519( ) ) {
			writeField( os , curve25519A , 'a' , false , baos );
			writeField( os , curve25519B , 'b' , false , baos );
			writeField( os , curve25519Generator , 'g' , false , baos );							
		} else if( p.isEd25519( ) ) {
			writeField( os , ed25519A , 'a' , false , baos );
			writeField( os , ed25519B , 'b' , false , baos );
			writeField( os , ed25519Generator , 'g' , false , baos );							
		} else {						
			byte[ ] generator = KeyParameters.encodePoint( para.generatorX , para.generatorY , para , false, false );
			writeField( os , para.curveA , 'a' , false , baos );
			writeField( os , para.curveB , 'b' , false , baos );
			writeField( os , generator , 'g' , false , baos );							
		}											
		
		writeField( os , para.order , 'n' , false , baos );
														
		// q comes from rawQ when the key holds or prefers a raw form, otherwise from getQ(false).
		if( p.hasRawQ( ) || p.prefersRawQ( ) ) writeField( os , p.rawQ, 'q' , false , baos );
		else writeField( os , p.getQ( false ) , 'q' , false , baos );
	}	

	// writes "(1:<name><length>:<bytes>)" with leading zero bytes stripped
	private static void writeField(OutputSink os,byte[] value,char name,boolean signedMpi,ByteStream baos) throws EncodingException {
		baos.reset();
		int leadingZeros = 0;
		int length = value.length;
		while(leadingZeros < length && value[ leadingZeros] == 0) leadingZeros++;
		// Only signed fields get the extra zero byte: for {0, 0, 0x80, 0x01} leadingZeros is 2,
		// len is 2 and the written length is 3, followed by 0x00 0x80 0x01. The leadingZeros <
		// length test keeps the sign check from reading past the end when no non-zero byte exists.
		boolean sign = signedMpi && (leadingZeros < length) && ((value[ leadingZeros] & 128) != 0);
		int len = length - leadingZeros;
		baos.appendText( "(1:" );		
		baos.append(name);
		baos.append(sign ? len+1 : len);
		baos.append(':');		
		if(sign) baos.append((char)0);
		baos.append(value,leadingZeros,len);
		baos.append(')');
		byte[] res = baos.getBytes( );
		CryptoUtil.update(os, res, 0, res.length);
	}
	
	private static void writeUnsigned(OutputSink os,byte[] buf,int length) throws EncodingException {
		int i;
		for(i=0;i<length && buf[i] == 0;i++);
		if(i<length) {
			if((buf[i] & 128 ) != 0) {
				CryptoUtil.update( os, new byte[ 1], 0, 1 );
			}
			CryptoUtil.update( os, buf, i, length-i);
		}		
	}			
}
