/*
 * STAND-IN for the USB bus and receipt printers, used by the tests and by `mvn -Pstubs
 * spring-boot:run`; never part of the jar. Not a USB implementation: it serves only what Heliprint
 * calls.
 */
package rs.syvilix.heliprint.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;

import javax.usb.UsbClaimException;
import javax.usb.UsbConfiguration;
import javax.usb.UsbConst;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbEndpoint;
import javax.usb.UsbInterface;
import javax.usb.UsbNotClaimedException;
import javax.usb.UsbPipe;
import javax.usb.UsbPlatformException;

import org.usb4java.LibUsb;
import org.usb4java.javax.descriptors.SimpleUsbDeviceDescriptor;

/**
 * A virtual receipt printer: its paper is a file, to which every transfer on its pipe is appended.
 * In the state "nodriver" its product string and its interface fail with libusb's
 * ERROR_NOT_SUPPORTED, in "noaccess" with ERROR_NO_DEVICE.
 */
public class VirtualPrinter extends VirtualDevice {
	private interface Answer {
		Object answer(String method, Object[] args) throws Exception;
	}

	private final UsbDeviceDescriptor descriptor;
	private final String state;
	private final String product;
	private final String paper;
	private boolean claimed;
	private boolean open;

	private final UsbPipe pipe = usb(UsbPipe.class, (method, args) -> {
		switch (method) {
		case "open":
			if (!claimed)
				throw new UsbNotClaimedException();
			open = true;
			return null;
		case "isOpen":
			return open;
		case "close":
			open = false;
			return null;
		case "syncSubmit":
			if (args[0] instanceof byte[])
				return print((byte[]) args[0]);
		default:
			throw unsupported();
		}
	});
	private final UsbEndpoint endpoint = usb(UsbEndpoint.class, (method, args) -> {
		if (method.equals("getUsbPipe"))
			return pipe;
		throw unsupported();
	});
	private final UsbInterface usbInterface = usb(UsbInterface.class, (method, args) -> {
		switch (method) {
		case "claim":
			checkState();
			if (claimed)
				throw new UsbClaimException("The interface is already claimed");
			claimed = true;
			return null;
		case "release":
			claimed = false;
			return null;
		case "isClaimed":
			return claimed;
		case "getUsbEndpoint":
			return endpoint;
		default:
			throw unsupported();
		}
	});
	private final UsbConfiguration configuration = usb(UsbConfiguration.class, (method, args) -> {
		if (method.equals("getUsbInterface"))
			return (Byte) args[0] == 0 ? usbInterface : null;
		throw unsupported();
	});

	public VirtualPrinter(short vendorId, short productId, int busNumber, int deviceAddress, String state, String paper, String product) {
		super(busNumber, deviceAddress);
		descriptor = new SimpleUsbDeviceDescriptor((byte) 18, UsbConst.DESCRIPTOR_TYPE_DEVICE, (short) 0x0200, (byte) 0,
				(byte) 0, (byte) 0, (byte) 64, vendorId, productId, (short) 0x0100, (byte) 1, (byte) 2, (byte) 3, (byte) 1);
		this.state = state;
		this.paper = paper;
		this.product = product;
	}

	/**
	 * A javax.usb object of the given type whose calls all go to the answer, one at a time per
	 * printer.
	 */
	private <T> T usb(Class<T> type, Answer answer) {
		return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			synchronized (this) {
				return answer.answer(method.getName(), args);
			}
		}));
	}

	private void checkState() throws UsbPlatformException {
		if (state.equals("nodriver"))
			throw new UsbPlatformException("No driver for the printer", LibUsb.ERROR_NOT_SUPPORTED);
		if (state.equals("noaccess"))
			throw new UsbPlatformException("The printer can't be reached", LibUsb.ERROR_NO_DEVICE);
	}

	private int print(byte[] data) throws IOException {
		if (!open)
			throw new IOException("The pipe is not open");
		File file = new File(System.getProperty("heliprint.stub.out", "target/stub-printers"), paper);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file, true)) {
			out.write(data);
		}
		return data.length;
	}

	@Override
	public synchronized String getProductString() throws UsbPlatformException {
		checkState();
		return product;
	}

	@Override
	public UsbDeviceDescriptor getUsbDeviceDescriptor() {
		return descriptor;
	}

	@Override
	public UsbConfiguration getActiveUsbConfiguration() {
		return configuration;
	}
}
