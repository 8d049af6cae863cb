/*
 * Holds one multipart body part: a byte array plus header name/value pairs that
 * KaisakuSenderClient writes before the data. Subclasses fill in the headers in their
 * constructors. The static charsetTranslation re-encodes a URL-encoded form string into another
 * charset.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.sender;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.StringTokenizer;

import jp.privatra.kb.client_mitsuichemicals.util.Log;

public class KaisakuPartData {
	/**
	 * HTTPヘッダ名:Content-Disposition 
	 */
	public static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
	/**
	 * HTTPヘッダ名:Content-Type 
	 */
	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	/**
	 * HTTPヘッダ名:Content-Length 
	 */
	public static final String HEADER_CONTENT_LENGTH = "Content-Length";
	/**
	 * HTTPヘッダ名:x_now_page
	 */
	public static final String HEADER_X_NOW_PAGE = "x_now_page";
	/**
	 * チャンクのデータタイプ 汎用:application/x-www-form-urlencoded 
	 */
	protected static final String TYPE_FORM_URLENCODED = "application/x-www-form-urlencoded";
	/**
	 * チャンクのデータタイプ 画像:image/jpeg
	 */
	protected static final String TYPE_IMAGE_JPEG = "image/jpeg";
	/**
	 * チャンクのデータタイプ 3gp:video/3gp 
	 */
	protected static final String TYPE_VIDEO_3GP = "video/3gp";
	
	/** タグ */
	private static final String TAG = "";
	/**
	 * Returned as is by getData and not copied, so the caller's array is what gets sent.
	 */
	private byte[] data;
	/**
	 * Hashtable rejects null keys and values, so setRequestHeader throws when given a null header
	 * value.
	 */
	private Hashtable<String, String> headers;
	/**
	 * コンストラクタ
	 * @param data データ
	 */
	protected KaisakuPartData(byte[] data){
		this.data = data;
		this.headers = new Hashtable<String, String>();
	}
	/**
	 * データ取得
	 * @return データ
	 */
	public byte[] getData(){
		return data;
	}
	/**
	 * ヘッダ設定
	 * @param key ヘッダKey 
	 * @param value ヘッダ値
	 */
	public void setRequestHeader(String key, String value){
		headers.put(key, value);
	}
	/**
	 * ヘッダ設定
	 * @param key ヘッダKey  
	 * @param value ヘッダ値 
	 */
	public void setRequestHeader(String key, int value){
		headers.put(key, String.valueOf(value));
	}
	/**
	 * ヘッダ設定 
	 * @return 設定されているヘッダ
	 */
	public Hashtable<String, String> getHeaders(){
		return headers;
	}
	
	/**
	 * 文字コード変換 
	 * データの文字コードを変換する。 
	 * @param formdata データ
	 * @param dest_encoding 変換後の文字コード
	 * @return 変換後のデータ
	 */
    public static String charsetTranslation(String formdata, String dest_encoding) {
        Log.d(TAG, "charsetTranslation() formdata="+formdata+" dest_encoding="+dest_encoding);
    	
        StringBuffer buf = new StringBuffer();
        String encoding = "UTF-8";
        String key;
        // The target charset falls back to UTF-8 when dest_encoding is null or names no supported
        // charset, and surrounding spaces are trimmed before the check.
        if(dest_encoding != null){
        	dest_encoding = dest_encoding.trim();
	        if(Charset.isSupported(dest_encoding)){
	        	encoding = dest_encoding;
	        }
        }
		try {
	        // StringTokenizer skips empty pairs. Each key and value is decoded as UTF-8 and then
	        // encoded in the target charset. So a=1&&b becomes a=1&b=: a key without a value still
	        // gets =, and in a=b=c only b is kept as the value.
	        StringTokenizer st = new StringTokenizer(formdata, "&");
	        while (st.hasMoreElements()) {
	        	String tmp = st.nextToken();
	        	StringTokenizer st2 = new StringTokenizer(tmp, "=");
	        	if(st2.hasMoreElements()){
		        	if(buf.length() != 0){
		        		buf.append('&');
		        	}
					key = st2.nextToken();
					buf.append(URLEncoder.encode(URLDecoder.decode(key, "UTF-8"), encoding));
					buf.append("=");
		        	if(st2.hasMoreTokens()){
		        		buf.append(URLEncoder.encode(URLDecoder.decode(st2.nextToken(), "UTF-8"), encoding));
		            }
	        	}
	        }
			
		} catch (Exception e) {
				// Any failure, such as a malformed % escape or null input, returns the input
				// unchanged rather than a partial result.
				Log.e(TAG, "KPD0001", e.toString());
	        	return formdata;
		}
        Log.d(TAG, "charsetTranslation() return "+buf.toString());
        return buf.toString();
    }
}
