/*
 * Drives the window through its Swing components: finds buttons, labels and the log area by
 * walking the content pane, clicks on the event thread, and checks the printer rows, the red label
 * of the selected printer and the log text. Printers are plugged and unplugged by writing a
 * filtered copy of stubs/printers.conf to a temp directory and naming it in
 * heliprint.stub.printers. The window is one bean of the context, so its selection and log carry
 * over from test to test.
 */
package rs.syvilix.heliprint.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import rs.syvilix.heliprint.print.PrinterConfig;
import rs.syvilix.heliprint.util.DriverInstaller;
import rs.syvilix.heliprint.util.HexAdapter;

/**
 * The window's jobs, on the USB stand-in's printers (stubs/printers.conf).
 */
@SpringBootTest
public class WindowTests {
	public static final String EPSON = "EPSON TM-T20 Receipt";

	@Autowired
	Window window;

	@TempDir
	Path temp;

	/**
	 * Clears the printers file and rescans at once, so the next test starts from the default
	 * printers without waiting for the periodic rescan.
	 */
	@AfterEach
	void restorePrinters() throws Exception {
		System.clearProperty("heliprint.stub.printers");
		click(button("Osveži"));
	}

	/**
	 * Depth-first in component order; a matching container is both added and searched, so get(0)
	 * and get(1) are the first and second row buttons.
	 */
	public static <T extends Component> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component))
				found.add(type.cast(component));
			if (component instanceof Container)
				found.addAll(find((Container) component, type));
		}
		return found;
	}

	/** Reads on the Swing event thread, where the rescans rebuild the rows. */
	static <T> T onEventThread(Callable<T> read) throws Exception {
		// task.get rethrows an exception from read wrapped in ExecutionException.
		FutureTask<T> task = new FutureTask<>(read);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	List<JLabel> labels() throws Exception {
		return onEventThread(() -> find(window.getContentPane(), JLabel.class));
	}

	List<String> names() throws Exception {
		return labels().stream().map(JLabel::getText).collect(Collectors.toList());
	}

	String log() {
		return find(window.getContentPane(), JTextArea.class).get(0).getText();
	}

	AbstractButton button(String text) throws Exception {
		// Fails with NoSuchElementException when no button has exactly this text.
		return onEventThread(() -> find(window.getContentPane(), AbstractButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().get());
	}

	static void click(AbstractButton button) throws Exception {
		// Waits for the click's handlers to finish before the test reads any state.
		SwingUtilities.invokeAndWait(button::doClick);
	}

	/** Lists the stand-in's printers, less those at the given addresses, plus the given lines. */
	void plugPrinters(List<String> unplugged, String... added) throws Exception {
		// Comment lines are kept; in the others the fourth field is compared, so "0x0416 0x5011 3
		// 9 ..." is dropped only when "9" is in unplugged.
		List<String> lines = Files.readAllLines(Paths.get("stubs/printers.conf")).stream()
				.filter(line -> line.startsWith("#") || !unplugged.contains(line.split("\\s+")[3])).collect(Collectors.toList());
		lines.addAll(Arrays.asList(added));
		Path conf = Files.write(temp.resolve("printers.conf"), lines);
		// Takes effect only at a rescan, the periodic one or Osveži, which is why the tests wait
		// or click after this.
		System.setProperty("heliprint.stub.printers", conf.toString());
	}

	void assertSelected(String name) throws Exception {
		List<JLabel> labels = labels();
		assertEquals(name, window.getPrinterConfigList().get(window.getSelectedPrinterID()).getProductString());
		// Exactly the selected label must be red and every other one not; the label's text names
		// the row that fails.
		for (int i = 0; i < labels.size(); i++)
			assertEquals(i == window.getSelectedPrinterID(), labels.get(i).getForeground().equals(Color.RED), labels.get(i).getText());
	}

	@Test
	void scansAndSelectsFirstAccessiblePrinter() throws Exception {
		click(button("Osveži"));
		assertEquals(List.of(EPSON, "POS-80 Printer", "POS-58", "Metapace T-3", "Štampač 4"), names());
		assertTrue(log().contains("Izabran printer " + EPSON + "\n"));
		// The fifth printer is the inaccessible one: gray label, false in the list and the only
		// driver button.
		assertEquals(Color.LIGHT_GRAY, labels().get(4).getForeground());
		assertEquals(List.of(true, true, true, true, false),
				window.getPrinterConfigList().stream().map(PrinterConfig::getDeviceAccessible).collect(Collectors.toList()));
		assertEquals(1, find(window.getContentPane(), AbstractButton.class).stream().filter(b -> b.getText().equals("Instaliraj drajver")).count());
		// logged once, however often it is scanned again
		assertEquals(1, log().split("Štampač broj 4 nema dobar drajver", -1).length - 1);
	}

	@Test
	void choosingAPrinterSelectsIt() throws Exception {
		List<AbstractButton> choose = find(window.getContentPane(), AbstractButton.class);
		// The second row button picks the second printer.
		click(choose.get(1));
		assertSelected("POS-80 Printer");
		assertTrue(log().endsWith("Izabran printer POS-80 Printer\n"));
		click(button("Osveži"));
		assertSelected("POS-80 Printer");
		click(find(window.getContentPane(), AbstractButton.class).get(0));
		assertSelected(EPSON);
	}

	@Test
	void rescansFollowPluggedAndUnpluggedPrinters() throws Exception {
		// POS-80 is selected first to show that the selection follows the printer, not its row,
		// once EPSON's row is gone.
		click(find(window.getContentPane(), AbstractButton.class).get(1));
		plugPrinters(List.of("4"), "0x0416 0x5011 3 9 ok extra.bin Extra POS-58");
		// the periodic rescan, within its 5 seconds
		for (int i = 0; i < 60 && !names().contains("Extra POS-58"); i++)
			Thread.sleep(200);
		// The inaccessible printer is named by its row index, so with one row removed before it,
		// it becomes Štampač 3.
		assertEquals(List.of("POS-80 Printer", "POS-58", "Metapace T-3", "Štampač 3", "Extra POS-58"), names());
		assertSelected("POS-80 Printer");
		plugPrinters(List.of("4", "5"));
		click(button("Osveži"));
		assertEquals(List.of("POS-58", "Metapace T-3", "Štampač 2"), names());
		// With the selected printer gone, the first accessible one is selected instead.
		assertSelected("POS-58");
	}

	@Test
	void failedDriverInstallKeepsRescanning() throws Exception {
		// The field is swapped for an installer that throws and is put back in finally, so later
		// tests get the real one even if the click fails.
		DriverInstaller installer = window.driverInstaller;
		window.driverInstaller = new DriverInstaller() {
			@Override
			public void installDrivers() throws IOException {
				throw new IOException("installer failed");
			}
		};
		try {
			click(button("Instaliraj drajver"));
		} finally {
			window.driverInstaller = installer;
		}
		assertTrue(log().contains("Greska prilikom instalacije drajvera\n"));
		// After the failed install the periodic rescan must still pick up a new printer.
		plugPrinters(List.of(), "0x0416 0x5011 3 9 ok extra.bin Extra POS-58");
		for (int i = 0; i < 60 && !names().contains("Extra POS-58"); i++)
			Thread.sleep(200);
		assertTrue(names().contains("Extra POS-58"));
	}

	@Test
	void aboutOpensOneDialogAtATime() throws Exception {
		AbstractButton about = window.getJMenuBar().getMenu(0).getItem(0);
		// Two clicks must leave only one visible dialog.
		click(about);
		click(about);
		List<JDialog> dialogs = Arrays.stream(window.getOwnedWindows())
				.filter(w -> w instanceof JDialog && w.isVisible()).map(JDialog.class::cast).collect(Collectors.toList());
		assertEquals(1, dialogs.size());
		// Closing runs on the event thread, and the dialog is disposed so it no longer counts as
		// open; the next click must open it again.
		SwingUtilities.invokeAndWait(() -> dialogs.get(0).dispatchEvent(new WindowEvent(dialogs.get(0), WindowEvent.WINDOW_CLOSING)));
		dialogs.get(0).dispose();
		click(about);
		assertTrue(Arrays.stream(window.getOwnedWindows()).anyMatch(w -> w instanceof JDialog && w.isVisible()));
	}

	@Test
	void minimizingHidesToTrayAndOtvoriRestores() throws Exception {
		// Skips rather than fails where there is no tray.
		assumeTrue(SystemTray.isSupported(), "the desktop has no system tray");
		SystemTray tray = SystemTray.getSystemTray();
		SwingUtilities.invokeAndWait(() -> window.setExtendedState(Frame.ICONIFIED));
		for (int i = 0; i < 25 && window.isVisible(); i++)
			Thread.sleep(200);
		assertFalse(window.isVisible());
		// The window polls up to 25 times 200 ms to hide, then the tray must hold its icon.
		TrayIcon icon = tray.getTrayIcons()[0];
		MenuItem otvori = icon.getPopupMenu().getItem(1);
		assertEquals("Otvori", otvori.getLabel());
		// Tray menu items cannot be clicked from code, so Otvori's first listener is called
		// directly; the icon must then leave the tray.
		SwingUtilities.invokeAndWait(() -> otvori.getActionListeners()[0]
				.actionPerformed(new ActionEvent(otvori, ActionEvent.ACTION_PERFORMED, otvori.getActionCommand())));
		for (int i = 0; i < 25 && tray.getTrayIcons().length > 0; i++)
			Thread.sleep(200);
		assertTrue(window.isVisible());
		assertEquals(0, tray.getTrayIcons().length);
	}

	@Test
	void driverInstallWithoutBundledInstallerDoesNothing() throws Exception {
		new DriverInstaller().installDrivers();
		assertFalse(new File("HeliprintDriverInstaller.exe").exists());
	}

	@Test
	void rulesPrintersRestOn() throws Exception {
		// Accepts a lowercase 0x prefix for hex or plain decimal, rejects an uppercase 0X, and
		// marshal and unmarshal round-trip.
		HexAdapter hex = new HexAdapter();
		assertEquals(0x04b8, hex.unmarshal("0x04b8"));
		assertEquals(1208, hex.unmarshal("1208"));
		assertThrows(NumberFormatException.class, () -> hex.unmarshal("0X04B8"));
		assertEquals(31, hex.unmarshal(hex.marshal(31)));

		// Two configs match only when bus, address, product and vendor are all equal; changing any
		// one breaks the match.
		PrinterConfig printer = printer(1, 4, 0x0e15, 0x04b8);
		assertTrue(printer.samePrinterConfig(printer(1, 4, 0x0e15, 0x04b8)));
		assertFalse(printer.samePrinterConfig(printer(2, 4, 0x0e15, 0x04b8)));
		assertFalse(printer.samePrinterConfig(printer(1, 5, 0x0e15, 0x04b8)));
		assertFalse(printer.samePrinterConfig(printer(1, 4, 0x0e16, 0x04b8)));
		assertFalse(printer.samePrinterConfig(printer(1, 4, 0x0e15, 0x04b9)));
	}

	static PrinterConfig printer(int bus, int address, int product, int vendor) {
		// The helper takes bus, address, product and vendor, but the constructor takes vendor and
		// product first.
		PrinterConfig printer = new PrinterConfig(vendor, product, (byte) 1);
		printer.setBusNumber(bus);
		printer.setDeviceAddress(address);
		return printer;
	}
}
