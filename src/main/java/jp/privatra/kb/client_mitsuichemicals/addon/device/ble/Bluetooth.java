package jp.privatra.kb.client_mitsuichemicals.addon.device.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * A library class operating the BluetoothLe.</br>
 *
 */
public class Bluetooth {
    private static final String TAG = "Bluetooth";

    private static Bluetooth mInstance = null;

    private BluetoothManager mBluetoothManager = null;
    private BluetoothResultCallback mResltCallback = null;
    private boolean mtScanningLeDevice = false;
    private HashMap<String, BluetoothDevice> mLeDeviceList = null;

    private BluetoothGatt mBluetoothGatt = null;

    private UUID[] mServiceUUIDList = null;

    // connect on progress.
    private boolean m_connecttingState = false;
    // write on progress.
    private boolean m_writtingState = false;
    // disconnect on progress.
    private boolean m_disconnectState = false;

    /**
     * Constructor of Bluetooth.<br>
     *
     */
    private Bluetooth() {
    }

    /**
     * Factory method of the Bluetooth.<br>
     *
     * @return Bluetooth object.
     */
    public static Bluetooth getInstance() {
        // The instance is created on first call. Every caller shares it, along with its one scan,
        // its one connection and its single result callback.
        if (mInstance == null) {
            mInstance = new Bluetooth();
        }
        return mInstance;
    }

    /**
     * The registration processing of the BluetoothResultCallback.<br>
     *
     * @param callback BluetoothResultCallback
     */
    public void setResultCallback(BluetoothResultCallback callback) {
        // Only one listener is held, and setting a new one replaces the previous one. With null,
        // every result is dropped silently.
        mResltCallback = callback;
    }

    /**
     * Configure the bluetooth manager.<br>
     *
     * @param bluetoothManager BluetoothManager
     */
    public void setBluetoothManager(BluetoothManager bluetoothManager) {
        mBluetoothManager = bluetoothManager;
    }

    /**
     * Determines whether the device supports the Bluetooth function.<br>
     *
     * @return true - is enable, false - is disable
     */
    public boolean isSupport() {
        // Returns true only when an adapter exists and is switched on. A device without Bluetooth
        // and one with it turned off both give false.
        boolean ret = false;
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        if (bta != null) {
            ret = bta.isEnabled();
        }
        return ret;
    }

    /**
     * This method start Discover the BLE Peripheral.<br>
     *
     * @param uuidLeDeviceList Specify the target UUID of the Peripheral.<br>
     */
    public void startDiscoverDevice(UUID[] uuidLeDeviceList) {
        // The manager must be set through setBluetoothManager before discovery. Without it,
        // ERROR_50 is reported and no scan starts.
        if (mBluetoothManager == null) {
            // Bluetooth: unknown status.
            Log.w(TAG, "Unknown state of Bluetooth.");
            if (mResltCallback != null) {
                mResltCallback.discoverDeviceResult(null, BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_50);
            }
        } else { // available
            // Starting a new discovery stops the running scan without sending discoverDeviceResult
            // for it. Its results are then discarded by the new map below.
            if (mtScanningLeDevice) {
                // Since there are already a search started.
                BluetoothLeScanner scanner = mBluetoothManager.getAdapter().getBluetoothLeScanner();
                scanner.stopScan(mLeScanCallback);
                mtScanningLeDevice = false;
            }

            // The device map is replaced on every start. connectLeDevice looks peripherals up only
            // in the latest scan's results, by MAC address.
            mLeDeviceList = new HashMap<>();
            ArrayList<ScanFilter> scanFilterList = new ArrayList<>();
            // Each UUID becomes its own filter, and a device matching any one of them is reported.
            // A null or empty array leaves the filter list empty, so every advertising device is
            // reported.
            if (uuidLeDeviceList != null) {
                // The specified Service.
                for (UUID uuid : uuidLeDeviceList) {
                    ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build();
                    scanFilterList.add(scanFilter);
                }
            }

            // Low-latency mode scans continuously and uses the most power, so the scan should be
            // stopped once the target is found.
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            BluetoothLeScanner scanner = mBluetoothManager.getAdapter().getBluetoothLeScanner();
            if (scanner == null) {
                // Bluetooth: not available.
                Log.w(TAG, "Bluetooth is not available.");
                if (mResltCallback != null) {
                    mResltCallback.discoverDeviceResult(null, BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_50);
                }
                return;
            }
            scanner.startScan(scanFilterList, settings, mLeScanCallback);
            mtScanningLeDevice = true;
        }
    }

