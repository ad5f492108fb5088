/*
 * Performs key operations by calling a content provider at a fixed authority through
 * ContentResolver.call: PIN check, card ID, default certificate, RSA private-key calculation, SM2
 * signing, SM2 domain parameters and SM2 ID. A single lazily created instance holds the
 * application context's resolver, and every call goes to the same URI, with the method-name string
 * choosing the operation. Each call method copies the returned Bundle values into caller-supplied
 * arrays, using one-element arrays as length holders. It returns the provider's "ret" value,
 * SUCCESS, or CALL_PROVIDER_FAILED when the call throws IllegalArgumentException or returns no
 * Bundle. Callers can use checkProvider first to test whether the provider can be reached.
 */
package com.ralvalor.key.contentprovider;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.safeclient.MyApplication;

public class ContentProviderKey {

	public static class StatusCode {
		public static final int SUCCESS = 0;
		/**
		 * Returned when ContentResolver.call throws IllegalArgumentException and
		 * when the provider returns no Bundle.
		 */
		public static final int CALL_PROVIDER_FAILED = -200;
	}
	
	//  安全工程 主包名
	private static final String MAIN_PACKAGE = "com.ralvalor.safeclient";
	// 安全工程中 KEY包 对外提供的 ProviderAutohority
	private static final String AUTHORITY = "com.ralvalor.providers.safetfprovider";
	/**
	 * The URI has no path, so the provider sees only the authority; the method constants passed to
	 * call decide what it does.
	 */
	private static final Uri URI = Uri.parse( "content://" + AUTHORITY );
		// 验证PIN
	private static final String METHOD_VERIFYPIN = "verifyPIN";
	// 获取设备的硬件id
	private static final String METHOD_GETSAFECARDID = "getSafeCardID";
	// RSA私钥运算
	private static final String METHOD_RSAPRIKEYCALC = "rsaPriKeyCalc";
	// Sm2签名数据
	private static final String METHOD_SM2SIGN = "sm2Sign";
	// 获取sm2的 domain 参数
	private static final String METHOD_GET_SM2_PARAM = "getSM2Param";
	// Get sm2 id method
	private static final String METHOD_GET_SM2_ID = "getSM2ID";
	// 读取默认证书
	private static final String METHOD_READ_DEFAULT_CERT = "readDefaultCert";
	
	private Context mContext = null;
	private ContentResolver contentResolver = null;
	private static ContentProviderKey instance = null;

	private final static String THIS_FILE = "ContentProviderKey";

	/**
	 * Reads the static MyApplication.myApplication, so getInstance must not run before that field
	 * is set, or this throws NullPointerException.
	 */
	private ContentProviderKey(){
		mContext = MyApplication.myApplication.getApplicationContext();
		contentResolver = mContext.getContentResolver();
	}
	
	public static ContentProviderKey getInstance() {
		if(null == instance) {
			instance = new ContentProviderKey();
		}
		
		return instance;
	}
	
	/**
	 * Returns false without probing when this app's own package name equals MAIN_PACKAGE.
	 * Otherwise it returns true only if a client can be acquired for URI, and releases that client
	 * at once because only availability is being tested.
	 */
	public boolean checkProvider() {
		boolean ret = false;

		if( mContext.getPackageName().equals( MAIN_PACKAGE ) ) {
			Log.d( THIS_FILE, "This is main package." );
			return ret;
		}
		
		ContentProviderClient client = contentResolver.acquireContentProviderClient( URI );
		if( client != null ) {	
			Log.d( THIS_FILE, "client != null" );
			ret = true;
			client.release();
		}else {
			Log.e( THIS_FILE, "client == null" );
		}
		return ret;
	}
	
	/**
	 * role is not sent to the provider; only the PIN is, turned into a String with the platform
	 * default charset. Bundle.getInt returns 0 for a missing key, so a Bundle without "ret" reads
	 * as SUCCESS.
	 */
	public int verifyPIN( int role, byte[] pin ) {
		Bundle params = new Bundle();
		params.putString( "pin", new String( pin ) );
		Bundle bundle;
		
		try {
			bundle = contentResolver.call(URI, METHOD_VERIFYPIN, null, params);
			
		}catch( IllegalArgumentException iae ) {
			iae.printStackTrace();		
			return StatusCode.CALL_PROVIDER_FAILED;
		}
		return bundle == null ? StatusCode.CALL_PROVIDER_FAILED : bundle.getInt( "ret" );
	}
	
