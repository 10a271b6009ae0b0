/*
 * STAND-IN for the USB bus and receipt printers, used by the tests and by `mvn -Pstubs
 * spring-boot:run`; never part of the jar. Not a USB implementation: it serves only what Heliprint
 * calls.
 */
package rs.syvilix.heliprint.stubs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.usb.UsbHub;
import javax.usb.UsbPort;
import javax.usb.UsbServices;
import javax.usb.event.UsbServicesListener;

/**
 * The javax.usb services of the stand-in, named by stubs/resources/javax.usb.properties. Its root
 * hub's devices are the virtual printers listed in the file that the system property
 * heliprint.stub.printers names (stubs/printers.conf by default), read again on every scan, so a
 * printer added to or removed from the file is plugged in or out.
 */
public class VirtualUsbServices implements UsbServices {
	private final RootHub rootHub = new RootHub();

	@Override
	public UsbHub getRootUsbHub() {
		return rootHub;
	}

	@Override public void addUsbServicesListener(UsbServicesListener listener) { throw VirtualDevice.unsupported(); }
	@Override public void removeUsbServicesListener(UsbServicesListener listener) { throw VirtualDevice.unsupported(); }
	@Override public String getApiVersion() { return "1.0.2"; }
	@Override public String getImpVersion() { return "stand-in"; }
	@Override public String getImpDescription() { return "Virtual USB receipt printers"; }

	private static class RootHub extends VirtualDevice implements UsbHub {
		/**
		 * A printer keeps its object, and so its claimed interface, while its line stays the same.
		 */
		private Map<String, VirtualPrinter> printers = new HashMap<>();

		RootHub() {
			super(0, 1);
		}

		@Override
		public synchronized List getAttachedUsbDevices() {
			Map<String, VirtualPrinter> attached = new HashMap<>();
			List<VirtualPrinter> devices = new ArrayList<>();
			try {
				for (String line : Files.readAllLines(Paths.get(System.getProperty("heliprint.stub.printers", "stubs/printers.conf")))) {
					line = line.trim();
					if (line.isEmpty() || line.startsWith("#"))
						continue;
					VirtualPrinter printer = printers.get(line);
					if (printer == null) {
						// vendor product bus address state paper [product string]
						String[] f = line.split("\\s+", 7);
						printer = new VirtualPrinter(Integer.decode(f[0]).shortValue(), Integer.decode(f[1]).shortValue(),
								Integer.parseInt(f[2]), Integer.parseInt(f[3]), f[4], f[5], f.length > 6 ? f[6] : null);
					}
					attached.put(line, printer);
					devices.add(printer);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			printers = attached;
			return devices;
		}

		@Override public boolean isUsbHub() { return true; }
		@Override public boolean isRootUsbHub() { return true; }
		@Override public byte getNumberOfPorts() { throw unsupported(); }
		@Override public List getUsbPorts() { throw unsupported(); }
		@Override public UsbPort getUsbPort(byte number) { throw unsupported(); }
	}
}
