/*
 * Moves image metadata between JPEG files through ExifInterface. copyExifData reads eleven tags
 * (make, model, orientation, flash and seven GPS fields) from one path and writes them to another.
 * Two methods reset the orientation tag to normal, and getOrientationRotate turns that tag into
 * degrees. Every write goes through setExif and reaches the file only when the closing
 * saveAttributes call runs. Every failure is logged under its own identifier and swallowed, so
 * callers never receive an exception.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.util;

import android.media.ExifInterface;

import jp.privatra.kb.client_mitsuichemicals.util.Log;

public class ExifUtil {
	static final String TAG = "ExifUtil";
	public static void copyExifData(String aSrc,String aDst){
		try{
			// All source values are read before the destination is opened, and a tag missing in
			// the source comes back as null.
			ExifInterface src = new ExifInterface(aSrc);
			String src_make = src.getAttribute(ExifInterface.TAG_MAKE);
			String src_model = src.getAttribute(ExifInterface.TAG_MODEL);
			String src_Orientation = src.getAttribute(ExifInterface.TAG_ORIENTATION);
			String src_Flash = src.getAttribute(ExifInterface.TAG_FLASH);
			String src_GPSDateStamp = src.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
			String src_GPSLatitude = src.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			String src_GPSLatitudeRef = src.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
			String src_GPSLongitude = src.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
			String src_GPSLongitudeRef = src.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
			String src_GPSProcessingMethod = src.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD);
			String src_GPSTimeStamp = src.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
			
			ExifInterface dst = new ExifInterface(aDst);
			setExif(dst,ExifInterface.TAG_MAKE,src_make);
			setExif(dst,ExifInterface.TAG_MODEL,src_model);
			setExif(dst,ExifInterface.TAG_ORIENTATION,src_Orientation);
			setExif(dst,ExifInterface.TAG_FLASH,src_Flash);
			setExif(dst,ExifInterface.TAG_GPS_DATESTAMP,src_GPSDateStamp);
			setExif(dst,ExifInterface.TAG_GPS_LATITUDE,src_GPSLatitude);
			setExif(dst,ExifInterface.TAG_GPS_LATITUDE_REF,src_GPSLatitudeRef);
			setExif(dst,ExifInterface.TAG_GPS_LONGITUDE,src_GPSLongitude);
			setExif(dst,ExifInterface.TAG_GPS_LONGITUDE_REF,src_GPSLongitudeRef);
			setExif(dst,ExifInterface.TAG_GPS_PROCESSING_METHOD,src_GPSProcessingMethod);
			setExif(dst,ExifInterface.TAG_GPS_TIMESTAMP,src_GPSTimeStamp);
			// Nothing set above reaches the destination file until this call rewrites it.
			dst.saveAttributes();
		}catch(Exception e){
			//■エラー識別子：EUT0001
			Log.e(TAG,"EUT0001",e.toString());
		}
	}
	
	private static void setExif(ExifInterface aExif,String aKey,String aValue){
		Log.d("setExif", aKey + "=" + aValue);
		// A null value is skipped, so a tag absent in the source leaves the destination's existing
		// value unchanged.
		if(aValue!=null)
			aExif.setAttribute(aKey,aValue);
	}

	public static void setDefaultExifData(String aDst){
		try{
			ExifInterface dst = new ExifInterface(aDst);
			// ORIENTATION_NORMAL is stored as its decimal string, since setAttribute takes text.
			setExif(dst,ExifInterface.TAG_ORIENTATION,String.valueOf(ExifInterface.ORIENTATION_NORMAL));
			dst.saveAttributes();
		}catch(Exception e){
			//■エラー識別子：EUT0002
			Log.e(TAG,"EUT0002",e.toString());
		}
	}

	/**
	 * JPEG読み込み時の回転角度を取得する
	 * @param pathName JPEGのファイルパス
	 * @return 回転角度
	 */
	public static int getOrientationRotate(String pathName){
        int rotate = 0;
		try {
			ExifInterface exif = new ExifInterface(pathName);
			// A missing tag gives null here and parseInt throws, which the catch below turns into
			// a return of 0.
			int attribute = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
			// For example, a stored value of 6 (ORIENTATION_ROTATE_90) yields 90, while normal,
			// flipped, transposed or unknown values fall to default and stay 0.
			switch (attribute) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				default:
					break;
			}
		}catch(Exception e){
			//■エラー識別子：EUT0003
			Log.e(TAG, "EUT0003", e.toString());
		}
		return rotate;
	}

	/**
	 * JPEG読み込み時の回転角度を通常に戻す
	 * @param pathName JPEGのファイルパス
	 */
	public static void setOrientationNormal(String pathName) {
		try {
			ExifInterface exif = new ExifInterface(pathName);
			setExif(exif, ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
			exif.saveAttributes();
		}catch(Exception e){
			//■エラー識別子：EUT0004
			Log.e(TAG, "EUT0004", e.toString());
		}
	}

}
