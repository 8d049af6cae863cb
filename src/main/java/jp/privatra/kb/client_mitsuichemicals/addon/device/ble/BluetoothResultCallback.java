package jp.privatra.kb.client_mitsuichemicals.addon.device.ble;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;
import java.util.UUID;

/**
 * Interface that is used to send results to the requester.</br>
 *
 */

public interface BluetoothResultCallback {
    /** Normal */
    int BLUETOOTH_RESULT_SUCCESS = 0; // normal
    /** Pairing required (pairing did not get ready to be released). (0x0F) => (15)*/
    int BLUETOOTH_RESULT_ERROR_15 = 15; // Pairing required (pairing did not get ready to be released).
    /** The parameters are invalid. */
    int BLUETOOTH_RESULT_ERROR_40 = 40; // Parameters error.
    /** Not enabled by Bluetooth. */
    int BLUETOOTH_RESULT_ERROR_41 = 41; // Not enabled by Bluetooth.
    /** Appoint an invalid Bluetooth MACAddress. */
    int BLUETOOTH_RESULT_ERROR_42 = 42; // Appoint an invalid Bluetooth MACAddress.
    /** Connection Failed. */
    int BLUETOOTH_RESULT_ERROR_43 = 43; // Connection Failed.
    /** unknown state of Bluetooth. */
    int BLUETOOTH_RESULT_ERROR_50 = 50; // Unknown state of Bluetooth.
    /** Has been having already Start Discover the Peripheral. */
    int BLUETOOTH_RESULT_ERROR_52 = 52; // Has been having already Start Discover the Peripheral.
    /** Not discovered the Peripheral. */
    int BLUETOOTH_RESULT_ERROR_53 = 53; // Not discovered the Peripheral.
    /** Has already been a connection.*/
    int BLUETOOTH_RESULT_ERROR_54 = 54; // Has already been a connection.
    /** A search did not produce any results. */
    int BLUETOOTH_RESULT_ERROR_70 = 70; // A search did not produce any results.
    /** Discovery failed. */
    int BLUETOOTH_RESULT_ERROR_71 = 71; // Discovery failed.
    /** I have not run the discover.. */
    int BLUETOOTH_RESULT_ERROR_72 = 72; // I have not run the discover.
    /** Can not be found as a subject peripheral. */
    int BLUETOOTH_RESULT_ERROR_73 = 73; // Can not be found as a subject peripheral.
    /** Can not be connected to the subject of Peripheral. */
    int BLUETOOTH_RESULT_ERROR_74 = 74; // Can not be connected to the subject of Peripheral.
    /** Not connected to Peripheral. */
    int BLUETOOTH_RESULT_ERROR_76 = 76; // Not connected to Peripheral.
    /** an error occurred in the service search. */
    int BLUETOOTH_RESULT_ERROR_77 = 77; // an error occurred in the service search.
    /** I can not find the target service. */
    int BLUETOOTH_RESULT_ERROR_78 = 78; // I can not find the target service.
    /** an error occurred in the characteristic search. */
    int BLUETOOTH_RESULT_ERROR_79 = 79; // An error occurred in the characteristic search.
    /** I can not find the target characteristic. */
    int BLUETOOTH_RESULT_ERROR_81 = 81; // I can not find the target characteristic.
    /** the target characteristic does not support notify or indicate. */
    int BLUETOOTH_RESULT_ERROR_84 = 84; // The target characteristic does not support notify or indicate.
    /** one other error. */
    int BLUETOOTH_RESULT_ERROR_99 = 99; // one other error.

    /**
     * Callback method for completion of Discover the Peripheral.</br>
     *
     * @param item          discovery result.
     * @param resultCode    result code.(success:0, fail:root cause)
     */
    void discoverDeviceResult(HashMap<String, BluetoothDevice> item, int resultCode);

    /**
     * Callback method for connect to the Peripheral.</br>
     *
     * @param device        connect Peripheral.
     * @param resultCode    result code.(success:0, fail:root cause)
     */
    void connectResult(String device, int resultCode);

    /**
     * Callback method for disconnect the Peripheral.</br>
     *
     * @param resultCode    result code.(success:0, fail:root cause)
     */
    void disconnectResult(int resultCode);

    /**
     * Callback method for discover service from the Peripheral.</br>
     *
     * @param serviceUUIDs  discovered Service UUID list.
     * @param resultCode    result code.(success:0, fail:root cause)
     */
    void discoverServicesResult(UUID[] serviceUUIDs, int resultCode);

    /** 
     * Callback method for discover characteristic from the Peripheral.</br>
     *
     * @param characteristicUUIDs   discovered characteristic UUID list.
     * @param resultCode            result code.(success:0, fail:root cause)
     */
    void discoverCharacteristicsResult(UUID[] characteristicUUIDs, int resultCode);

    /**
     * Callback method for read from characteristic in the Peripheral.</br>
     *
     * @param resultValue   read result.
     * @param resultCode    result code.(success:0, fail:root cause)
     */
    void readValueResult(byte[] resultValue, int resultCode);

    /**
     * Callback method for write to characteristic in the Peripheral.</br>
     *
     * @param resultCode   result code.(success:0, fail:root cause)
     */
    void writeValueResult(int resultCode);

    /**
     * Callback method for notify or indicate info in the Peripheral.</br>
     *
     * @param characteristicUUID        target characteristic. 
     * @param notifyValue               result value. 
     * @param resultCode                result code. (success:0, fail:root cause)
     */ 
    void setNotifyValueResult(String characteristicUUID, byte[] notifyValue, int resultCode);
}
