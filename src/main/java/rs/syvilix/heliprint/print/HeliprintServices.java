/*
 * Sends a receipt journal, its QR verification code and optional advertisements to a USB ESC/POS
 * printer chosen from the window's configuration list. print opens a Usb4JavaStream, spins until
 * the device is ready or has failed, then writes ads before and above the receipt, the journal,
 * and ads below and after it, choosing partial or full cuts so the receipt and each cut-off ad
 * come apart as pieces. Text is encoded one character at a time: with a complete charset it uses
 * the Cyrillic table and falls back per character to the Latin table or to unicodeReplace; with
 * only a Latin charset it goes through Utils.cyrilicToLatin first; with neither, the journal is
 * drawn as a raster image. printReklame sorts ads and sends their items to printLines,
 * printBarCode and printSlika, which all write into the one EscPos opened by print.
 */
package rs.syvilix.heliprint.print;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPos.CutMode;
import com.github.anastaciocintra.escpos.EscPosConst.Justification;
import com.github.anastaciocintra.escpos.PrintModeStyle;
import com.github.anastaciocintra.escpos.barcode.BarCode;
import com.github.anastaciocintra.escpos.barcode.QRCode;
import com.github.anastaciocintra.escpos.image.BitonalOrderedDither;
import com.github.anastaciocintra.escpos.image.BitonalThreshold;
import com.github.anastaciocintra.escpos.image.CoffeeImageImpl;
import com.github.anastaciocintra.escpos.image.EscPosImage;
import com.github.anastaciocintra.escpos.image.RasterBitImageWrapper;
import com.github.anastaciocintra.escpos.image.RasterBitImageWrapper.RasterBitImageMode;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnmappableCharacterException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.bind.DatatypeConverter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import rs.syvilix.heliprint.gui.Window;
import rs.syvilix.heliprint.usb4java.ImageHelper;
import rs.syvilix.heliprint.usb4java.Usb4JavaStream;
import rs.syvilix.heliprint.util.Logger;
import rs.syvilix.heliprint.util.Utils;

@Service
public class HeliprintServices {
	/**
	 * Shared GUI window, which supplies the printer configuration list read by index in print and
	 * receives the user-facing log messages, including replaced characters and setup failures.
	 */
	@Autowired
	private Window window;
	/**
	 * Matched as a substring against the upper-cased line in checkIfLineShouldBeDoubled, so the
	 * marker is found anywhere in a line and in any letter case of the input.
	 */
	private static String notFiskalniString = "ОВО НИЈЕ ФИСКАЛНИ РАЧУН";
	/**
	 * Signature line written just before the last journal line when dodajeSePotpisKupca is true;
	 * this Cyrillic form is used with a complete charset and the Latin form below with a Latin
	 * charset only.
	 */
	private static String potpisString = "Потпис купца:____________________________";
	private static String potpisStringLatin = "Potpis kupca:____________________________";
	/**
	 * Receipt titles that, like the marker above, make a line print at double height on non-fiscal
	 * receipts.
	 */
	private static String[] nazivRacunaList = {"КОПИЈА ПРОДАЈА","КОПИЈА РЕФУНДАЦИЈА","ОБУКА ПРОДАЈА","ОБУКА РЕФУНДАЦИЈА","ПРЕДРАЧУН ПРОДАЈА","ПРЕДРАЧУН РЕФУНДАЦИЈА"};
	/**
	 * 4x4 threshold matrix handed to BitonalOrderedDither in printSlika for advertisement images.
	 */
	private static int[][] ditherMatrix = new int[][] {
		{ 0, 192, 48, 240 },
		{ 128, 64, 176, 112 },
		{ 32, 224, 16, 208 },
		{ 160, 96, 144, 80 }
	};
	private static int[][] ditherMatrixSmall = new int[][] {
		{ 64, 192 },
		{ 256, 128 }
	};
	/**
	 * Last-resort substitutions for characters that no configured charset can encode; a character
	 * missing from this map is printed as # and logged.
	 */
	private static HashMap<String,String> unicodeReplace;
	
	static
	{
		unicodeReplace = new HashMap<>();
		unicodeReplace.put("\u2264", "<=");
		unicodeReplace.put("\u2265", ">=");
	}
	
