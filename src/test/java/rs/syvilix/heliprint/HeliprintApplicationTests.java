/*
 * Starts the whole Spring context, with its window, and checks that the window is shown and that
 * the printer configs are read in their listed order with their fields.
 */
package rs.syvilix.heliprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import rs.syvilix.heliprint.gui.Window;
import rs.syvilix.heliprint.print.PrinterConfig;

@SpringBootTest
class HeliprintApplicationTests {
	@Autowired
	private Window window;

	@Test
	void startsAndReadsPrinterConfigs() {
		assertTrue(window.isVisible());
		List<PrinterConfig> configs = window.getPrinterConfigArray().getPrinterConfigList();
		assertEquals(List.of("Epson TM-T20", "POS-80", "POS-58", "Metapace"),
				configs.stream().map(PrinterConfig::getPrinterName).collect(Collectors.toList()));
		// The vendor id is compared as a number, so it must come out of the config as 0x04b8.
		assertEquals(0x04b8, configs.get(0).getVendorId());
		assertEquals("windows-1251", configs.get(0).getCharsetCyrilic());
	}
}
