/*
 * Serves receipt printing and printer status over HTTP, reading the printer list and the selected
 * index from the window bean at each request. /print passes that index and every receipt field to
 * HeliprintServices.print. /status builds one entry per printer config and returns it with the
 * selected entry.
 */
package rs.syvilix.heliprint.print;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import rs.syvilix.heliprint.gui.Window;
import rs.syvilix.heliprint.util.PrinterStatusDTO;
import rs.syvilix.heliprint.util.ResponseDto;
import rs.syvilix.heliprint.util.StatusDTO;

/**
 * Receives receipts over HTTP and prints them on the printer selected in the window, and reports
 * the printers' status.
 */
@RestController
public class HeliprintController {
	@Autowired
	private Window window;
	@Autowired
	private HeliprintServices heliprintServices;

	@PostMapping("/print")
	public ResponseDto print(@RequestBody RacunReciveDto racun) {
		ResponseDto response = new ResponseDto();
		try {
			// The selection is read when the request arrives, so a printer chosen in the window
			// applies to the next receipt; nothing here checks it for null.
			heliprintServices.print(window.getSelectedPrinterID(), racun.getJournal(), racun.getVerificationUrl(),
					racun.getJeFiskalni(), racun.getDodajeSePotpisKupca(), racun.getReklamePre(), racun.getReklameIznad(),
					racun.getReklameIspod(), racun.getReklamePosle());
			response.setError(false);
			response.setPoruka("Račun je odštampan");
		} catch (Exception e) {
			response.setError(true);
			response.setPoruka(e.getMessage());
		}
		return response;
	}

	@GetMapping("/status")
	public StatusDTO status() {
		List<PrinterStatusDTO> printers = new ArrayList<>();
		for (PrinterConfig printerConfig : window.getPrinterConfigList())
			printers.add(new PrinterStatusDTO(printerConfig.getProductString(), printerConfig.getDeviceAccessible()));
		StatusDTO status = new StatusDTO();
		status.setPrinters(printers);
		Integer selectedPrinterID = window.getSelectedPrinterID();
		// The selected index is used on the list just built, which keeps the order of
		// getPrinterConfigList; index 1 picks the second printer's entry.
		status.setSelected(selectedPrinterID == null ? null : printers.get(selectedPrinterID));
		return status;
	}
}
