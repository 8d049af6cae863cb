/*
 * Obtains and stores a per-device terminal ID. Below API level 23 the ID is the Wi-Fi MAC address,
 * turning Wi-Fi on briefly if needed. It is written encrypted to a main file and a takeover file
 * in an internal "tid" directory; from API level 23 the ID is read back from the takeover file.
 * The main file is also copied to an external-storage directory, and readTerminalID rebuilds
 * whichever copy is missing from the other. The constructor sets the static cipher and directory
 * paths that every static method uses, so an instance must be created before those methods are
 * called.
 */
package jp.privatra.kb.client_mitsuichemicals;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import jp.privatra.kb.client_mitsuichemicals.crypto.EMHAESDeviceID;
import jp.privatra.kb.client_mitsuichemicals.security.Authentication;
import jp.privatra.kb.client_mitsuichemicals.util.FileUtil;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * TerminalID class
 */
public class TerminalID {

    private Context activity = null;
    private String terminalID = null;
    /**
     * Shared with the static methods and set by the constructor. While it is null, writes store no
     * encrypted text and reads leave their result unchanged.
     */
    private static EMHAESDeviceID cipher = null;
    private static final String KEY = "REPLACE_WITH_KEY";   // Key for encrypting terminal ID
    private static final String INNER_DIR_PATH = "tid";     // Directory name for terminal ID in inner storage
    private static final String INNER_FILE_NAME_TID = "UniqueSetingInfo";
    private static final String INNER_FILE_NAME_TAKEOVER = "UniqueSetingInfo_takeover";
    private static final String EXT_DIR_PATH = "KaisakuMobileplus";     // Directory name for terminal ID in external storage
    private static final String EXT_FILE_NAME = "UniqueSetingInfo";
    /**
     * Both paths keep their earlier values until a constructor sets them.
     */
    private static String innerDirPath = "";
    private static String extDirPath = "";
    /**
     * Last ID decrypted by readTerminalID; getTID returns it without reading any file.
     */
    private static String tid = null;


    /**
     * 端末の種類の区分
     */
    public static final String SP_KEY_TERMID_TYPE = "termid_type";
    public static final int    SP_VALUE_TERMID_TYPE_UNREGIST = 0;      //- 未登録
    public static final int    SP_VALUE_TERMID_TYPE_SIM = 1;           //- SIM タイプ
    public static final int    SP_VALUE_TERMID_TYPE_WIFI = 2;          //- MACアドレスタイプ

    /**
     * With a 1-second sleep per try, getWiFi can block for about 5 seconds.
     */
    public static final int RETRY_COUNT = 5;    // Times to try getting terminal ID

    // Dummy string for terminal ID
    public static final String DUMMY_TERMINAL_ID = "TerminalID_DummyString";

    private static final String TAG = "TerminalID";

    /**
     * Makes TerminalID class instance
     * with activity information (ex.Context)
     *
     * @param activity Activity information
     */
    public TerminalID(Context activity){
        Log.d(TAG,"[Called] TerminalID(activity=" + activity + ")");
        this.activity = activity;
        try {
            // Failures here are only logged, leaving cipher and the paths with their earlier
            // values.
            cipher = EMHAESDeviceID.getInstance(KEY);
            innerDirPath = activity.getFilesDir() + "/" + INNER_DIR_PATH;
            makeDirs(innerDirPath);
            // The external directory is set up only on API level 23 or later.
            if (Build.VERSION.SDK_INT >= 23) {
                extDirPath = Environment.getExternalStorageDirectory().toString() + "/" + EXT_DIR_PATH;
                makeDirs(extDirPath);
            }
        }
        catch (Exception e){
            Log.e(TAG, "TID0001",  e.toString());
        }
    }

