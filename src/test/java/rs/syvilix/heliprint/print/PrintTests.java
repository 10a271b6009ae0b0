package rs.syvilix.heliprint.print;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.fasterxml.jackson.databind.ObjectMapper;

import rs.syvilix.heliprint.gui.Window;
import rs.syvilix.heliprint.gui.WindowTests;

/**
 * Receipts sent to the controller, read back from the stand-in printer's paper file.
 */
@SpringBootTest
public class PrintTests {
	static final String FULL_CUT = "\u001dV0";
	static final String CUT = "\u001dV";

	@Autowired
	Window window;
	@Autowired
	WebApplicationContext context;
	MockMvc mvc;

	@TempDir
	Path paper;

	@BeforeEach
	void setUp() {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
		System.setProperty("heliprint.stub.out", paper.toString());
	}

	@AfterEach
	void tearDown() {
		System.clearProperty("heliprint.stub.out");
		System.clearProperty("heliprint.stub.printers");
		window.actionPerformed(new ActionEvent(this, 0, "refresh"));
	}

	/** Prints the receipt on the named printer; its paper read in the given charset. */
	String print(String printer, String charset, Map<String, Object> racun) throws Exception {
		List<PrinterConfig> printers = window.getPrinterConfigList();
		for (int i = 0; i < printers.size(); i++)
			if (printer.equals(printers.get(i).getProductString()))
				window.setSelectedPrinterID(i);
		send(racun).andExpect(jsonPath("$.error").value(false));
		Path file = Files.list(paper).findFirst().get();
		String printed = new String(Files.readAllBytes(file), charset);
		Files.delete(file);
		return printed;
	}

	ResultActions send(Map<String, Object> racun) throws Exception {
		return mvc.perform(post("/print").contentType(MediaType.APPLICATION_JSON).content(new ObjectMapper().writeValueAsString(racun)));
	}

	static Map<String, Object> reklama(long red, String tekst) {
		return Map.of("prikazniRedosled", red, "sadrzaj", List.of(Map.of("tip", 0, "prikazniRedosled", 1, "tekst", tekst)));
	}