	/**
	 * Sends no parameters and expects the ID as a String under "result". len[0] is set to the
	 * character count and that many bytes of the default-charset encoding are copied, so for
	 * "A1B2" len[0] becomes 4 and cardId needs at least 4 bytes. This returns SUCCESS itself
	 * rather than any provider "ret".
	 */
	public int getCardID( byte[] cardId, int[] len ) {
		String cardIdStr;
		Bundle bundle;
		Bundle param = null;
		try {
			bundle = contentResolver.call(URI, METHOD_GETSAFECARDID, null, param );
			if( bundle == null || bundle.getString( "result" ) == null ) {
				return StatusCode.CALL_PROVIDER_FAILED;
			}
			cardIdStr = bundle.getString( "result" );
			len[0] = cardIdStr.length();
			System.arraycopy( cardIdStr.getBytes(), 0, cardId, 0, len[0] );
			
		}catch( IllegalArgumentException iae ) {
			iae.printStackTrace();			
			return StatusCode.CALL_PROVIDER_FAILED;
		}
		return StatusCode.SUCCESS;
	}
	
	/**
	 * The initial -1 is always replaced by the Bundle's "ret" once a Bundle arrives. If "ret" is
	 * SUCCESS but "result" is null, SUCCESS is returned and certlen is left untouched. cert must
	 * be at least as long as the returned certificate, or arraycopy throws.
	 */
	public int readSignCert( byte[] cert, int[] certlen) {
		byte[] signCertBuf;
		Bundle bundle;
		int ret = -1;
		Bundle params = null;
		try {
			bundle = contentResolver.call(URI, METHOD_READ_DEFAULT_CERT, null, params);
			if( bundle == null ) {
				return StatusCode.CALL_PROVIDER_FAILED;
			}
	
			ret = bundle.getInt( "ret" );
			if( ret == StatusCode.SUCCESS ) {
				signCertBuf = bundle.getByteArray( "result" );
				if( signCertBuf != null ) {
					System.arraycopy( signCertBuf, 0, cert, 0, signCertBuf.length );
					certlen[0] = signCertBuf.length;
				}
			}
		}catch( IllegalArgumentException iae ) {
			iae.printStackTrace();			
			return StatusCode.CALL_PROVIDER_FAILED;
		}
		return ret;
	}
	
	/**
	 * 利用安全芯片进行RSA私钥运算
	 * @param bits
	 * @param input
	 * @param inLen
	 * @param output
	 * @param outLen
	 * @return
	 */
	public int RSAPrikeyCalc( int bits, byte[] input, int inLen, byte[] output, int[] outLen ) {
		byte[] tmp = null;
		Bundle bundle;
		Bundle params = new Bundle();
		
		Log.d( THIS_FILE, "Get into RSA PRIKEY CALC" );
		// The whole input array is sent under "datain", and inLen is sent separately under
		// "inlen", so the provider decides how many bytes to use.
		params.putInt( "bits", bits );
		params.putByteArray( "datain", input );
		params.putInt( "inlen", inLen );
		try {
			bundle = contentResolver.call(URI, METHOD_RSAPRIKEYCALC, null, params);	
			if( bundle == null ) {
				return StatusCode.CALL_PROVIDER_FAILED;
			}
			// On SUCCESS the entire "result" array is copied and its length goes into outLen[0],
			// so output must be large enough for it. Any other ret is passed back without touching
			// output.
			int result = bundle.getInt( "ret" );
			if( result == StatusCode.SUCCESS ) {
				tmp = bundle.getByteArray( "result" );
				outLen[0] = tmp.length;
				System.arraycopy( tmp, 0, output, 0, tmp.length );
			}
			return result;
			
		}catch( IllegalArgumentException iae ) {
			iae.printStackTrace();		
			return StatusCode.CALL_PROVIDER_FAILED;
		}
	}
	
