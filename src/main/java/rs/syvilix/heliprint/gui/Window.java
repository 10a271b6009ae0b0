/*
 * Shows a Swing window that lists the USB printers matching the configurations loaded from
 * printerConfigs.xml, lets the user pick one, and offers driver installation for printers that
 * cannot be read. Each scan walks the USB tree from the root hub through findPrinters and
 * findDevices into printerConfigList. selectFirstAvailablePrinter then chooses the selection, and
 * refreshPrinterLayout rebuilds one row per entry. The same sequence runs at startup, from the
 * refresh button and every five seconds from a single-thread scheduler, while printerStateMap
 * persists across scans so a repeated failure is logged once per change of state. Minimising hides
 * the frame behind a tray icon where the platform supports one, and closing it ends the process.
 */
package rs.syvilix.heliprint.gui;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.usb.UsbConfiguration;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbDisconnectedException;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfacePolicy;
import javax.usb.UsbPlatformException;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.usb4java.LibUsb;

import rs.syvilix.heliprint.print.PrinterConfig;
import rs.syvilix.heliprint.print.PrinterConfigArray;
import rs.syvilix.heliprint.print.PrinterConfigKey;
import rs.syvilix.heliprint.print.PrinterStateEnum;
import rs.syvilix.heliprint.usb4java.BusAddressPair;
import rs.syvilix.heliprint.util.DriverInstaller;
import rs.syvilix.heliprint.util.Logger;