	/**
	 * Returns true when the upper-cased line contains the non-fiscal marker or any name in
	 * nazivRacunaList; for example a line "  копија продаја  " upper-cases to contain the first
	 * title and yields true.
	 */
	private boolean checkIfLineShouldBeDoubled(String line)
	{
		if (line.toUpperCase().contains(notFiskalniString))
			return true;
		for (String nazivRacuna : nazivRacunaList)
			if (line.toUpperCase().contains(nazivRacuna))
				return true;
		return false;
	}
	
	/**
	 * Prints advertisement text one line per array element, encoding character by character so
	 * that one character missing from the Cyrillic charset can fall back to the Latin charset and
	 * table without losing the rest of the line. When hasCompleteCharset is false and no Latin
	 * charset is set, nothing is printed.
	 */
	private void printLines(String[] lines,EscPos escPos,PrinterConfig printerConfig,Justification justification) throws IOException, RuntimeException
	{
		PrintModeStyle printModeStyle = new PrintModeStyle();
		printModeStyle.setJustification(justification);
		// Advertisement text uses the first flag (double width) and normal height.
		printModeStyle.setFontSize(true, false);
		if (printerConfig.hasCompleteCharset())
		{
			Charset charset = Charset.forName(printerConfig.getCharsetCyrilic());
			Charset charsetLatin = Charset.forName(printerConfig.getCharsetLatin());
			CharsetDecoder decoder = charset.newDecoder();
			CharsetEncoder encoder= charset.newEncoder();
			CharsetDecoder decoderLatin = charsetLatin.newDecoder();
			CharsetEncoder encoderLatin = charsetLatin.newEncoder();
			
			// The library's string charset and the printer's active character table are set to
			// Cyrillic together; they must match, which is why every fallback below switches both
			// and then restores both.
			escPos.setCharsetName(charset.name());
			escPos.setPrinterCharacterTable(printerConfig.getCharacterTableCodeCyrilic());
			char[] singleCharArray;
			for (int i=0; i<lines.length; i++)
			{
				StringBuilder convertedUnion = new StringBuilder();
				for (int j=0; j<lines[i].length(); j++)
				{
					// Each character is round-tripped through encode and decode; the encoder
					// throws for a character the charset cannot represent, and that exception is
					// how unsupported characters are detected.
					singleCharArray = new char[] {lines[i].toCharArray()[j]};
					try {
						ByteBuffer bbuf = encoder.encode(CharBuffer.wrap(singleCharArray));
						CharBuffer cbuf = decoder.decode(bbuf);
						String converted = cbuf.toString();
						convertedUnion.append(converted);
					}
					catch (CharacterCodingException e) {
						// not in the cyrillic table: flush and print this character with the latin table
						escPos.write(printModeStyle, convertedUnion.toString());
						convertedUnion.setLength(0);
						escPos.setCharsetName(charsetLatin.name());
						escPos.setPrinterCharacterTable(printerConfig.getCharacterTableCodeLatin());
						try {
							ByteBuffer bbuf = encoderLatin.encode(CharBuffer.wrap(singleCharArray));
							CharBuffer cbuf = decoderLatin.decode(bbuf);
							String converted = cbuf.toString();
							// Written at once rather than buffered, because buffered text must be
							// sent under the Cyrillic table that is restored right after.
							escPos.write(printModeStyle, converted);
							escPos.setPrinterCharacterTable(printerConfig.getCharacterTableCodeCyrilic());
							escPos.setCharsetName(charset.name());
						}
						catch (UnmappableCharacterException | MalformedInputException ec) {
							// Reached when the Latin charset cannot encode the character either;
							// for example U+2265 prints as >= and a symbol not in unicodeReplace
							// as #. Both tables are restored afterwards so the rest of the line
							// continues in Cyrillic.
							String key = String.valueOf(singleCharArray[0]);
							if (unicodeReplace.containsKey(key))
								escPos.write(printModeStyle, unicodeReplace.get(key));
							else
							{
								window.logAction("Nedozvoljen karakter" + new String(singleCharArray) + " iskoriscen, zamenjen sa #");
								escPos.write(printModeStyle, "#");
							}
							escPos.setPrinterCharacterTable(printerConfig.getCharacterTableCodeCyrilic());
							escPos.setCharsetName(charset.name());
						}
					}
				}
				// Flushes the Cyrillic text left after the last fallback and ends the line; an
				// empty input line still produces a line feed.
				escPos.writeLF(printModeStyle, convertedUnion.toString());
			}
		}
		else if(printerConfig.getCharsetLatin() != null)
		{
			Charset charsetLatin = Charset.forName(printerConfig.getCharsetLatin());
			CharsetDecoder decoderLatin = charsetLatin.newDecoder();
			CharsetEncoder encoderLatin = charsetLatin.newEncoder();
			
			escPos.setCharsetName(charsetLatin.name());
			escPos.setPrinterCharacterTable(printerConfig.getCharacterTableCodeLatin());
			char[] singleCharArray;
			for (int i=0; i<lines.length; i++)
			{
				StringBuilder convertedUnion = new StringBuilder();
				// The whole line is converted before encoding, and replacements go into the
				// buffer, so this branch never switches tables mid-line.
				String latinLine = Utils.cyrilicToLatin(lines[i]);
				for (int j=0; j<latinLine.length(); j++)
				{
					singleCharArray = new char[] {latinLine.charAt(j)};
					try {
						ByteBuffer bbuf = encoderLatin.encode(CharBuffer.wrap(singleCharArray));
						CharBuffer cbuf = decoderLatin.decode(bbuf);
						String converted = cbuf.toString();
						convertedUnion.append(converted);
					}
					catch (UnmappableCharacterException e) {
						// Unmappable characters get the unicodeReplace text or #; any other coding
						// error falls to the next catch, which drops the character without output.
						String key = String.valueOf(singleCharArray[0]);
						if (unicodeReplace.containsKey(key))
							convertedUnion.append(unicodeReplace.get(key));
						else
						{
							window.logAction("Nedozvoljen karakter" + new String(singleCharArray) + " iskoriscen, zamenjen sa #");
							convertedUnion.append("#");
						}
					}
					catch (CharacterCodingException e) {}
				}
				escPos.writeLF(printModeStyle, convertedUnion.toString());
			}
		}
		printModeStyle.setFontSize(false, false);
	}
	