    /**
     * This method stops the Discover the BLE Peripheral.<br>
     */
    public void stoptDiscoverDevice() {
        // Discovery results are delivered only from here. Calling this with no scan running does
        // nothing and sends no callback.
        if (mtScanningLeDevice) {
            BluetoothLeScanner scanner = mBluetoothManager.getAdapter().getBluetoothLeScanner();
            scanner.stopScan(mLeScanCallback);
            mtScanningLeDevice = false;

            if (mResltCallback != null) {
                // The live map is handed out as it is. connectLeDevice goes on reading the same
                // map.
                mResltCallback.discoverDeviceResult(mLeDeviceList, BluetoothResultCallback.BLUETOOTH_RESULT_SUCCESS);
            }
        }
    }

    /**
     * Connect to target Peripheral.
     *
     * @param peripheralID target Peripheral.
     * @param context      current working context.
     */
    public void connectLeDevice(String peripheralID, Context context) {
        // Null arguments report ERROR_40. A discovery that was never started reports ERROR_72. An
        // address not in the last scan reports ERROR_73.
        if ((peripheralID == null) || (context == null)) {
            // Parameter error.
            Log.w(TAG, "connectLeDevice parameter error. peripheralID=null or context=null");
            if (mResltCallback != null) {
                mResltCallback.connectResult(null, BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_40);
            }
        } else { // Normal
            if (mLeDeviceList == null) {
                // I have not run the discover.
                Log.w(TAG, "discover unexecuted.");
                if (mResltCallback != null) {
                    mResltCallback.connectResult(null, BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_72);
                }
            } else { // Has been executed.
                BluetoothDevice bleDev = mLeDeviceList.get(peripheralID);
                if (bleDev == null) {
                    // Can not be found as a subject
                    Log.w(TAG, "Not find Peripheral of the target.");
                    if (mResltCallback != null) {
                        mResltCallback.connectResult(null, BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_73);
                    }
                } else { // Was found as target
                    // The flag must be set before connectGatt, since the state callback can arrive
                    // while the call is still in progress. onConnectionStateChange uses the flag
                    // to report a drop as a connect error.
                    m_connecttingState = true;
                    // autoConnect is false, so this is a direct connection attempt to the device
                    // found in the last discovery.
                    mBluetoothGatt = bleDev.connectGatt(context, false, mGattCallback);
                    // connectGatt returning null means no connection attempt was made. The flag is
                    // cleared because no state callback will follow.
                    if (mBluetoothGatt == null) {
                        m_connecttingState = false;
                        // Can not be connected to the subject
                        Log.w(TAG, "It could not be connected with the subject of Peripheral.");
                        if (mResltCallback != null) {
                            mResltCallback.connectResult(null, BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_74);
                        }
                    }
                }
            }
        }
    }

    /**
     * Disconnect the Peripheral.
     */
    public void disconnectLeDevice() {
        // With no open connection this reports success immediately. Otherwise the result comes
        // later from onConnectionStateChange.
        if (mBluetoothGatt == null) {
            // Not connected.
            if (mResltCallback != null) {
                mResltCallback.disconnectResult(BluetoothResultCallback.BLUETOOTH_RESULT_SUCCESS);
            }
        } else { // Connected.
            // This flag lets onConnectionStateChange tell a requested disconnect from an
            // unexpected one.
            m_disconnectState = true;
            mBluetoothGatt.disconnect();
            // The callback is waiting.
        }
    }

    /**
     * Discover the service to the Peripheral.
     *
     * @param serviceUUIDList UUID for the service in Peripheral.
     */
    public void discoverServices(UUID[] serviceUUIDList) {
        if (mBluetoothGatt == null) {
            // Not connected.
            Log.w(TAG, "Not connected to Peripheral.");
            if (mResltCallback != null) {
                mResltCallback.discoverServicesResult(null, BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_76);
            }
        } else { // Connect to the target Peripheral
            // The filter is kept for onServicesDiscovered. A null value there means all services
            // are reported.
            mServiceUUIDList = serviceUUIDList;
            // A false return means the request was never queued, so no onServicesDiscovered will
            // follow. The error is reported here instead.
            if (mBluetoothGatt.discoverServices() == false) {
                // An error occurred in the service search.
                Log.w(TAG, "An error occurred in the service search.");
                if (mResltCallback != null) {
                    mResltCallback.discoverServicesResult(null, BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_77);
                }
            }
        }
    }