    /**
     * Returns terminal ID
     * Below Android 6.0, gets the WiFi MAC address and saves it into inner storage.
     * From Android 6.0, reads the terminal ID from the takeover file.
     *
     * @return  Terminal ID
     * @throws TerminalIDException
     */
    public String getTerminalID() throws TerminalIDException {

        Log.d(TAG, "[Called] getTerminalID()");

        if(Build.VERSION.SDK_INT < 23) {    //Android 6.0未満
            terminalID = getWiFi();
            // Both files get the same ID. Write failures are logged inside those methods, and the
            // ID is still returned.
            outputTerminalID(terminalID);
            outputTerminalIDTakeOver(terminalID);
        }
        else{                               //Android 6.0以降の場合
            terminalID = readTerminalIDTakeOver();
            if(terminalID == null) {
                terminalID = KEY;

            }
            // Refreshes the static tid and re-creates the internal or external copy if one of them
            // is missing.
            readTerminalID();
        }

        // Reached with null only when no MAC address was obtained below API level 23.
        if(terminalID == null)throw new TerminalIDException("端末固有IDが取得できませんでした。", TerminalIDException.STATUS_ERROR);
        return terminalID;

    }

    /**
     * Returns terminal ID
     * Access WiFi and try to get Terminal Mac address at first.
     * If this terminal ID will be returned successfully, returns terminal ID.
     * If not and WiFi is off, turns WiFi on and retries up to 5 times.
     *
     * @return  Terminal ID
     */
    private String getWiFi(){
        Log.d(TAG,"[Called] getWiFi()");
        String wifiAddress = null;

        WifiManager wm = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            WifiInfo info = wm.getConnectionInfo();
            if (info != null) {
                wifiAddress = info.getMacAddress();
                Log.d(TAG, "[msg] wifiAddress=" + wifiAddress);
                // Retries only when there is no address and Wi-Fi is off; with Wi-Fi on and no
                // address, null is returned at once.
                if (wifiAddress == null && !wm.isWifiEnabled()) {
                    // Turns WiFi on temporarily to read the MAC address.
                    for (int count = 0; count < RETRY_COUNT; count++) {
                        wm.setWifiEnabled(true);
                        try {
                            // This blocks the calling thread; an interrupt ends the retries early.
                            Thread.sleep(1000);
                        } catch (InterruptedException ie) {
                            Log.e(TAG, "TID0001", "[msg] InterruptedException : " + ie.toString());
                            break;
                        }
                        wifiAddress = wm.getConnectionInfo().getMacAddress();
                        Log.d(TAG, "[msg] wifiAddress 02 =" + wifiAddress);
                        if (wifiAddress != null) {
                            wm.setWifiEnabled(false);
                            break;
                        } else {
                            Log.d(TAG, "[msg] count=" + count + ", wm.isWifiEnabled()=" + wm.isWifiEnabled());
                        }
                    }
                    // Wi-Fi was off before the loop, so it is switched off again whether or not an
                    // address was found.
                    wm.setWifiEnabled(false);
                } else {
                    Log.d(TAG, "[msg] wifiAddress=" + wifiAddress + ", isWifiEnabled=" + wm.isWifiEnabled());
                }
            } else {
                Log.d(TAG, "[msg] info is null");
            }
        }
        else{
            Log.d(TAG, "[msg] wm is null");
        }

        Log.d(TAG, "[msg] wifiAddress 03 =" + wifiAddress);