	private void printBarCode(String barcodeString,EscPos escPos,PrinterConfig printerConfig,Justification justification) throws IOException, RuntimeException
	{
		// Uses BarCode's default symbology and size with only the justification set; one line is
		// fed after the code.
		BarCode barCode = new BarCode();
		barCode.setJustification(justification);
		escPos.write(barCode, barcodeString);
		escPos.feed(1);
	}
	
	private void printSlika(String base64Image,EscPos escPos,PrinterConfig printerConfig,Justification justification)
	{
		// Expects a data URI such as data:image/png;base64,AAAA and keeps the text after the first
		// comma; input without a comma throws ArrayIndexOutOfBoundsException, which is not caught
		// here.
		String imageString = base64Image.split(",")[1];
		byte[] imageBytes = DatatypeConverter.parseBase64Binary(imageString);
		BufferedImage bufferedImage;
		try {
			// A read failure is logged and swallowed, so the rest of the advertisement and the
			// receipt still print without the image.
			bufferedImage = ImageIO.read(new ByteArrayInputStream(imageBytes));
			RasterBitImageWrapper imageWrapper = new RasterBitImageWrapper();
			imageWrapper.setRasterBitImageMode(RasterBitImageMode.Normal_Default);
			imageWrapper.setJustification(justification);
			// The 4x4 ordered dither set up with ditherMatrix turns the picture into black and
			// white dots for the raster command.
			BitonalOrderedDither customAlgorithm = new BitonalOrderedDither(4, 4);
			BitonalOrderedDither customAlgorithmSmall = new BitonalOrderedDither(2, 2);
			customAlgorithm.setDitherMatrix(ditherMatrix);
			customAlgorithmSmall.setDitherMatrix(ditherMatrixSmall);
	        EscPosImage escposImage = new EscPosImage(new CoffeeImageImpl(bufferedImage), customAlgorithm);
	        escPos.write(imageWrapper, escposImage);
		}
		catch (IOException e1) {
			window.logAction("Greška kod štampanja slike");
			e1.printStackTrace();
		}
	}
	