	static int count(String text, String part) {
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	@Test
	void printsReceipt() throws Exception {
		String printed = print(WindowTests.EPSON, "windows-1251", Map.of("journal",
				"КОПИЈА ПРОДАЈА\nПРОДАВНИЦА ЂУРЂЕВАК\nУкупно: 120,00\nКРАЈ РАЧУНА", "verificationUrl", "https://suf.example/v?x=1",
				"jeFiskalni", false, "dodajeSePotpisKupca", true));
		int url = printed.indexOf("https://suf.example/v?x=1");
		int title = printed.indexOf("КОПИЈА ПРОДАЈА");
		assertTrue(printed.lastIndexOf("\u001b!", title) == printed.lastIndexOf("\u001b!\u0010", title), "doubled title");
		assertTrue(title < printed.indexOf("ПРОДАВНИЦА ЂУРЂЕВАК"));
		assertTrue(printed.indexOf("Укупно: 120,00") < url);
		assertTrue(printed.lastIndexOf("\u001d(k", url) > 0, "QR code command");
		assertTrue(url < printed.indexOf("Потпис купца:___"));
		assertTrue(printed.indexOf("Потпис купца:___") < printed.indexOf("КРАЈ РАЧУНА"));
		assertEquals(1, count(printed, CUT));
		assertTrue(printed.endsWith(FULL_CUT));
	}

	@Test
	void printErrors() throws Exception {
		Path none = Files.write(paper.resolve("none.conf"), List.of("# no printers"));
		System.setProperty("heliprint.stub.printers", none.toString());
		window.actionPerformed(new ActionEvent(this, 0, "refresh"));
		send(Map.of("journal", "x", "verificationUrl", "u", "jeFiskalni", true))
				.andExpect(jsonPath("$.error").value(true)).andExpect(jsonPath("$.poruka").value("Printer not selected"));
		mvc.perform(get("/status")).andExpect(jsonPath("$.selected").value(nullValue()));
		assertTrue(WindowTests.find(window.getContentPane(), JTextArea.class).get(0).getText().endsWith("Nije izabran štampač\n"));
	}

	@Test
	void reportsStatus() throws Exception {
		window.setSelectedPrinterID(1);
		mvc.perform(get("/status"))
				.andExpect(jsonPath("$.printers[*].naziv").value(contains(WindowTests.EPSON, "POS-80 Printer", "POS-58", "Metapace T-3", "Štampač 4")))
				.andExpect(jsonPath("$.printers[*].dostupan").value(contains(true, true, true, true, false)))
				.andExpect(jsonPath("$.selected.naziv").value("POS-80 Printer"));
	}

	@Test
	void latinOnlyPrinterTransliterates() throws Exception {
		String printed = print("POS-80 Printer", "IBM852", Map.of("journal", "Љубав ≤ 5 € крај\nЏеп", "verificationUrl", "u", "jeFiskalni", true));
		assertTrue(printed.contains("Ljubav <= 5 # kraj"), printed);
		assertTrue(printed.contains("Džep"));
	}

	@Test
	void printerWithoutCharsetPrintsPicture() throws Exception {
		String printed = print("POS-58", "ISO-8859-1", Map.of("journal", "РАЧУН", "verificationUrl", "u", "jeFiskalni", true));
		// GS v 0: a raster of 72 bytes a row, 25 rows for the one line
		Matcher raster = Pattern.compile("\u001dv0\u0000H\u0000\u0019\u0000", Pattern.DOTALL).matcher(printed);
		assertTrue(raster.find());
		assertTrue(printed.substring(raster.end(), raster.end() + 72 * 25).chars().anyMatch(c -> c != 0), "the line is drawn");
		assertFalse(raster.find() || printed.contains("\u001d(L"), "the picture is sent once");
	}

	@Test
	void adGroupsAreOrderedAndCut() throws Exception {
		Map<String, Object> racun = Map.of("journal", "РАЧУН", "verificationUrl", "u", "jeFiskalni", true,
				"reklamePosle", List.of(reklama(2, "REKLAMA DVA"), reklama(1, "REKLAMA JEDAN")));
		String printed = print(WindowTests.EPSON, "windows-1251", racun);
		assertTrue(printed.indexOf("РАЧУН") < printed.indexOf("REKLAMA JEDAN"));
		assertTrue(printed.indexOf("REKLAMA JEDAN") < printed.indexOf(CUT, printed.indexOf("REKLAMA JEDAN")));
		assertTrue(printed.indexOf("REKLAMA JEDAN") < printed.indexOf("REKLAMA DVA"));
		assertEquals(List.of(3, 1), List.of(count(printed, CUT), count(printed, FULL_CUT)));
		assertTrue(printed.endsWith(FULL_CUT));

		printed = print(WindowTests.EPSON, "windows-1251", Map.of("journal", "РАЧУН", "verificationUrl", "u", "jeFiskalni", true,
				"reklamePre", List.of(reklama(1, "PRE JEDAN"), reklama(2, "PRE DVA"))));
		assertEquals(List.of(3, 1), List.of(count(printed, CUT), count(printed, FULL_CUT)));
		assertTrue(printed.endsWith(FULL_CUT));

		printed = print(WindowTests.EPSON, "windows-1251", Map.of("journal", "РАЧУН", "verificationUrl", "u", "jeFiskalni", true,
				"reklameIspod", List.of(reklama(1, "ISPOD"))));
		assertEquals(List.of(1, 1), List.of(count(printed, CUT), count(printed, FULL_CUT)));
	}

	@Test
	void adContentTypes() throws Exception {
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		String printed = print(WindowTests.EPSON, "windows-1251", Map.of("journal", "РАЧУН", "verificationUrl", "u", "jeFiskalni", true,
				"reklameIznad", List.of(Map.of("prikazniRedosled", 1, "sadrzaj", List.of(
						Map.of("tip", 2, "prikazniRedosled", 3, "slikaBase64", "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray())),
						Map.of("tip", 1, "prikazniRedosled", 2, "tekst", "12345678"),
						Map.of("tip", 0, "prikazniRedosled", 1, "tekst", "АКЦИЈА"))))));
		int text = printed.indexOf("АКЦИЈА");
		int barCode = printed.indexOf("\u001dk");
		int picture = printed.indexOf("\u001dv0");
		assertTrue(0 < text && text < barCode && barCode < printed.indexOf("12345678") && barCode < picture, printed);
		assertTrue(picture < printed.indexOf("РАЧУН"));
	}
}
