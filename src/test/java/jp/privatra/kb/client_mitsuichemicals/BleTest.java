/*
 * Exercises the page's _kaisaku_ble bridge against a peripheral built from Robolectric's Bluetooth
 * shadows. openPage declares Bluetooth LE, enables the adapter and grants scan and connect
 * permission. The first test walks the order the bridge needs: discover, connect, discover
 * services, discover characteristics, read, write and enable notifications, checking each callback
 * URL. The second test checks the error codes for a refusal, a short service id, a bad value list
 * and a switched-off adapter. Every call runs on the bridge thread, and its answer arrives as a
 * javascript: URL on the page.
 */
package jp.privatra.kb.client_mitsuichemicals;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.UUID;

import jp.privatra.kb.client_mitsuichemicals.addon.device.KaisakuBluetooth;

/** _kaisaku_ble talks to a BLE peripheral played by Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {

	/**
	 * Address of the simulated peripheral; the same string comes back as the id in the discover
	 * and connect callbacks.
	 */
	private static final String MAC = "00:11:22:33:44:55";
	/**
	 * The 16-bit ids aa00 and aa01 are placed in the Bluetooth base UUID; 2902 is the standard
	 * Client Characteristic Configuration descriptor, which enabling notifications writes to.
	 */
	private static final UUID SERVICE = UUID.fromString("0000aa00-0000-1000-8000-00805f9b34fb");
	private static final UUID VALUE = UUID.fromString("0000aa01-0000-1000-8000-00805f9b34fb");
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final Application app = RuntimeEnvironment.getApplication();
	private WebView page;
	private KaisakuBluetooth ble;
	private BluetoothAdapter adapter;

	@Before
	public void openPage() {
		// a device with Bluetooth LE, switched on
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		page = WebSqlTest.page();
		ble = (KaisakuBluetooth) StandInApp.js(page, "_kaisaku_ble");
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
	}

	/** Calls the bridge as the page does and returns what the page is then called with. */
	private String page(Runnable call) throws Exception {
		// The URL from before the call is kept so the wait ends only once a new callback has
		// arrived; a call whose answer equals the previous URL would wait the full 10000 ms.
		String before = StandInApp.lastUrl(page);
		WebSqlTest.bridge(() -> { call.run(); return null; });
		// String.valueOf turns a page that has not been called yet into "null", so the comparison
		// never meets a null.
		StandInApp.waitUntil(() -> !String.valueOf(StandInApp.lastUrl(page)).equals(before), 10000);
		return StandInApp.lastUrl(page);
	}

	@Test
	public void discoverConnectReadWriteNotify() throws Exception {
		// the peripheral: advertises its service, which has one readable, writable, notifying value
		BluetoothDevice device = adapter.getRemoteDevice(MAC);
		shadowOf(device).setName("Thermo 'A'");
		shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
		// Advertising data is one AD structure of length 17 (the type byte plus 16 bytes) with
		// type 7, the complete list of 128-bit service UUIDs. The UUID is little-endian, least
		// significant half first, for 1 + 17 = 18 bytes in all.
		byte[] advert = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
				.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits()).array();
		// RSSI -50 and timestamp 0; the shadow scanner reports this result once a scan runs.
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advert), -50, 0));
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic value = new BluetoothGattCharacteristic(VALUE, BluetoothGattCharacteristic.PROPERTY_READ
				| BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		value.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(value);

		// Discovery is filtered on the service and lasts 500 ms; the looper is advanced 600 ms so
		// the scan's end passes and the list is reported.
		WebSqlTest.bridge(() -> { ble.discover(SERVICE.toString(), 500); return null; });
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// The quotes in Thermo 'A' come back escaped as \' because the JSON list sits inside a
		// single-quoted JavaScript string.
		assertEquals("javascript:HBS.BLE.discoverCallback('[{\"name\":\"Thermo \\'A\\'\",\"id\":\"" + MAC + "\"}]',0);", StandInApp.lastUrl(page));

		WebSqlTest.bridge(() -> { ble.connect(MAC); return null; });
		// connect creates the GATT. Its service is added before the connection change so that
		// discoverServices later finds it.
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		StandInApp.idle();
		assertEquals("javascript:HBS.BLE.connectCallback('" + MAC + "',0);", StandInApp.lastUrl(page));

		String list = "'[\"" + SERVICE + "\"]'";
		assertEquals("javascript:HBS.BLE.discoverServicesCallback(" + list + ",0);", page(() -> ble.discoverServices(null)));
		list = "'[\"" + VALUE + "\"]'";
		assertEquals("javascript:HBS.BLE.discoverCharacteristicsCallback(" + list + ",0);",
				page(() -> ble.discoverCharacteristics(null, SERVICE.toString())));
		value.setValue(new byte[] { 21, (byte) 200 });
		// The byte 200 comes back as -56, its signed Java value (200 - 256), in the Uint8Array
		// text.
		assertEquals("javascript:HBS.BLE.readValueCallback(new Uint8Array([21,-56]),0);", page(() -> ble.readValue(VALUE.toString(), SERVICE.toString())));
		// The value is a comma-separated list of byte numbers; 255 is written as the signed byte
		// -1.
		assertEquals("javascript:HBS.BLE.writeValueCallback(0);", page(() -> ble.writeValue(SERVICE.toString(), VALUE.toString(), "1,255")));
		assertArrayEquals(new byte[] { 1, -1 }, shadowOf(gatt).getLatestWrittenBytes());

		shadowOf(gatt).allowCharacteristicNotification(value);
		WebSqlTest.bridge(() -> { ble.setNotifyValue(SERVICE.toString(), VALUE.toString(), true); return null; });
		// Enabling notifications writes ENABLE_NOTIFICATION_VALUE into the CCCD descriptor.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, value.getDescriptor(CCCD).getValue());
		// the peripheral sends a new value
		value.setValue(new byte[] { 7 });
		// The GATT callback is called by hand to play a notification; the page gets the
		// characteristic id and the new bytes.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, value);
		StandInApp.idle();
		assertEquals("javascript:HBS.BLE.setNotifyValueCallback('" + VALUE + "', new Uint8Array([7]),0);", StandInApp.lastUrl(page));
	}

	@Test
	public void refusedOffAndBadArguments() throws Exception {
		shadowOf(app).denyPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
		WebSqlTest.bridge(() -> { ble.discover(null, 100); return null; });
		// Request code 4 answers the scan-and-connect request; the double denial comes back as 53.
		WebViewActivity.activity.onRequestPermissionsResult(4, new String[] { BLUETOOTH_SCAN, BLUETOOTH_CONNECT },
				new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		StandInApp.idle();
		assertEquals("javascript:HBS.BLE.discoverCallback(null,53);", StandInApp.lastUrl(page));
		shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
		// A service given as "aa00" rather than a full UUID is answered with 70.
		assertEquals("javascript:HBS.BLE.discoverCallback(null,70);", page(() -> ble.discover("aa00", 100)));
		// An empty item in the value list, "1,,2", gives 43.
		assertEquals("javascript:HBS.BLE.writeValueCallback(43);", page(() -> ble.writeValue(SERVICE.toString(), VALUE.toString(), "1,,2")));
		shadowOf(adapter).setEnabled(false);
		// With the adapter off, discovery answers 54.
		assertEquals("javascript:HBS.BLE.discoverCallback(null,54);", page(() -> ble.discover(null, 100)));
	}
}