        return wifiAddress;

    }

    /**
     * Returns terminal ID
     *
     * @return  Terminal ID
     */
    public static String getTID(){
        return tid;
    }

    /**
     * Output terminal ID into inner storage,
     * and copies it into external storage from Android 6.0
     *
     * @return  Result to output terminal ID into inner terminal storage
     */
    public static boolean outputTerminalID(String id){
         boolean result = false;
        try{
            // The encrypted text is written with the platform default charset, replacing any
            // earlier content.
            String filePath = innerDirPath + "/" + INNER_FILE_NAME_TID;
            File outputFile = new File(filePath);
            String writeData = "";
            if(cipher != null) {
                writeData = cipher.encryptData(id);
            }
            byte[] buffler = writeData.getBytes();
            FileOutputStream output = new FileOutputStream(outputFile);
            output.write(buffler);
            output.close();
            // The copy is made only on API level 23 or later, where extDirPath is set.
            if (Build.VERSION.SDK_INT >= 23){
                String externalfilePath = extDirPath + "/" + EXT_FILE_NAME;
                FileUtil.copyFile(filePath, externalfilePath);
            }
            // True once the write and the copy call have finished without an exception.
            result = true;

        }
        catch(Exception e){
            Log.e(TAG, "TID0002", e.toString() + " id=" + id);
        }
        return result;
    }

    /**
     * Returns terminal ID string read from inner storage
     *
     * @return  Terminal ID
     */
    public static String readTerminalID(){
        try {
            String filePath = innerDirPath + "/" + INNER_FILE_NAME_TID;
            File inputFile = new File(filePath);
            String externalfilePath = extDirPath + "/" + EXT_FILE_NAME;
            File externalfile = new File(externalfilePath);
            if(inputFile.exists()){
                FileInputStream input = new FileInputStream(inputFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                // Each line is decrypted in turn, so the last line's value ends up in tid.
                while (true) {
                    String tmpStr = reader.readLine();
                    if (tmpStr == null) break;
                    if (cipher != null) {
                        tid = cipher.decryptData(tmpStr);
                    }
                }
                reader.close();
                // A missing external copy is re-created from the internal file.
                if (!externalfile.exists()) {
                    makeDirs(extDirPath);
                    //存在していなかった場合コピー作成
                    FileUtil.copyFile(filePath, externalfilePath);
                }
            }
            else{
                // With no internal file, the external copy is copied in and this method runs once
                // more, now finding the internal file. If the copy fails, tid keeps its previous
                // value.
                if (externalfile.exists()) {
                    //内部ストレージにに存在せずExternalStorageに存在するかチェック
                    if (FileUtil.copyFile(externalfilePath, filePath)) {
                        tid = readTerminalID();
                    }
                }
            }
       }
       catch(Exception e){
           Log.e(TAG, "TID0003", e.toString());
       }

        // May return the value from an earlier call when nothing was read this time.
        return tid;

    }

    /**
     * Output terminal ID into inner storage for taking over
     */
    public static void outputTerminalIDTakeOver(String id){
        try{
            // The takeover file has no external copy, unlike the main file.
            String filePath = innerDirPath + "/" + INNER_FILE_NAME_TAKEOVER;
            File outputFile = new File(filePath);
            String writeData = "";
            if(cipher != null) {
                writeData = cipher.encryptData(id);
            }
            byte[] buffler = writeData.getBytes();
            FileOutputStream output = new FileOutputStream(outputFile);
            output.write(buffler);
            output.close();

        }
        catch(Exception e){
            Log.e(TAG, "TID0004", e.toString() + " id=" + id);
        }

    }

    /**
     * Returns terminal ID string read from the takeover file in inner storage
     *
     * @return  Terminal ID
     */
    static String readTerminalIDTakeOver(){

        // Stays null when the file is missing, cannot be read, or cipher is null.
        String terminalID = null;
        try {
            String filePath = innerDirPath + "/" + INNER_FILE_NAME_TAKEOVER;
            File inputFile = new File(filePath);
            if(inputFile.exists()){
                FileInputStream input = new FileInputStream(inputFile);

                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                while (true) {
                    String tmpStr = reader.readLine();
                    if (tmpStr == null) break;
                    if (cipher != null) {
                        terminalID = cipher.decryptData(tmpStr);
                    }
                }
                reader.close();

            }
       }
        catch(Exception e){
            Log.e(TAG, "TID0005", e.toString());
        }

        return terminalID;
    }

    /**
     * Make Dir
     *
     * @param dirPath Path of Dir
     */
    private static void makeDirs(String dirPath){
       File outputDirectory = new File(dirPath);
       if(!outputDirectory.exists()){
           outputDirectory.mkdirs();
       }
    }

    /**
     * Check if the terminal ID is same or not.
     * If true returns true.
     *
     * @return Result for retrieving terminal ID
     */
    public static boolean checkTakeOverFile(){
        boolean result = false;
        String tid = Authentication.getAuthentication().getTerminalID();
        // False when the takeover file is missing, since equals(null) is false.
        if(tid.equals(readTerminalIDTakeOver())){
            result = true;
        }

        return result;
    }

    /**
     * Clears terminal ID in inner storage
     */
    public void clearInnerTID(){
        try {
            // Removes the whole internal directory with both files. The external copy is kept, so
            // a later readTerminalID restores the main file from it.
            FileUtil.deleteFileDirectory(new File(innerDirPath));
        }
        catch(Exception e){
            Log.e(TAG, "TID0006", e.toString());
        }
   }

}