@Component
public class Window extends JFrame implements ActionListener,
		WindowListener, WindowStateListener {

	private static final long serialVersionUID = 1L;

	private TrayIcon trayIcon;
	private SystemTray tray;

	/**
	 * Lets the anonymous listeners inside init pass the outer frame to dialogs, since this inside
	 * them refers to the listener.
	 */
	private final JFrame jFrame = this;

	/**
	 * Starts empty and is replaced in init by the list parsed from XML; if parsing fails the empty
	 * array stays, so no device ever matches.
	 */
	private PrinterConfigArray printerConfigArray = new PrinterConfigArray();
	private JTextArea textArea = null;
	private JButton connectButton = null;
	/**
	 * Rebuilt on every scan; the row indices in the layout and selectedPrinterID are positions in
	 * this list.
	 */
	private List<PrinterConfig> printerConfigList = new ArrayList<>();
	/**
	 * Index into printerConfigList, or null when no accessible entry was chosen.
	 */
	private Integer selectedPrinterID = null;
	/**
	 * Kept across rescans so the same printer can stay selected even when its index in the rebuilt
	 * list changes.
	 */
	private PrinterConfig selectedPrinterConfig = null;
	private JPanel printerPanels;
	/**
	 * Label of the highlighted row, recoloured black when another row is chosen.
	 */
	private JLabel currentPrinterLabel;
	private ScheduledExecutorService periodicCheckPrintersExecutor;
	/**
	 * Prevents a second about dialog from opening; cleared when that dialog is closed.
	 */
	private Boolean dialogOpen = false;
	/**
	 * Keyed by vendor, product, bus and address and never cleared, so it holds each device's last
	 * outcome across scans.
	 */
	private HashMap<PrinterConfigKey, PrinterStateEnum> printerStateMap = new HashMap<PrinterConfigKey, PrinterStateEnum>();

	/**
	 * Hands the rescan to the Swing event thread, where the "Osveži" refresh also runs, so that
	 * rebuilding the rows never waits for the AWT tree lock while holding the window's monitor.
	 * Only posting, this task never throws, so the executor keeps running it.
	 */
	private Runnable updatePrintersRunnable = new Runnable() {
		@Override
		public void run() {
			SwingUtilities.invokeLater(() -> updatePrinterList());
		}
	};

	@Autowired
	DriverInstaller driverInstaller;

	/**
	 * Builds the contents and starts the periodic scan before showing the frame; Spring injects
	 * driverInstaller only after this constructor returns, so init never uses it and only a button
	 * listener does.
	 */
	public Window() {
		super("Heliprint");
		init();
		this.setVisible(true);
	}


	// Reads bus number and device address from the internal device id via reflection
	public static BusAddressPair getBusAndAddressNumber(UsbDevice device) {
		// The id field is read from the device class's direct superclass; if any reflective step
		// fails, the error is logged and the pair is returned as constructed.
		BusAddressPair busAdressPair = new BusAddressPair();
		Object id;
		try {
			Field idField = device.getClass().getSuperclass()
					.getDeclaredField("id");
			idField.setAccessible(true);
			id = idField.get(device);
			Field idFieldBusNumber = id.getClass()
					.getDeclaredField("busNumber");
			idFieldBusNumber.setAccessible(true);
			Field idFieldDeviceAddress = id.getClass()
					.getDeclaredField("deviceAddress");
			idFieldDeviceAddress.setAccessible(true);
			busAdressPair.setDeviceAddress(idFieldDeviceAddress.getInt(id));
			busAdressPair.setBusNumber(idFieldBusNumber.getInt(id));
		} catch (NoSuchFieldException | SecurityException e) {
			e.printStackTrace();
			Logger.log(e.getMessage());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Logger.log(e.getMessage());
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			Logger.log(e.getMessage());
		}
		return busAdressPair;
	}

	// Vraca indeks stampaca ukoliko je vec konektovan, -1 ukoliko nije
	private Integer printerConnected(PrinterConfig printerConfig) {
		// An empty list or a null config gives -1 without searching.
		if (printerConfigList.size() > 0) {
			if (printerConfig != null) {
				for (int i = 0; i < printerConfigList.size(); i++) {
					// Only accessible entries count, so an inaccessible entry for the same printer
					// still yields -1.
					if (printerConfigList.get(i).getDeviceAccessible()) {
						if (printerConfigList.get(i).samePrinterConfig(
								printerConfig)) {
							return i;
						}
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Keeps the previous selection if that printer is still accessible, otherwise picks the first
	 * accessible entry. Example: with list [inaccessible A, accessible B] and nothing selected,
	 * printerConnected(null) gives -1, so the loop skips index 0 and selects index 1, logging B's
	 * product string. If no entry is accessible, the ID stays null while selectedPrinterConfig
	 * keeps its previous value.
	 */
	private void selectFirstAvailablePrinter() {
		// Reset first so that every path that selects nothing leaves null rather than an index
		// from the previous list.
		selectedPrinterID = null;
		Integer selectedPrinterIDTemp = printerConnected(selectedPrinterConfig);
		if (!selectedPrinterIDTemp.equals(-1)) {
			selectedPrinterID = selectedPrinterIDTemp;
			return;
		} else {
			if (printerConfigList.size() > 0) {
				for (int i = 0; i < printerConfigList.size(); i++) {
					if (printerConfigList.get(i).getDeviceAccessible()) {
						selectedPrinterID = i;
						selectedPrinterConfig = printerConfigList.get(i);
						logAction("Izabran printer "
								+ printerConfigList.get(selectedPrinterID)
										.getProductString());
						return;
					}
				}
			} else {
				selectedPrinterConfig = null;
			}
		}

	}

	/**
	 * Clears the list first because findDevices only appends. It shares this object's monitor with
	 * refreshPrinterLayout and actionPerformed, so a scan and a rebuild never interleave.
	 */
	public synchronized void findPrinters(UsbHub hub) {
		printerConfigList.clear();
		findDevices(hub);
	}

	/**
	 * Depth-first over the hub's devices: each device is compared with every configuration, and
	 * each match appends one entry, so a device matching two configurations gives two rows; hubs
	 * are then descended into recursively.
	 */
	public synchronized void findDevices(UsbHub hub) {
		List<PrinterConfig> printerConfigs = printerConfigArray
				.getPrinterConfigList();
		// Local to this call, so the numbers in fallback names and log messages restart from 0
		// inside each nested hub.
		int foundPrinters = 0;

		for (UsbDevice device : (List<UsbDevice>) hub.getAttachedUsbDevices()) {
			UsbDeviceDescriptor desc = device.getUsbDeviceDescriptor();
			for (int i = 0; i < printerConfigs.size(); i++) {
				// Descriptor ids are Java shorts, so the configured values are narrowed to 16 bits
				// before comparing; a configured vendor id of 0x8086 (32902) becomes -32634, the
				// same value the descriptor returns.
				if ((desc.idVendor() == printerConfigs.get(i).getVendorId()
						.shortValue())
						&& (desc.idProduct() == printerConfigs.get(i)
								.getProductId().shortValue())) {

					BusAddressPair busAdressPair = getBusAndAddressNumber(device);
					String productString = "Štampač " + foundPrinters;
					PrinterConfig printerConfig = new PrinterConfig(
							printerConfigs.get(i));

					System.out.println("Testing printer driver/connectivity");

					PrinterConfigKey printerConfigKey = new PrinterConfigKey(
							printerConfigs.get(i).getVendorId(),
							printerConfigs.get(i).getProductId(),
							busAdressPair.getBusNumber(),
							busAdressPair.getDeviceAddress());

					// Reading the product string is the accessibility probe; success records
					// CONNECTED and leaves the accessible flag untouched.
					try {
						productString = device.getProductString();
						printerStateMap.put(printerConfigKey,
								PrinterStateEnum.CONNECTED);
					} catch (UsbPlatformException e) {
						printerConfig.setDeviceAccessible(false);
						// A message is printed only on a change of recorded state:
						// ERROR_NOT_SUPPORTED is stored as NO_DRIVER and ERROR_NO_DEVICE as
						// NO_CONNECTION.
						if (e.getErrorCode() == LibUsb.ERROR_NOT_SUPPORTED) {
							// A message is logged only when the printer's recorded state changes,
							// so repeated rescans of the same faulty printer do not flood the log.
							// ERROR_NOT_SUPPORTED is recorded as NO_DRIVER and ERROR_NO_DEVICE as
							// NO_CONNECTION.
							if (!printerStateMap.containsKey(printerConfigKey)
									|| printerStateMap.get(printerConfigKey) != PrinterStateEnum.NO_DRIVER) {
								logAction("Štampač broj " + foundPrinters
										+ " nema dobar drajver");
								e.printStackTrace();
							}
							printerStateMap
									.put(printerConfigKey,
											PrinterStateEnum.NO_DRIVER);
						} else if (e.getErrorCode() == LibUsb.ERROR_NO_DEVICE) {
							if (!printerStateMap.containsKey(printerConfigKey)
									|| printerStateMap.get(printerConfigKey) != PrinterStateEnum.NO_CONNECTION) {
								logAction("Štampač broj " + foundPrinters
										+ " ne može da mu se pristupi");
								e.printStackTrace();
							}
							printerStateMap.put(printerConfigKey,
									PrinterStateEnum.NO_CONNECTION);
						} else {
							e.printStackTrace();
						}
						printerConfig.setDeviceAccessible(false);
					} catch (UnsupportedEncodingException
							| UsbDisconnectedException | UsbException e) {
						// These failures do not consult printerStateMap, so they are logged again
						// on every scan.
						printerConfig.setDeviceAccessible(false);
						logAction("Štampač broj " + foundPrinters
								+ " nema dobar drajver/ne može da mu se pristupi");
						e.printStackTrace();
					}

					if (printerConfig.getDeviceAccessible()) {
						System.out.println("Printer tested succesfully, printer name is "+productString);
					}

					// For this printer name, a forced claim of interface 0 followed by a release
					// checks that the interface can actually be taken; any exception, including
					// the missing-interface one thrown below, marks the entry inaccessible.
					if (printerConfig.getPrinterName().equals("Metapace")) {
						try {
							UsbConfiguration configuration = device
									.getActiveUsbConfiguration();
							UsbInterface iface = configuration
									.getUsbInterface((byte) 0);

							if (iface == null)
								throw new RuntimeException(
										"Nije uspešno podešavanje USB uređaja");

							iface.claim(new UsbInterfacePolicy() {
								@Override
								public boolean forceClaim(
										UsbInterface usbInterface) {
									return true;
								}
							});
							iface.release();
						} catch (Exception e) {
							printerConfig.setDeviceAccessible(false);
						}
					}

					printerConfig.setProductString(productString);

					// Covers a successful read that returned null by falling back to the
					// configured printer name; after a failed read the numbered default name set
					// above remains.
					if (productString == null) {
						printerConfig.setProductString(printerConfig
								.getPrinterName());
					}

					printerConfig
							.setBusNumber(busAdressPair.getBusNumber());
					printerConfig.setDeviceAddress(busAdressPair
							.getDeviceAddress());
					System.out.println("Printer added to list");
					// Inaccessible matches are still added so that their row can offer driver
					// installation.
					printerConfigList.add(printerConfig);
					foundPrinters++;
				}
			}

			if (device.isUsbHub()) {
				findDevices((UsbHub) device);
			}
		}
	}

	/**
	 * Runs on the event thread through updatePrintersRunnable; exceptions are only logged, so the
	 * next tick simply tries again.
	 */
	private void updatePrinterList() {
		try {
			findPrinters(UsbHostManager.getUsbServices().getRootUsbHub());
			selectFirstAvailablePrinter();
			refreshPrinterLayout();
			revalidate();
			repaint();
		} catch (SecurityException e) {
			e.printStackTrace();
			Logger.log(e.getMessage());
		} catch (UsbException e) {
			e.printStackTrace();
			Logger.log(e.getMessage());
		}
	}

	private void init() {

		// Open XML file and parse printer configuration
		try {
			// Loaded from the classpath, so the configuration file is bundled with the
			// application.
			InputStream fileInputStream = getClass().getClassLoader()
					.getResourceAsStream("printerConfigs.xml");
			JAXBContext jaxbContext = JAXBContext
					.newInstance(PrinterConfigArray.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			PrinterConfigArray printerConfigArray = (PrinterConfigArray) jaxbUnmarshaller
					.unmarshal(fileInputStream);
			setPrinterConfigArray(printerConfigArray);
		} catch (JAXBException e) {
			e.printStackTrace();
		}

		// Menu
		JMenuBar menuBar = new JMenuBar();
		JMenu menu = new JMenu("Pomoć");
		JMenuItem menuItem = new JMenuItem("O programu");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Both the check and the set run on the event thread, so two quick clicks cannot
				// open two dialogs.
				if (dialogOpen)
					return;

				dialogOpen = true;

				JDialog dialog = new JDialog(jFrame);
				
				int width = 500;
				int height = 300;

				// The dialog has no size yet, so this puts its corner at the frame's centre;
				// setBounds below shifts it back by half its size.
				dialog.setLocationRelativeTo(jFrame);
				dialog.setTitle("O programu");

				JPanel mainPanel = new JPanel(new GridLayout(0, 2));

				JLabel versionLabel = new JLabel("Verzija: ");
				JLabel version = new JLabel("1.2");
				
				JLabel copyrightUsb4JavaLabel = new JLabel("Usb4Java kopirajt : ");
				JTextPane copyrightUsb4Java  = new JTextPane();
				copyrightUsb4Java.setText("Copyright © 2011 Autor Jedan, autor1@mail.example\r\n" + 
						"Copyright © 2013 Autor Dva, autor2@mail.example\r\n" + 
						"\r\n" + 
						"Permission is hereby granted, free of charge, to any person obtaining a copy of this software and associated documentation files (the \"Software\"), to deal in the Software without restriction, including without limitation the rights to use, copy, modify, merge, publish, distribute, sublicense, and/or sell copies of the Software, and to permit persons to whom the Software is furnished to do so, subject to the following conditions:\r\n" + 
						"\r\n" + 
						"The above copyright notice and this permission notice shall be included in all copies or substantial portions of the Software.\r\n" + 
						"\r\n" + 
						"THE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND, EXPRESS OR IMPLIED,\r\n" + 
						" INCLUDING BUT NOT LIMITED TO THE WARRANTIES OF MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE AND NONINFRINGEMENT. \r\n" + 
						"IN NO EVENT SHALL THE AUTHORS OR COPYRIGHT HOLDERS BE LIABLE FOR ANY CLAIM, DAMAGES OR OTHER LIABILITY, WHETHER IN AN ACTION OF CONTRACT, TORT OR OTHERWISE,\r\n" + 
						" ARISING FROM, OUT OF OR IN CONNECTION WITH THE SOFTWARE OR THE USE OR OTHER DEALINGS IN THE SOFTWARE.");
				
				JScrollPane usb4JavaScroll = new JScrollPane(copyrightUsb4Java);
				copyrightUsb4Java.setCaretPosition(0);

				JLabel copyrightLabel = new JLabel("Kopirajt: ");
				JLabel copyright = new JLabel("2022 © Primer Firma");

				mainPanel.add(versionLabel);
				mainPanel.add(version);
				mainPanel.add(copyrightUsb4JavaLabel);
				mainPanel.add(usb4JavaScroll);
				mainPanel.add(copyrightLabel);
				mainPanel.add(copyright);

				dialog.add(mainPanel);

				dialog.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						dialogOpen = false;
						super.windowClosing(e);
					}
				});
				
				// Example: a frame centred at (700, 400) puts the corner there, and the bounds
				// become (450, 250, 500, 300), centring the 500x300 dialog on the frame.
				dialog.setBounds(dialog.getX() - (width/2), dialog.getY() - (height/2), width, height);

				dialog.setVisible(true);
			}
		});
		menu.add(menuItem);
		menuBar.add(menu);
		setJMenuBar(menuBar);

		// Controls panel
		JPanel controlsPanel = new JPanel(new BorderLayout());
		JPanel controlsButtonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));

		connectButton = new JButton("Osveži");
		// Routed to actionPerformed, which repeats the scan, selection and rebuild that the
		// periodic task performs.
		connectButton.setActionCommand("refresh");
		connectButton.addActionListener(this);
		controlsButtonPanel.add(connectButton);
		controlsButtonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
		controlsPanel.add(controlsButtonPanel, BorderLayout.SOUTH);

		// Printer panel
		printerPanels = new JPanel();

		// Text area
		textArea = new JTextArea("");
		textArea.setLineWrap(true);
		textArea.setEditable(false);
		JScrollPane textAreaScroll = new JScrollPane(textArea,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		textAreaScroll.setMinimumSize(new Dimension(400, 200));
		textAreaScroll.setPreferredSize(new Dimension(400, 200));

		setMinimumSize(new Dimension(600, 400));

		// A first scan on the constructing thread fills the rows before the frame becomes visible;
		// the scheduler's first run, with no delay, repeats it at once.
		try {
			findPrinters(UsbHostManager.getUsbServices().getRootUsbHub());
		} catch (SecurityException | UsbException e) {
			e.printStackTrace();
			Logger.log(e.getMessage());
		}
		selectFirstAvailablePrinter();
		refreshPrinterLayout();

		// Printer rows go at the top, the refresh button in the middle and the log at the bottom.
		add(BorderLayout.NORTH, printerPanels);
		add(BorderLayout.CENTER, controlsPanel);
		add(BorderLayout.SOUTH, textAreaScroll);

		setLocationRelativeTo(null);

		addWindowListener(this);

		ImageIcon img = new ImageIcon(getClass().getResource("/rs/syvilix/heliprint/images/printer.png"));
		setIconImage(img.getImage());

		// Row widths are fixed from the frame width when the rows are built, so each resize
		// rebuilds them at the new width.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				refreshPrinterLayout();
			}
		});

		periodicCheckPrintersExecutor = Executors.newScheduledThreadPool(1);

		// Without tray support no state listener is registered, so minimising behaves normally,
		// and tray and trayIcon stay null.
		if (SystemTray.isSupported()) {

			tray = SystemTray.getSystemTray();

			PopupMenu popup = new PopupMenu();
			MenuItem exitItem = new MenuItem("Izlaz");
			exitItem.setActionCommand("exit");
			exitItem.addActionListener(this);
			popup.add(exitItem);

			MenuItem openItem = new MenuItem("Otvori");
			openItem.setActionCommand("open");
			openItem.addActionListener(this);
			popup.add(openItem);

			trayIcon = new TrayIcon(img.getImage(), "Heliprint", popup);
			trayIcon.setImageAutoSize(true);

			addWindowStateListener(this);
		}

		// Started last, once printerPanels and the other components exist, because every tick
		// rebuilds those rows.
		periodicCheckPrintersExecutor.scheduleAtFixedRate(
				updatePrintersRunnable, 0, 5, TimeUnit.SECONDS);
	}

	public void logAction(String text) {
		Logger.log(text);
		this.textArea.append(text + "\n");
		// Moving the caret to the end makes the scroll pane follow the newest line.
		textArea.setCaretPosition(textArea.getText().length());
	}

	/**
	 * System.exit also ends the scheduler thread, which as a default pool thread is non-daemon and
	 * would otherwise keep the JVM running.
	 */
	public void exit() {
		dispose();
		System.exit(0);
	}

	/**
	 * Drops every row and rebuilds one per printerConfigList entry, installing a new vertical
	 * BoxLayout each time; each row is 50 pixels tall and as wide as the frame is at this moment.
	 */
	private synchronized void refreshPrinterLayout() {
		printerPanels.removeAll();
		printerPanels.setLayout(new BoxLayout(printerPanels,
				BoxLayout.Y_AXIS));

		System.out.println("Refreshing layout");
		System.out.println("Printer config size is "+printerConfigList.size());
		for (int i = 0; i < printerConfigList.size(); i++) {
			JPanel printerPanel = new JPanel();
			printerPanel.setPreferredSize(new Dimension(this
					.getWidth(), 50));
			printerPanel.setMaximumSize(new Dimension(this
					.getWidth(), 50));
			printerPanel.setMinimumSize(new Dimension(this
					.getWidth(), 50));
			printerPanel.setLayout(new BoxLayout(printerPanel,
					BoxLayout.X_AXIS));

			final JLabel printerLabel = new JLabel(printerConfigList.get(i)
					.getProductString());

			// The null check must come first because comparing i with the Integer unboxes it.
			if (selectedPrinterID != null && i == selectedPrinterID) {
				currentPrinterLabel = printerLabel;
				printerLabel.setForeground(Color.RED);
			}

			JButton printerButton = new JButton("Izaberi štampač");
			printerButton.setMaximumSize(new Dimension(150, 20));
			printerButton.setMinimumSize(new Dimension(150, 20));
			printerButton.setPreferredSize(new Dimension(150, 20));

			if (printerConfigList.get(i).getDeviceAccessible()) {
				// The row index travels as the action command and is parsed back in the listener;
				// it stays valid because the rows are rebuilt right after each scan replaces the
				// list.
				printerButton.setActionCommand(String.valueOf(i));
				printerButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						setSelectedPrinterID(Integer.valueOf(e
								.getActionCommand()));
						// Recolours only the previous and new labels instead of rebuilding every
						// row.
						currentPrinterLabel.setForeground(Color.BLACK);
						printerLabel.setForeground(Color.RED);
						currentPrinterLabel = printerLabel;

						logAction("Izabran printer " + printerLabel.getText());
					}
				});
			} else {
				printerButton.setText("Instaliraj drajver");
				printerLabel.setForeground(Color.LIGHT_GRAY);
				printerButton.setActionCommand("refresh");
				printerButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						logAction("Instaliranje drajvera...");

						// Stops the periodic rescans while the installer runs, so no tick rebuilds
						// the rows during installation.
						periodicCheckPrintersExecutor.shutdown();
						try {
							driverInstaller.installDrivers();
						} catch (IOException | InterruptedException ex) {
							logAction("Greska prilikom instalacije drajvera");
							Logger.log(ex.getMessage());
							ex.printStackTrace();
							// no install but still periodic update, on a new executor since the old one is shut down
							periodicCheckPrintersExecutor = Executors.newScheduledThreadPool(1);
							periodicCheckPrintersExecutor.scheduleAtFixedRate(
									updatePrintersRunnable, 0, 5,
									TimeUnit.SECONDS);
							return;
						}

						logAction("Instaliran drajver...");

						try {
							findPrinters(UsbHostManager.getUsbServices()
									.getRootUsbHub());
						} catch (SecurityException | UsbException ex) {
							ex.printStackTrace();
							logAction("Greska pri instalaciji drajvera");
						}

						// After a successful install the user is told to restart, and the process
						// then exits.
						JOptionPane
								.showMessageDialog(
										null,
										"Heliprint mora da se restartuje posle instalacije drajvera, molimo vas da pokrenete ponovo aplikaciju.",
										"Restart", JOptionPane.WARNING_MESSAGE);

						System.exit(0);

						selectFirstAvailablePrinter();
						refreshPrinterLayout();
						revalidate();
						repaint();
					}
				});
			}

			printerPanel.add(Box.createRigidArea(new Dimension(15, 0)));
			printerPanel.add(printerLabel);
			printerPanel.add(Box.createHorizontalGlue());
			printerPanel.add(printerButton);
			printerPanel.add(Box.createRigidArea(new Dimension(20, 0)));

			printerPanels.add(printerPanel);
			revalidate();
			repaint();
		}
	}

	@Override
	synchronized public void actionPerformed(ActionEvent e) {
		// Dispatches on the command strings set in init: refresh from the button, exit and open
		// from the tray menu.
		if (e.getActionCommand().equals("refresh")) {
			try {
				System.out.println("Refreshing, finding printers");
				System.out.println("Number of printer configurations"+this.printerConfigArray.getPrinterConfigList().size());
				findPrinters(UsbHostManager.getUsbServices().getRootUsbHub());
				selectFirstAvailablePrinter();
				refreshPrinterLayout();
				revalidate();
				repaint();
			} catch (SecurityException | UsbException ex) {
				ex.printStackTrace();
				Logger.log(ex.getMessage());
			}
		} else if (e.getActionCommand().equals("exit")) {
			exit();
		} else if (e.getActionCommand().equals("open")) {
			this.setVisible(true);
			// Changing the state to NORMAL lets windowStateChanged remove the tray icon when the
			// state actually changes.
			this.setExtendedState(JFrame.NORMAL);
		}
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	@Override
	public void windowClosing(WindowEvent e) {
		// Closing the window ends the whole process rather than hiding it in the tray.
		exit();
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	@Override
	public void windowStateChanged(WindowEvent e) {
		// States are bit masks: iconifying a maximised window gives ICONIFIED | MAXIMIZED_BOTH = 1
		// | 6 = 7, which the second test catches.
		if ((e.getNewState() == Frame.ICONIFIED)
				|| (e.getNewState() == (Frame.ICONIFIED | Frame.MAXIMIZED_BOTH))) {
			hideToTray();
		}
		// Other combined states, such as a window maximised along only one axis, match neither
		// branch.
		if ((e.getNewState() == Frame.MAXIMIZED_BOTH)
				|| (e.getNewState() == Frame.NORMAL)) {
			restoreFromTray();
		}
	}

	private void hideToTray() {
		try {
			// SystemTray.add throws IllegalArgumentException for an icon that is already present,
			// so repeated iconify events check first.
			if (!Arrays.asList(tray.getTrayIcons()).contains(trayIcon)) {
				tray.add(trayIcon);
			}
			setVisible(false);
		} catch (AWTException e) {
		}
	}

	private void restoreFromTray() {
		// SystemTray.remove ignores an icon that is not in the tray, so restoring a window that
		// was never hidden changes nothing there.
		tray.remove(trayIcon);
		setVisible(true);
	}

	public PrinterConfigArray getPrinterConfigArray() {
		return printerConfigArray;
	}

	public void setPrinterConfigArray(PrinterConfigArray printerConfigArray) {
		this.printerConfigArray = printerConfigArray;
	}

	public Integer getSelectedPrinterID() {
		return selectedPrinterID;
	}

	public void setSelectedPrinterID(Integer selectedPrinterID) {
		// The index must lie within printerConfigList; the config is looked up first, so an
		// out-of-range index throws before selectedPrinterID changes.
		this.selectedPrinterConfig = printerConfigList.get(selectedPrinterID);
		this.selectedPrinterID = selectedPrinterID;
	}

	public List<PrinterConfig> getPrinterConfigList() {
		// Returns the live list, which every scan clears and refills.
		return printerConfigList;
	}

	public void setPrinterConfigList(List<PrinterConfig> printerConfigList) {
		this.printerConfigList = printerConfigList;
	}
}