	/**
	 * Prints a group of advertisements and handles the paper cuts between and after them. Ads and
	 * their contents print in ascending prikazniRedosled order. Cuts happen only when racunCut is
	 * true: after every ad when cutEachReklama is set, otherwise once after the group, and a full
	 * cut is made only at the group's end when lastReklama is true.
	 */
	private void printReklame(List<ReklamaDto> reklame,EscPos escPos,PrinterConfig printerConfig,boolean cutEachReklama,boolean lastReklama,Justification justification,boolean racunCut) throws IOException, RuntimeException
	{
		// Sorts the caller's list in place, so the new order stays after the call; each ad's
		// content list below is sorted in place the same way.
		Collections.sort(reklame, new Comparator<ReklamaDto>(){
			public int compare(ReklamaDto o1, ReklamaDto o2)
			{
				return o1.getPrikazniRedosled().compareTo(o2.getPrikazniRedosled());
			}
		});
		int reklamaLeft = reklame.size();
		for (ReklamaDto reklama : reklame)
		{
			// Decremented before printing, so it reaches 0 exactly on the last ad; with three ads
			// and both cutEachReklama and lastReklama set, the cuts are partial, partial, full.
			reklamaLeft--;
			Collections.sort(reklama.getSadrzaj(), new Comparator<ReklamaSadrzajDto>(){
				public int compare(ReklamaSadrzajDto o1, ReklamaSadrzajDto o2)
				{
					return o1.getPrikazniRedosled().compareTo(o2.getPrikazniRedosled());
				}
			});
			for (ReklamaSadrzajDto sadrzaj : reklama.getSadrzaj())
			{
				// The content type string must name a ReklamaTipSadrzaja constant; any other value
				// makes valueOf throw IllegalArgumentException and stops the whole print.
				switch (ReklamaTipSadrzaja.valueOf(sadrzaj.getTip())) {
					case TEKST:
						printLines(sadrzaj.getTekst().split("\n"), escPos, printerConfig, justification);
						break;
					case BAR_KOD:
						printBarCode(sadrzaj.getTekst(), escPos, printerConfig, justification);
						break;
					case SLIKA:
						printSlika(sadrzaj.getSlikaBase64(), escPos, printerConfig, justification);
						break;
				}
			}
			if (cutEachReklama && racunCut)
			{
				escPos.feed(4);
				if (reklamaLeft == 0 && lastReklama)
					escPos.cut(CutMode.FULL);
				else
					escPos.cut(CutMode.PART);
			}
		}
		// Single cut for the whole group when ads are not cut one by one.
		if (!cutEachReklama && racunCut)
		{
			escPos.feed(4);
			if (lastReklama)
				escPos.cut(CutMode.FULL);
			else
				escPos.cut(CutMode.PART);
		}
	}
	