	/**
	 * SM2签名方法，它的key为安全芯片内部已导入的密钥
	 * @param isHashed
	 * @param dataIn
	 * @param inLen
	 * @param signData
	 * @param signDataLen
	 * @return
	 */
	public int SM2Sign( int isHashed, byte[] dataIn, int inLen, byte[] signData, int[] signDataLen ) {
		byte[] tmp;
		Bundle bundle;
		Bundle params = new Bundle();
		
		// The hashed flag is sent as an int under "ishashed", alongside the data and its length,
		// using the same key names as the RSA call.
		params.putInt( "ishashed", isHashed );
		params.putByteArray( "datain", dataIn );
		params.putInt( "inlen", inLen );
		try {
			bundle = contentResolver.call(URI, METHOD_SM2SIGN, null, params);	
			if( bundle == null ) {
				return StatusCode.CALL_PROVIDER_FAILED;
			}
			int result = bundle.getInt( "ret" );
			// Only a SUCCESS ret copies the signature; its full length is written to
			// signDataLen[0].
			if( result == StatusCode.SUCCESS ) {
				tmp = bundle.getByteArray( "result" );
				signDataLen[0] = tmp.length;
				System.arraycopy( tmp, 0, signData, 0, tmp.length );
			}
			return result;
		}catch( IllegalArgumentException iae ) {
			iae.printStackTrace();		
			return StatusCode.CALL_PROVIDER_FAILED;
		}
	}
	
	/**
	 * 获取sm2算法的domain 参数
	 * @param sm2Param
	 * @return
	 */
	public int getSM2Param( XDJA_SM2_PARAM  sm2Param ) {
		XDJA_SM2_PARAM  xdja_sm2_param;
		Bundle bundle;
		Bundle params = null;
		
		try {
			bundle = contentResolver.call(URI, METHOD_GET_SM2_PARAM, null, params);
			if( bundle == null ) {
				return StatusCode.CALL_PROVIDER_FAILED;
			}
			// Setting the class loader lets getParcelable unmarshal XDJA_SM2_PARAM, an app class
			// the Bundle's default loader cannot resolve.
			bundle.setClassLoader( XDJA_SM2_PARAM.class.getClassLoader() );
			int result = bundle.getInt( "ret" );
			if( result == StatusCode.SUCCESS ) {
				xdja_sm2_param = bundle.getParcelable( "result" );
				// Exactly 32 bytes of each of p, a, b, n, x and y are copied, so the arrays in
				// both objects must hold at least 32 bytes.
				System.arraycopy( xdja_sm2_param.p, 0, sm2Param.p, 0, 32 );
				System.arraycopy( xdja_sm2_param.a, 0, sm2Param.a, 0, 32 );
				System.arraycopy( xdja_sm2_param.b, 0, sm2Param.b, 0, 32 );
				System.arraycopy( xdja_sm2_param.n, 0, sm2Param.n, 0, 32 );
				System.arraycopy( xdja_sm2_param.x, 0, sm2Param.x, 0, 32 );
				System.arraycopy( xdja_sm2_param.y, 0, sm2Param.y, 0, 32 );
			}
			return result;
			
		}catch( IllegalArgumentException iae ) {
			iae.printStackTrace();			
			return StatusCode.CALL_PROVIDER_FAILED;
		}
	}
	
	/**
	 * 用于获取SM2加密的 id
	 * @param id
	 * @param len
	 * @return
	 */
	public int getSM2ID( byte[] id, int[] len ) {
		byte[] idBuf;
		int idLen;
		Bundle bundle;
		Bundle params = null;
		
		Log.d( THIS_FILE, "Get into get sm2 id method." );
		try {
			bundle = contentResolver.call(URI, METHOD_GET_SM2_ID, null, params);
			if( bundle == null ) {
				return StatusCode.CALL_PROVIDER_FAILED;
			}
			
			int result = bundle.getInt( "ret" );
			if( result == StatusCode.SUCCESS ) {
				// The ID bytes and their length come under separate keys, "id" and "len". The copy
				// uses "len", so both idBuf and the caller's id array need at least that many
				// bytes.
				idBuf = bundle.getByteArray( "id" );
				idLen = bundle.getInt( "len" );
				len[0] = idLen;
				System.arraycopy( idBuf, 0, id, 0, idLen );
			}
			Log.d( THIS_FILE, "Get sm2 id ret " + result );
			return result;
		}catch( IllegalArgumentException iae ) {
			iae.printStackTrace();			
			return StatusCode.CALL_PROVIDER_FAILED;
		}		
	}
}
