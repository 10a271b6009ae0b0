/*
 * Groups one selected PrinterStatusDTO with a list of them. Both fields start null, and
 * setPrinters keeps the given list reference, so later changes to that list show through
 * getPrinters.
 */
package rs.syvilix.heliprint.util;

import java.util.List;

public class StatusDTO {
    private PrinterStatusDTO selected;
    private List<PrinterStatusDTO> printers;
    public PrinterStatusDTO getSelected() {
        return selected;
    }
    public List<PrinterStatusDTO> getPrinters() {
        return printers;
    }
    public void setSelected(final PrinterStatusDTO selected) {
        this.selected = selected;
    }
    public void setPrinters(final List<PrinterStatusDTO> printers) {
        this.printers = printers;
    }
}
