/*
 * Root XML wrapper that holds a list of PrinterConfig entries, each written as a PrinterConfig
 * element under PrinterConfigArray.
 */
package rs.syvilix.heliprint.print;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "PrinterConfigArray")
public class PrinterConfigArray {
    /**
     * Starts empty rather than null. The getter returns this same list, so adding to it changes
     * what gets marshalled.
     */
    private List<PrinterConfig> printerConfigList = new ArrayList<>();

    public PrinterConfigArray() {
    }

    @XmlElement(name = "PrinterConfig")
    public List<PrinterConfig> getPrinterConfigList() {
        return printerConfigList;
    }

    public void setPrinterConfigList(List<PrinterConfig> printerConfigList) {
        this.printerConfigList = printerConfigList;
    }
}
