/*
 * STAND-IN for the USB bus and receipt printers, used by the tests and by `mvn -Pstubs
 * spring-boot:run`; never part of the jar. Not a USB implementation: it serves only what Heliprint
 * calls.
 */
package rs.syvilix.heliprint.stubs;

import java.util.List;

import javax.usb.UsbConfiguration;
import javax.usb.UsbControlIrp;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbPort;
import javax.usb.UsbStringDescriptor;
import javax.usb.event.UsbDeviceListener;

/**
 * A device on the virtual bus. Like usb4java's own devices, its bus number and address sit in a
 * field "id" declared by the superclass of the concrete device class, which is where
 * Window.getBusAndAddressNumber reads them. Every method a subclass does not serve throws
 * UnsupportedOperationException.
 */
public abstract class VirtualDevice implements UsbDevice {
	static final class DeviceId {
		private final int busNumber;
		private final int deviceAddress;

		DeviceId(int busNumber, int deviceAddress) {
			this.busNumber = busNumber;
			this.deviceAddress = deviceAddress;
		}
	}

	private final DeviceId id;

	protected VirtualDevice(int busNumber, int deviceAddress) {
		id = new DeviceId(busNumber, deviceAddress);
	}

	static UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException("not served by the USB stand-in");
	}

	@Override public boolean isUsbHub() { return false; }
	@Override public UsbPort getParentUsbPort() { throw unsupported(); }
	@Override public String getManufacturerString() { throw unsupported(); }
	@Override public String getSerialNumberString() { throw unsupported(); }
	@Override public String getProductString() throws javax.usb.UsbException { throw unsupported(); }
	@Override public Object getSpeed() { throw unsupported(); }
	@Override public List getUsbConfigurations() { throw unsupported(); }
	@Override public UsbConfiguration getUsbConfiguration(byte number) { throw unsupported(); }
	@Override public boolean containsUsbConfiguration(byte number) { throw unsupported(); }
	@Override public byte getActiveUsbConfigurationNumber() { throw unsupported(); }
	@Override public UsbConfiguration getActiveUsbConfiguration() { throw unsupported(); }
	@Override public boolean isConfigured() { throw unsupported(); }
	@Override public UsbDeviceDescriptor getUsbDeviceDescriptor() { throw unsupported(); }
	@Override public UsbStringDescriptor getUsbStringDescriptor(byte index) { throw unsupported(); }
	@Override public String getString(byte index) { throw unsupported(); }
	@Override public void syncSubmit(UsbControlIrp irp) { throw unsupported(); }
	@Override public void asyncSubmit(UsbControlIrp irp) { throw unsupported(); }
	@Override public void syncSubmit(List list) { throw unsupported(); }
	@Override public void asyncSubmit(List list) { throw unsupported(); }
	@Override public UsbControlIrp createUsbControlIrp(byte type, byte request, short value, short index) { throw unsupported(); }
	@Override public void addUsbDeviceListener(UsbDeviceListener listener) { throw unsupported(); }
	@Override public void removeUsbDeviceListener(UsbDeviceListener listener) { throw unsupported(); }
}
