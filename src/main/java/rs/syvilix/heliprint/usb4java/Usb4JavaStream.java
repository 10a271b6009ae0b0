package rs.syvilix.heliprint.usb4java;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbPipe;

import rs.syvilix.heliprint.gui.Window;
import rs.syvilix.heliprint.util.Logger;

/**
 * Output stream to a USB printer. Its own thread finds the device, claims the interface, opens the
 * endpoint's pipe and then sends every written chunk to it until the stream is closed.
 */
public class Usb4JavaStream extends OutputStream {
	/**
	 * An empty chunk marks the end of the stream.
	 */
	private static final byte[] END = new byte[0];

	private final LinkedBlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
	private volatile boolean deviceReady = false;
	private volatile boolean exceptionRaised = false;
	private boolean closed = false;
	private final Thread threadPrint;

	public Usb4JavaStream(short vendorId, short productId, byte interfaceNumber, byte endpointAddress, Integer busNumber, Integer deviceAddress) {
		threadPrint = new Thread(() -> {
			UsbInterface iface = null;
			UsbPipe pipe = null;
			try {
				UsbDevice device = findDevice(UsbHostManager.getUsbServices().getRootUsbHub(), vendorId, productId, busNumber, deviceAddress);
				if (device == null)
					throw new RuntimeException("Štampač nije pronađen");
				iface = device.getActiveUsbConfiguration().getUsbInterface(interfaceNumber);
				iface.claim(usbInterface -> true);
				pipe = iface.getUsbEndpoint(endpointAddress).getUsbPipe();
				pipe.open();
				deviceReady = true;
				for (byte[] chunk = chunks.take(); chunk != END; chunk = chunks.take()) {
					// Whatever else is already waiting goes out in the same transfer.
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					data.write(chunk);
					while (chunks.peek() != null && chunks.peek() != END)
						data.write(chunks.poll());
					pipe.syncSubmit(data.toByteArray());
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.log(e.getMessage());
				exceptionRaised = true;
			} finally {
				try {
					if (pipe != null && pipe.isOpen())
						pipe.close();
					if (iface != null && iface.isClaimed())
						iface.release();
				} catch (Exception e) {
					e.printStackTrace();
					Logger.log(e.getMessage());
				}
			}
		}, "Usb4JavaStream");
		threadPrint.start();
	}

	private static UsbDevice findDevice(UsbHub hub, short vendorId, short productId, Integer busNumber, Integer deviceAddress) {
		for (UsbDevice device : (List<UsbDevice>) hub.getAttachedUsbDevices()) {
			UsbDeviceDescriptor desc = device.getUsbDeviceDescriptor();
			if (desc.idVendor() == vendorId && desc.idProduct() == productId) {
				BusAddressPair busAddressPair = Window.getBusAndAddressNumber(device);
				if (busNumber.equals(busAddressPair.getBusNumber()) && deviceAddress.equals(busAddressPair.getDeviceAddress()))
					return device;
			}
			if (device.isUsbHub()) {
				UsbDevice found = findDevice((UsbHub) device, vendorId, productId, busNumber, deviceAddress);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Override
	public void write(int b) {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) {
		if (!closed && len > 0) {
			byte[] chunk = new byte[len];
			System.arraycopy(b, off, chunk, 0, len);
			chunks.add(chunk);
		}
	}

	/**
	 * Ends the stream; the thread sends what is left, then closes the pipe and releases the
	 * interface. Closing twice is harmless.
	 */
	@Override
	public synchronized void close() {
		if (!closed) {
			closed = true;
			chunks.add(END);
		}
	}

	public boolean getDeviceReady() {
		return deviceReady;
	}

	public boolean getExceptionRaised() {
		return exceptionRaised;
	}

	public Thread getThreadPrint() {
		return threadPrint;
	}
}