	/**
	 * Prints one receipt with its advertisements on the USB printer at index printerConfigId of
	 * the window's configuration list. Paper order: reklamePre (each cut off), reklameIznad, the
	 * journal with QR code and optional signature placed before its last line, reklameIspod, then
	 * reklamePosle (each cut off). jeFiskalni must be non-null because it is unboxed; once the
	 * stream is built, it is closed and its print thread joined even when printing throws.
	 */
	public void print(Integer printerConfigId, String journal, String verificationUrl, Boolean jeFiskalni, Boolean dodajeSePotpisKupca, List<ReklamaDto> reklamePre, List<ReklamaDto> reklameIznad, List<ReklamaDto> reklameIspod, List<ReklamaDto> reklamePosle) throws IOException, RuntimeException {
		System.out.println("Starting printing getting, getting configured printer");
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		List<PrinterConfig> printerConfigs = window.getPrinterConfigList();
		
		// Null ad lists become empty lists, so the size and isEmpty checks below need no null
		// tests.
		if (reklameIspod == null)
			reklameIspod = new LinkedList<>();
		if (reklameIznad == null)
			reklameIznad = new LinkedList<>();
		if (reklamePosle == null)
			reklamePosle = new LinkedList<>();
		if (reklamePre == null)
			reklamePre = new LinkedList<>();
		
		if (printerConfigId == null)
		{
			window.logAction("Nije izabran štampač");
			throw new RuntimeException("Printer not selected");
		}
		System.out.println("Starting printing thread");
		// printerConfigId is used as a list index, not a lookup key; an index outside the list
		// throws IndexOutOfBoundsException.
		PrinterConfig printerConfig = printerConfigs.get(printerConfigId);
		Usb4JavaStream stream = null;
		try {
			// A construction failure is logged with its message and turned into a
			// RuntimeException; no stream exists then, so the finally block below is not reached.
			stream = new Usb4JavaStream(printerConfig.getVendorId().shortValue(), printerConfig.getProductId().shortValue(), (byte)0, printerConfig.getEndpointAdress(), printerConfig.getBusNumber(), printerConfig.getDeviceAddress());
		}
		catch (Exception e)
		{
			window.logAction(e.getLocalizedMessage());
			throw new RuntimeException("Device setup error");
		}
		// wait until the device is ready or its setup has failed
		while (!stream.getDeviceReady() && !stream.getExceptionRaised());
		try {
			// The wait above also ends when setup fails, so the flag is checked again; throwing
			// inside this try still runs the finally that closes the stream.
			if (stream.getExceptionRaised())
			{
				window.logAction("Greška prilikom nameštanja štampača");
				throw new RuntimeException("Device setup error");
			}
			System.out.println("Printing thread started");
			// An empty journal splits into one empty line, so the QR code is still printed.
			String[] lines = journal.split("\n");
			EscPos escPos = new EscPos(stream);
			escPos.initializePrinter();
			// One centered size-3 QR code for verificationUrl, written in the two text branches
			// only; the image branch prints neither the QR code nor the signature.
			QRCode qrcode = new QRCode();
			qrcode.setJustification(Justification.Center);
			qrcode.setSize(3);
			escPos.initializePrinter();
			if (reklamePre.size() > 0)
			{
				// Before-ads are each cut off with partial cuts only, since the receipt follows.
				printReklame(reklamePre,escPos,printerConfig,true,false,Justification.Center,true);
				escPos.feed(3);
			}
			if (reklameIznad.size() > 0)
			{
				// Above-ads print with no cut so they stay attached to the receipt.
				printReklame(reklameIznad,escPos,printerConfig,false,false,Justification.Center,false);
				escPos.feed(2);
			}
			PrintModeStyle printModeStyle = new PrintModeStyle();
			printModeStyle.setJustification(Justification.Center);
			if (printerConfig.hasCompleteCharset())
			{
				Charset charset = Charset.forName(printerConfig.getCharsetCyrilic());
				Charset charsetLatin = Charset.forName(printerConfig.getCharsetLatin());
				CharsetDecoder decoder = charset.newDecoder();
				CharsetEncoder encoder= charset.newEncoder();
				CharsetDecoder decoderLatin = charsetLatin.newDecoder();
				CharsetEncoder encoderLatin = charsetLatin.newEncoder();
				escPos.setCharsetName(charset.name());
				escPos.setPrinterCharacterTable(printerConfig.getCharacterTableCodeCyrilic());
				char[] singleCharArray;
				for (int i=0; i<lines.length; i++)
				{
					StringBuilder convertedUnion = new StringBuilder();
					// The QR code and optional signature are written before the last journal line,
					// so that line ends up below them.
					if (i == lines.length-1)
					{
						escPos.write(qrcode, verificationUrl);
						escPos.feed(1);
						// Null counts as no signature. The signature uses the Cyrillic encoder
						// only, and characters it cannot encode are logged and dropped rather than
						// falling back to Latin. It is printed at the size left from the previous
						// line, which is normal for a one-line journal, because this line's size
						// is chosen afterwards.
						if (dodajeSePotpisKupca != null && dodajeSePotpisKupca)
						{
							for (int j=0; j<potpisString.length(); j++)
							{
								singleCharArray = new char[] {potpisString.toCharArray()[j]};
								try {
									ByteBuffer bbuf = encoder.encode(CharBuffer.wrap(singleCharArray));
									CharBuffer cbuf = decoder.decode(bbuf);
									String converted = cbuf.toString();
									convertedUnion.append(converted);
								}
								catch (CharacterCodingException e) {
									e.printStackTrace();
									Logger.log(e.getMessage());
								}
							}
							escPos.writeLF(printModeStyle, convertedUnion.toString());
							convertedUnion.setLength(0);
						}
					}
					// Marker and title lines print double height only on non-fiscal receipts; all
					// other lines reset to normal size.
					if (!jeFiskalni && checkIfLineShouldBeDoubled(lines[i]))
						printModeStyle.setFontSize(false, true);
					else
						printModeStyle.setFontSize(false, false);
					// Same per-character Cyrillic and Latin fallback as in printLines, but it
					// writes with this receipt's printModeStyle, so the size chosen above also
					// applies to fallback text.
					for (int j=0; j<lines[i].length(); j++)
					{
						singleCharArray = new char[] {lines[i].toCharArray()[j]};
						try {
							ByteBuffer bbuf = encoder.encode(CharBuffer.wrap(singleCharArray));
							CharBuffer cbuf = decoder.decode(bbuf);
							String converted = cbuf.toString();
							convertedUnion.append(converted);
						}
						catch (CharacterCodingException e) {
							escPos.write(printModeStyle, convertedUnion.toString());
							convertedUnion.setLength(0);
							escPos.setCharsetName(charsetLatin.name());
							escPos.setPrinterCharacterTable(printerConfig.getCharacterTableCodeLatin());
							try {
								ByteBuffer bbuf = encoderLatin.encode(CharBuffer.wrap(singleCharArray));
								CharBuffer cbuf = decoderLatin.decode(bbuf);
								String converted = cbuf.toString();
								escPos.write(printModeStyle, converted);
								escPos.setPrinterCharacterTable(printerConfig.getCharacterTableCodeCyrilic());
								escPos.setCharsetName(charset.name());
							}
							catch (UnmappableCharacterException | MalformedInputException ec) {
								String key = String.valueOf(singleCharArray[0]);
								if (unicodeReplace.containsKey(key))
									escPos.write(printModeStyle, unicodeReplace.get(key));
								else
								{
									window.logAction("Nedozvoljen karakter" + new String(singleCharArray) + " iskoriscen, zamenjen sa #");
									escPos.write(printModeStyle, "#");
								}
								escPos.setPrinterCharacterTable(printerConfig.getCharacterTableCodeCyrilic());
								escPos.setCharsetName(charset.name());
							}
						}
					}
					escPos.writeLF(printModeStyle, convertedUnion.toString());
				}
			}
			else if(printerConfig.getCharsetLatin() != null)
			{
				Charset charsetLatin = Charset.forName(printerConfig.getCharsetLatin());
				CharsetDecoder decoderLatin = charsetLatin.newDecoder();
				CharsetEncoder encoderLatin = charsetLatin.newEncoder();
				escPos.setCharsetName(charsetLatin.name());
				escPos.setPrinterCharacterTable(printerConfig.getCharacterTableCodeLatin());
				char[] singleCharArray;
				for (int i=0; i<lines.length; i++)
				{
					StringBuilder convertedUnion = new StringBuilder();
					
					if (i == lines.length-1)
					{
						escPos.write(qrcode, verificationUrl);
						escPos.feed(1);
						// Latin counterpart of the signature, using potpisStringLatin and the
						// Latin encoder.
						if (dodajeSePotpisKupca != null && dodajeSePotpisKupca)
						{
							for (int j=0; j<potpisStringLatin.length(); j++)
							{
								singleCharArray = new char[] {potpisStringLatin.toCharArray()[j]};
								try {
									ByteBuffer bbuf = encoderLatin.encode(CharBuffer.wrap(singleCharArray));
									CharBuffer cbuf = decoderLatin.decode(bbuf);
									String converted = cbuf.toString();
									convertedUnion.append(converted);
								}
								catch (CharacterCodingException e) {
									e.printStackTrace();
									Logger.log(e.getMessage());
								}
							}
							escPos.writeLF(printModeStyle, convertedUnion.toString());
							convertedUnion.setLength(0);
						}
					}
					if (!jeFiskalni && checkIfLineShouldBeDoubled(lines[i]))
						printModeStyle.setFontSize(false, true);
					else
						printModeStyle.setFontSize(false, false);
					// Converted after the size check, so checkIfLineShouldBeDoubled still sees the
					// original line.
					String latinLine = Utils.cyrilicToLatin(lines[i]);
					for (int j=0; j<latinLine.length(); j++)
					{
						singleCharArray = new char[] {latinLine.charAt(j)};
						try {
							ByteBuffer bbuf = encoderLatin.encode(CharBuffer.wrap(singleCharArray));
							CharBuffer cbuf = decoderLatin.decode(bbuf);
							String converted = cbuf.toString();
							convertedUnion.append(converted);
						}
						catch (UnmappableCharacterException e) {
							// Unmappable characters are replaced in the buffer; other coding
							// errors drop the character silently.
							String key = String.valueOf(singleCharArray[0]);
							if (unicodeReplace.containsKey(key))
								convertedUnion.append(unicodeReplace.get(key));
							else
							{
								window.logAction("Nedozvoljen karakter" + new String(singleCharArray) + " iskoriscen, zamenjen sa #");
								convertedUnion.append("#");
							}
						}
						catch (CharacterCodingException e) {}
					}
					escPos.writeLF(printModeStyle, convertedUnion.toString());
				}
			}
			else
			{
				// no charset configured: render the journal as an image
				int fontSize = 25;
				// Each line gets fontSize pixels of height: with 10 lines and size 25 the image is
				// 250 pixels tall, and line i is drawn with its baseline at (i+1)*25.
				BufferedImage image = new BufferedImage(576, lines.length*fontSize, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				g.setColor(Color.white);
				g.fillRect(0, 0, g.getDeviceConfiguration().getBounds().width, g.getDeviceConfiguration().getBounds().height);
				g.setColor(Color.BLACK);
				Font fontMonoSpacePlain = new Font("Monospaced", Font.PLAIN, fontSize);
				g.setFont(fontMonoSpacePlain);
				ByteBuffer buffer;
				String utf8EncodedString;
				for (int i=0; i<lines.length; i++)
				{
					buffer = StandardCharsets.UTF_8.encode(lines[i]);
					utf8EncodedString = StandardCharsets.UTF_8.decode(buffer).toString();
					System.out.println(utf8EncodedString);
					// canDisplayUpTo returns -1 only when the font can show the whole string;
					// otherwise the line goes only to standard output and its row is not drawn.
					if (fontMonoSpacePlain.canDisplayUpTo(utf8EncodedString) != -1)
						System.out.println(utf8EncodedString);
					else
						g.drawString(utf8EncodedString, 1, (i+1)*fontSize);
				}
				ImageHelper imageHelper = new ImageHelper();
				// The image is thresholded to black and white by BitonalThreshold and sent as a
				// raster image through ImageHelper.
				imageHelper.write(escPos, new CoffeeImageImpl(image), new RasterBitImageWrapper(), new BitonalThreshold());
			}
			
			if (reklameIspod.size() > 0)
			{
				escPos.feed(2);
				// Below-ads end with a full cut only when no after-ads follow; otherwise their
				// group cut is partial.
				printReklame(reklameIspod,escPos,printerConfig,false,reklamePosle.isEmpty(),Justification.Left_Default,true);
			}
			else if (reklamePosle.size() > 0)
			{
				// Without below-ads, this partial cut separates the receipt from the after-ads.
				escPos.feed(5);
				if (reklamePosle.size() > 0)
					escPos.cut(CutMode.PART);
			}
			if (reklamePosle.size() > 0)
			{
				// Each after-ad is cut separately, and the last one gets the full cut.
				printReklame(reklamePosle,escPos,printerConfig,true,true,Justification.Center,true);
			}
			// This is the receipt's own full cut, made only when neither below- nor after-ads
			// were printed, since those end with their own cut.
			if (reklamePosle.isEmpty() && reklameIspod.isEmpty())
			{
				escPos.feed(5);
				escPos.cut(CutMode.FULL);
			}
			escPos.close();
		} finally {
			stream.close();
			try {
				// join returns once the print thread has finished, even if it ended before this
				// call, so print only returns after the data has gone out.
				stream.getThreadPrint().join();
			} catch (InterruptedException e) {
				// An interrupted wait is logged to the window, and print still returns normally.
				e.printStackTrace();
				window.logAction("Greška prilikom štampanja");
			}
		}
		System.out.println("Printing finished");
	}
}