    /**
     * Discover the characteristic to the Peripheral.
     *
     * @param characteristicsUUIDList UUID for the characteristic in Peripheral.
     * @param serviceUUID             UUID for the service to which the characteristics belong.
     */
    public void discoverCharacteristics(final UUID[] characteristicsUUIDList, final UUID serviceUUID) {
        // This runs on a new thread, so discoverCharacteristicsResult arrives off the caller's
        // thread. It reads only the services cached by an earlier discoverServices and sends
        // nothing to the peripheral.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Characteristic to be specified the UUID
                if (mBluetoothGatt == null) {
                    // Not connected.
                    Log.w(TAG, "Not connected to Peripheral.");
                    if (mResltCallback != null) {
                        mResltCallback.discoverCharacteristicsResult(null, BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_76);
                    }
                } else { // Connect to the target Peripheral
                    ArrayList<UUID> resultCharacteristicUUIDList = new ArrayList<>();
                    BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
                    if (service == null) {
                        // The target service can not be found.
                        Log.w(TAG, "I can not find the target service.");
                        if (mResltCallback != null) {
                            mResltCallback.discoverCharacteristicsResult(null, BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_78);
                        }
                    } else { // Found
                        // A null list returns every characteristic of the service without removing
                        // duplicates. A given list returns only those found, each UUID at most
                        // once, in the order requested. An empty list gives an empty result with
                        // SUCCESS.
                        if (characteristicsUUIDList == null) {
                            // Get all the Characteristic UUID
                            List<BluetoothGattCharacteristic> charastics = service.getCharacteristics();
                            for (BluetoothGattCharacteristic characteristic : charastics) {
                                UUID cuuid = characteristic.getUuid();
                                if (cuuid != null) {
                                    resultCharacteristicUUIDList.add(cuuid);
                                }
                            }
                        } else {
                            // Get the specified Characteristic UUID
                            for (UUID uuid : characteristicsUUIDList) {
                                BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
                                if (characteristic != null) {
                                    UUID cuuid = characteristic.getUuid();
                                    if (cuuid != null) {
                                        if (!resultCharacteristicUUIDList.contains(cuuid)) {
                                            resultCharacteristicUUIDList.add(cuuid);
                                        }
                                    }
                                }
                            }
                        }
                        if (mResltCallback != null) {
                            mResltCallback.discoverCharacteristicsResult(resultCharacteristicUUIDList.toArray(new UUID[0]), BluetoothResultCallback.BLUETOOTH_RESULT_SUCCESS);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * The read processing to the Peripheral.
     *
     * @param characteristicsUUID UUID for reading characteristics.
     * @param serviceUUID         UUID for the service to which the characteristics belong.
     */
    public void readValue(UUID characteristicsUUID, UUID serviceUUID) {

        if (mBluetoothGatt == null) {
            // Not connected.
            Log.w(TAG, "Not connected to Peripheral.");
            if (mResltCallback != null) {
                mResltCallback.readValueResult(null, BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_76);
            }
        } else { // Connect to the target Peripheral
            BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
            if (service == null) {
                // The target service can not be found.
                Log.w(TAG, "I can not find the target service.");
                if (mResltCallback != null) {
                    mResltCallback.readValueResult(null, BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_78);
                }
            } else { // Found
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicsUUID);
                if (characteristic == null) {
                    // I can not find the target characteristic.
                    Log.w(TAG, "I can not find the target characteristic.");
                    if (mResltCallback != null) {
                        mResltCallback.readValueResult(null, BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_81);
                    }
                } else { // Found
                    // When the read is queued, the value arrives only in onCharacteristicRead. A
                    // false return is reported as ERROR_99 right away.
                    if (mBluetoothGatt.readCharacteristic(characteristic) == false) {
                        // error.
                        Log.w(TAG, "Characteristic reading error.");
                        if (mResltCallback != null) {
                            mResltCallback.readValueResult(null, BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_99);
                        }
                    }
                }
            }
        }
    }

    /**
     * The write processing to the Peripheral.
     *
     * @param characteristicsUUID UUID for writing characteristics.
     * @param serviceUUID         UUID for the service to which the characteristics belong.
     * @param writeValue          byte[] Write value.
     */
    public void writeValue(UUID characteristicsUUID, UUID serviceUUID, byte[] writeValue) {

        if (mBluetoothGatt == null) {
            // Not connected.
            Log.w(TAG, "Not connected to Peripheral.");
            if (mResltCallback != null) {
                mResltCallback.writeValueResult(BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_76);
            }
        } else { // Connect to the target Peripheral
            BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
            if (service == null) {
                // The target service can not be found.
                Log.w(TAG, "I can not find the target service.");
                if (mResltCallback != null) {
                    mResltCallback.writeValueResult(BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_78);
                }
            } else { // Found
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicsUUID);
                if (characteristic == null) {
                    // I can not find the target characteristic.
                    Log.w(TAG, "I can not find the target characteristic.");
                    if (mResltCallback != null) {
                        mResltCallback.writeValueResult(BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_81);
                    }
                } else { // Found
                    // The value is staged on the characteristic first. writeCharacteristic then
                    // sends whatever the characteristic holds.
                    if (characteristic.setValue(writeValue) == false) {
                        // error.
                        Log.w(TAG, "Characteristic write error.");
                        if (mResltCallback != null) {
                            mResltCallback.writeValueResult(BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_99);
                        }
                    } else { // OK
                        // The flag is set before the write is queued so that a disconnect arriving
                        // before onCharacteristicWrite is reported as ERROR_15. It is cleared
                        // again when the write cannot be queued.
                        m_writtingState = true;
                        if (mBluetoothGatt.writeCharacteristic(characteristic) == false) {
                            // error.
                            Log.w(TAG, "Characteristic write error.");
                            if (mResltCallback != null) {
                                mResltCallback.writeValueResult(BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_99);
                            }
                            m_writtingState = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Notification setting for the Peripheral.
     *
     * @param serviceUUID         UUID for the service to which the characteristics belong.
     * @param characteristicUUID  UUID for notification characteristics.
     * @param notifyValue         true - enable, false - disable.
     */
    public void setNotifyValue(UUID serviceUUID, UUID characteristicUUID, boolean notifyValue) {

        if (mBluetoothGatt == null) {
            // Not connected.
            Log.w(TAG, "Not connected to Peripheral.");
            if (mResltCallback != null) {
                // characteristicUUID is dereferenced in every error report here, so it must not be
                // null.
                mResltCallback.setNotifyValueResult(characteristicUUID.toString(), null, BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_76);
            }
        } else { // Connect to the target Peripheral
            BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
            if (service == null) {
                // The target service can not be found.
                Log.w(TAG, "I can not find the target service.");
                if (mResltCallback != null) {
                    mResltCallback.setNotifyValueResult(characteristicUUID.toString(), null, BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_78);
                }
            } else { // Found
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
                if (characteristic == null) {
                    // I can not find the target characteristic.
                    Log.w(TAG, "I can not find the target characteristic.");
                    if (mResltCallback != null) {
                        mResltCallback.setNotifyValueResult(characteristicUUID.toString(), null, BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_81);
                    }
                } else { // Found
                    // Can notify or indicate be set on this characteristic?
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 ||
                            (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                        // Notify setting.
                        mBluetoothGatt.setCharacteristicNotification(characteristic, notifyValue);

                        // 0x2902 is the standard Client Characteristic Configuration descriptor.
                        // setCharacteristicNotification above only routes incoming values locally;
                        // the peripheral starts sending them only after this descriptor is
                        // written.
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                            // Notification of settings.
                            if (notifyValue) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            } else {
                                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                            }
                        }
                        // This check runs after the notification one. When a characteristic
                        // supports both and notifyValue is true, the indication value is written
                        // last, so indications are what get enabled.
                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                            // indication of the setting.
                            if (notifyValue) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            } else {
                                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                            }
                        }
                        // No callback reports whether this descriptor write completed. The caller
                        // next hears through setNotifyValueResult when a value arrives in
                        // onCharacteristicChanged.
                        mBluetoothGatt.writeDescriptor(descriptor);
                    } else {
                        // This characteristic does not support the Notification.
                        Log.w(TAG, "the target characteristic does not support notify or indicate.");
                        if (mResltCallback != null) {
                            mResltCallback.setNotifyValueResult(characteristicUUID.toString(), null, BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_84);
                        }
                    }
                }
            }
        }
    }

    // Scan callback
    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            // Do processing in each time you have read from the device.
            BluetoothDevice device = result.getDevice();

            String macAddr = device.getAddress();
            // The lookup map is keyed by MAC address, and the first device object seen for an
            // address is the one kept.
            Integer devType = device.getType();

            // Device types 2 (LE) and 3 (dual mode) are kept. Classic-only and unknown-type
            // devices are never added to the list.
            if ((devType == 2) || (devType == 3)) {
                // Skip devices already registered under the same MAC address.
                if (!mLeDeviceList.containsKey(macAddr)) {
                    // Register the newly found device.
                    mLeDeviceList.put(macAddr, device);

                    String msg = "name=" + device.getName() + ", bondStatus=" + device.getBondState() + ", address=" + device.getAddress() + ", type=" + device.getType();
                    Log.d(TAG, msg);
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.w(TAG, "discover failure. errorCode=" + errorCode);
            if (mResltCallback != null) {
                mResltCallback.discoverDeviceResult(null, BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_71);
            }
        }
    };

    // gatt callback.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // STATE_CONNECTED is not reported as success. A 512-byte MTU is requested first, and
            // connectResult succeeds only from onMtuChanged.
            super.onConnectionStateChange(gatt, status, newState);

            // Implementation of processes according to connection status of Peripheral.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Connected.
                if (gatt.requestMtu(512) == false) {
                    // The connect flag is cleared here so that a later disconnect is not reported
                    // a second time as a connect error.
                    m_connecttingState = false;
                    if (mResltCallback != null) {
                        mResltCallback.connectResult(null, BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_99);
                    }
                }
                // The callback is waiting.
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The disconnection, Pairing (writing) Error
                // You can no longer be used will perform the release.
                mBluetoothGatt.close();
                // Clearing the handle makes every later read, write, discover or notify call
                // report ERROR_76. disconnectLeDevice then reports success at once.
                mBluetoothGatt = null;

                // Only one outcome is reported for a drop, checked in this order: a pending write,
                // then a pending connect, then a requested disconnect. A drop during a write is
                // reported as ERROR_15 even if a connect is also flagged. A drop with no flag set,
                // such as one started by the peripheral while idle, reports nothing.
                if (m_writtingState) {
                    // Pairing failure.
                    Log.w(TAG, "Pairing is required (Cancel pairing). [writeValue]");
                    if (mResltCallback != null) {
                        mResltCallback.writeValueResult(BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_15);
                    }
                } else if (m_connecttingState) {
                    // Connection Error.
                    Log.w(TAG, "connectting error=" + status);
                    if (mResltCallback != null) {
                        mResltCallback.connectResult(null, BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_74);
                    }
                } else if (m_disconnectState) {
                    // Successful disconnection.
                    if (mResltCallback != null) {
                        mResltCallback.disconnectResult(BluetoothResultCallback.BLUETOOTH_RESULT_SUCCESS);
                    }
                }
                // All three flags are reset after every disconnect, so the next operation starts
                // with no pending state.
                m_connecttingState = false;
                m_disconnectState = false;
                m_writtingState = false;
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // Completes a connect in progress.
            if (m_connecttingState) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (mResltCallback != null) {
                        mResltCallback.connectResult(gatt.getDevice().getAddress(), BluetoothResultCallback.BLUETOOTH_RESULT_SUCCESS);
                    }
                } else {
                    // error.
                    Log.w(TAG, "onMtuChanged error=" + status);
                    if (mResltCallback != null) {
                        mResltCallback.connectResult(null, BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_99);
                    }
                }
                m_connecttingState = false;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            // Service discovery is acquired UUID of the Service.
            ArrayList<UUID> serviceUUIDList = new ArrayList<>();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // With a filter, only services found are returned, each once. Without one, every
                // service is returned as listed by the stack.
                if (mServiceUUIDList != null) {
                    // Specified UUID
                    for (UUID serviceUUID : mServiceUUIDList) {
                        BluetoothGattService service = gatt.getService(serviceUUID);
                        if (service != null) {
                            UUID uuid = service.getUuid();
                            if (uuid != null) {
                                if (!serviceUUIDList.contains(uuid)) {
                                    serviceUUIDList.add(uuid);
                                }
                            }
                        }
                    }
                } else {
                    // All UUID
                    List<BluetoothGattService> serviceList = gatt.getServices();
                    for (BluetoothGattService service : serviceList) {
                        UUID uuid = service.getUuid();
                        if (uuid != null) {
                            serviceUUIDList.add(uuid);
                        }
                    }
                }
                if (mResltCallback != null) {
                    mResltCallback.discoverServicesResult(serviceUUIDList.toArray(new UUID[0]), BluetoothResultCallback.BLUETOOTH_RESULT_SUCCESS);
                }
            } else {
                // error.
                Log.w(TAG, "onServicesDiscovered received: " + status);
                if (mResltCallback != null) {
                    mResltCallback.discoverServicesResult(null, BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_77);
                }
            }
        }

        // Read callback
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The value is taken from the characteristic when the callback runs, and is null on
            // any failure.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Processing normal.
                byte[] val = characteristic.getValue();
                if (mResltCallback != null) {
                    mResltCallback.readValueResult(val, BluetoothResultCallback.BLUETOOTH_RESULT_SUCCESS);
                }
            } else {
                Log.w(TAG, "onCharacteristicRead received: " + status);
                // BluetoothGatt.GATT_READ_NOT_PERMITTED : (2)Not permitted
                // BluetoothGatt.GATT_WRITE_NOT_PERMITTED : (3)Not permitted
                // BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION : (5)Unauthenticated
                // BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION : (8)Not Authorized
                // BluetoothGatt.GATT_INVALID_OFFSET : (7)Offset is invalid.
                // BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH : (13)Not valid length.
                // BluetoothGatt.GATT_CONNECTION_CONGESTED : (143) Too much Bluetooth Communications.
                // BluetoothGatt.GATT_FAILURE : (0x101) This is internal processing of Android.
                if (status < 40) {
                    // A raw GATT status below 40 is passed on unchanged as the result code.
                    // Library codes start at 40 apart from 0 and 15, so a status of 5 reaches the
                    // caller as 5. A status of 15 reaches the caller as BLUETOOTH_RESULT_ERROR_15.
                    if (mResltCallback != null) {
                        mResltCallback.readValueResult(null, status);
                    }
                } else {
                    // Statuses of 40 and above map to ERROR_15 only for 137. Any other, such as
                    // 143 or 0x101 (257), becomes ERROR_99.
                    if (status == 137) {
                        // Pairing failure
                        if (mResltCallback != null) {
                            mResltCallback.readValueResult(null, BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_15);
                        }
                    } else {
                        // Other error
                        if (mResltCallback != null) {
                            mResltCallback.readValueResult(null, BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_99);
                        }
                    }
                }
            }
        }

        // Write callback
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Clearing the flag before anything else means a disconnect after this write completes
            // is not reported as a pairing failure.
            m_writtingState = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Processing normal.
                if (mResltCallback != null) {
                    mResltCallback.writeValueResult(BluetoothResultCallback.BLUETOOTH_RESULT_SUCCESS);
                }
            } else {
                Log.w(TAG, "onCharacteristicWrite received: " + status);
                // BluetoothGatt.GATT_READ_NOT_PERMITTED : (2)Not permitted
                // BluetoothGatt.GATT_WRITE_NOT_PERMITTED : (3)Not permitted
                // BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION : (5)Unauthenticated
                // BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION : (8)Not Authorized
                // BluetoothGatt.GATT_INVALID_OFFSET : (7)Offset is invalid.
                // BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH : (13)Not valid length.
                // BluetoothGatt.GATT_CONNECTION_CONGESTED : (143) Too much Bluetooth Communications.
                // BluetoothGatt.GATT_FAILURE : (0x101) This is internal processing of Android.
                if (status < 40) {
                    if (mResltCallback != null) {
                        // Same mapping as the read callback, except that status 137 is not singled
                        // out here. Every write status of 40 or above becomes ERROR_99.
                        mResltCallback.writeValueResult(status);
                    }
                } else {
                    // Other error
                    if (mResltCallback != null) {
                        mResltCallback.writeValueResult(BluetoothResultCallback.BLUETOOTH_RESULT_ERROR_99);
                    }
                }
            }
        }

        // Notify callback
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (mResltCallback != null) {
                // The same callback carries setup errors with a null value and incoming
                // notifications with the received bytes. A SUCCESS result here always means a
                // value arrived.
                mResltCallback.setNotifyValueResult(characteristic.getUuid().toString(), characteristic.getValue(), BluetoothResultCallback.BLUETOOTH_RESULT_SUCCESS);
            }
        }
    };
}
