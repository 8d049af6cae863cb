/*
 * Wraps an Android SharedPreferences so that keys and values pass through one EMHAESCipher.
 * getInstance builds the wrapper and initializes the cipher. The typed getters encrypt the
 * requested key, look it up, then decrypt and parse the stored string. The inner EMEditer encrypts
 * both key and value before buffering them in a SharedPreferences.Editor until commit. Lookups,
 * removal and writes all rely on encryptData giving the same ciphertext for the same key each
 * time, and an absent entry yields the caller's default.
 */
package jp.privatra.kb.client_mitsuichemicals.crypto;

import android.content.SharedPreferences;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.privatra.kb.client_mitsuichemicals.util.Log;

// Keys and values are both stored encrypted; every value is saved as an encrypted string.
public class EMSharedPreference {
    private static final String TAG = "EMSharedPreference";
    private SharedPreferences sp;
    /**
     * Shared by the outer getters, remove and the inner EMEditer, so reads and writes use the same
     * key material derived from keyinfo.
     */
    private EMHAESCipher cipher;

    /**
     * Static factory that runs init() right after construction, so callers never receive a wrapper
     * whose cipher is uninitialized; init failures propagate as the declared exceptions.
     */
    public static EMSharedPreference getInstance(SharedPreferences sp, String keyinfo) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException{
        EMSharedPreference prefs = new EMSharedPreference(sp, keyinfo);
        prefs.init();
        return prefs;
    }
    private EMSharedPreference(SharedPreferences sp, String keyinfo){
        Log.d(TAG, "SharedPreference()");
        this.sp = sp;
        this.cipher = new EMHAESCipher(keyinfo);
    }

    private void init() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        cipher.init();
    }

    /**
     * Returns defValue when the encrypted key is absent or its stored value is null; otherwise it
     * returns the decrypted string.
     */
    public String getString(String key, String defValue) throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
        String encryptedkey = cipher.encryptData(key);
        if (sp.contains(encryptedkey)) {
            String encryptedvalue = sp.getString(encryptedkey, null);
            if(encryptedvalue!=null){
                Log.d(TAG, "getString() key=" + key + " encryptData=" + encryptedvalue);
                defValue = cipher.decryptData(encryptedvalue);
            }
        }
        return defValue;
    }
    public boolean getBoolean(String key, boolean defValue) throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
        String encryptedkey = cipher.encryptData(key);
        if (sp.contains(encryptedkey)) {
            String encryptedvalue = sp.getString(encryptedkey, null);
            if(encryptedvalue!=null){
                String decryptedvalue = cipher.decryptData(encryptedvalue);
                Log.d(TAG, "getBoolean() encryptData=" + encryptedvalue);
                if (decryptedvalue != null) {
                    // parseBoolean never throws: only a case-insensitive "true" yields true, so a
                    // decrypted "yes" returns false rather than defValue.
                    defValue = Boolean.parseBoolean(decryptedvalue);
                }
            }
        }
        return defValue;
    }
    public long getLong(String key, long defValue) throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
        try{
            String encryptedkey = cipher.encryptData(key);
            if (sp.contains(encryptedkey)) {
                String encryptedvalue = sp.getString(encryptedkey, null);
                if (encryptedvalue != null) {
                    String decryptedvalue = cipher.decryptData(encryptedvalue);
                    if (decryptedvalue != null) {
                        defValue = Long.parseLong(decryptedvalue);
                    }
                }
            }
        } catch (NumberFormatException e){
            Log.e(TAG, "EMSP0001", "getLong() throw " + e.toString());
        }
        return defValue;
    }
    public int getInt(String key, int defValue) throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
        try{
            String encryptedkey = cipher.encryptData(key);
            if (sp.contains(encryptedkey)) {
                // Despite its name, this variable holds the already decrypted plaintext.
                String encryptedvalue = cipher.decryptData(sp.getString(encryptedkey, null));
                if (encryptedvalue != null) {
                    defValue = Integer.parseInt(encryptedvalue);
                }
            }
        }catch (NumberFormatException e){
            Log.e(TAG, "EMSP0002", "getInt() throw " + e.toString());
        }
        return defValue;
    }

    /**
     * Each call wraps a fresh Editor from the underlying preferences, and puts made through it are
     * not persisted until EMEditer.commit().
     */
    public EMEditer edit() throws InvalidKeyException {
        EMEditer emediter = new EMEditer(this.sp.edit());
        return emediter;
    }

    /**
     * Unlike the getters, this logs encryption failures instead of throwing them. It removes and
     * commits the entry immediately, without going through edit().
     */
    public void remove(String key) {
        String encryptedkey = null;
        try {
            encryptedkey = cipher.encryptData(key);
        } catch (Exception e) {
            Log.e(TAG, "EMSP0003", "remove() throw " + e.toString());
        }

        if (sp.contains(encryptedkey)) {
            SharedPreferences.Editor editor = sp.edit();
            editor.remove(encryptedkey).commit();
        }
    }

    /**
     * Non-static inner class, so its put methods use the enclosing instance's cipher.
     */
    public class EMEditer {
        SharedPreferences.Editor editer;

        EMEditer(SharedPreferences.Editor editer){
            this.editer = editer;
        }
        public void putString(String key, String value) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
            String encryptedkey = cipher.encryptData(key);
            String encryptedvalue = cipher.encryptData(value);
            Log.d(TAG, "putString() key=" + key + " encryptData=" + encryptedvalue);
            editer.putString(encryptedkey, encryptedvalue);
        }
        public void putBoolean(String key, boolean value) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
            String encryptedkey = cipher.encryptData(key);
            // Booleans, longs and ints are stored as encrypted strings of their text form, which
            // is why the getters read with getString and parse afterwards; for example, putLong(k,
            // 42) stores the ciphertext of "42".
            String encryptedvalue = cipher.encryptData(String.valueOf(value));
            editer.putString(encryptedkey, encryptedvalue);
        }
        public void putLong(String key, long value) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
            String encryptedkey = cipher.encryptData(key);
            String encryptedvalue = cipher.encryptData(String.valueOf(value));
            editer.putString(encryptedkey, encryptedvalue);
        }
        public void putInt(String key, int value) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
            String encryptedkey = cipher.encryptData(key);
            String encryptedvalue = cipher.encryptData(String.valueOf(value));
            editer.putString(encryptedkey, encryptedvalue);
        }
        /**
         * Uses the synchronous commit, so the write has reached storage when this returns; its
         * boolean result is discarded.
         */
        public void commit(){
            editer.commit();
        }
    }
}
