/*
 * Holds the settings for one printer: vendor and product ids, bus number and device address, an
 * endpoint byte, and a Cyrillic and a Latin charset name, each paired with a character table code.
 * Instances are filled either by the constructors or by JAXB through the @XmlElement getters and
 * setters, and PrinterConfigArray wraps a list of them as one XML document. hasCompleteCharset
 * tells whether both charsets and both table codes are present. samePrinterConfig matches two
 * configs on bus, address, product and vendor only.
 */
package rs.syvilix.heliprint.print;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import rs.syvilix.heliprint.util.HexAdapter;

public class PrinterConfig {
    private String PrinterName;
    private String productString;
    private Integer vendorId;
    private Integer productId;
    private Integer busNumber;
    private Integer deviceAddress;
    private String charsetCyrilic;
    private String charsetLatin;
    private Integer characterTableCodeCyrilic;
    private Integer characterTableCodeLatin;
    private Byte endpointAdress;
    /**
     * Starts as true, so configs built by the non-copy constructors count as accessible until
     * setDeviceAccessible or the copy constructor changes it.
     */
    private Boolean deviceAccessible = true;

    @XmlElement(name = "EndpointAdress")
    public Byte getEndpointAdress() {
        return endpointAdress;
    }
    public void setEndpointAdress(Byte endpointAdress) {
        this.endpointAdress = endpointAdress;
    }

    @XmlElement(name = "CharsetCyrilic")
    public String getCharsetCyrilic() {
        return charsetCyrilic;
    }

    public void setCharsetCyrilic(String charsetCyrilic) {
        this.charsetCyrilic = charsetCyrilic;
    }

    @XmlElement(name = "CharsetLatin")
    public String getCharsetLatin() {
        return charsetLatin;
    }

    public void setCharsetLatin(String charsetLatin) {
        this.charsetLatin = charsetLatin;
    }

    @XmlElement(name = "CharacterTableCodeCyrilic")
    public Integer getCharacterTableCodeCyrilic() {
        return characterTableCodeCyrilic;
    }

    public void setCharacterTableCodeCyrilic(Integer characterTableCodeCyrilic) {
        this.characterTableCodeCyrilic = characterTableCodeCyrilic;
    }

    @XmlElement(name = "CharacterTableCodeLatin")
    public Integer getCharacterTableCodeLatin() {
        return characterTableCodeLatin;
    }

    public void setCharacterTableCodeLatin(Integer characterTableCodeLatin) {
        this.characterTableCodeLatin = characterTableCodeLatin;
    }

    /**
     * The vendor id passes through HexAdapter on its way to and from the VendorId element, so its
     * XML text is whatever that adapter produces while the Java value stays an Integer; ProductId
     * below works the same way.
     */
    @XmlElement(name = "VendorId")
    @XmlJavaTypeAdapter(HexAdapter.class)
    public Integer getVendorId() {
        return vendorId;
    }

    public void setVendorId(Integer vendorId) {
        this.vendorId = vendorId;
    }

    @XmlElement(name = "ProductId")
    @XmlJavaTypeAdapter(HexAdapter.class)
    public Integer getProductId() {
        return productId;
    }

    public void setProductId(Integer productId) {
        this.productId = productId;
    }

    boolean hasCompleteCharset()
    {
        // Needs all four charset values to be non-null, so a config from the three-argument
        // constructor, or one missing only the Latin table code, returns false.
        return  (charsetCyrilic == null |charsetLatin == null | characterTableCodeCyrilic == null | characterTableCodeLatin == null) == false; //If one charset not exist same it doesn't exist
    }

    /**
     * Leaves all charset data null, so hasCompleteCharset returns false. Bus number, device
     * address, product string and name also stay null. The primitive endpoint byte is boxed into
     * the Byte field.
     */
    public PrinterConfig(Integer vendorId , Integer productId , byte endpointAdress)
    {
        this.vendorId = vendorId;
        this.productId = productId;
        this.characterTableCodeCyrilic = null;
        this.characterTableCodeLatin = null;
        this.charsetCyrilic = null;  //Charsets not set so they are null
        this.charsetLatin = null;
        this.endpointAdress = endpointAdress;
    }

    /**
     * Sets both charsets and table codes, but bus number and device address stay null and must be
     * set before samePrinterConfig is called on the result.
     */
    public PrinterConfig(Integer vendorId , Integer productId , String charsetCyrilicName, String charsetLatinName, Integer characterTableCodeCyrilic, Integer characterTableCodeLatin, byte endpointAdress)
    {
        this.vendorId = vendorId;
        this.productId = productId;
        charsetCyrilic = charsetCyrilicName;
        charsetLatin = charsetLatinName;
        this.characterTableCodeCyrilic = characterTableCodeCyrilic;
        this.characterTableCodeLatin = characterTableCodeLatin;
        this.endpointAdress = endpointAdress;

    }

    /**
     * Copies all twelve fields, including name, bus location and accessibility. Every field is an
     * immutable String, Integer, Byte or Boolean, so changes to the copy never reach the source.
     */
    public PrinterConfig(PrinterConfig printerConfig) {
        this.vendorId = printerConfig.vendorId;
        this.productId = printerConfig.productId;
        this.characterTableCodeCyrilic = printerConfig.characterTableCodeCyrilic;
        this.characterTableCodeLatin = printerConfig.characterTableCodeLatin;
        this.charsetCyrilic = printerConfig.charsetCyrilic;
        this.charsetLatin = printerConfig.charsetLatin;
        this.endpointAdress = printerConfig.endpointAdress;
        this.productString = printerConfig.productString;
        this.busNumber = printerConfig.busNumber;
        this.deviceAddress = printerConfig.deviceAddress;
        this.deviceAccessible = printerConfig.deviceAccessible;
        this.PrinterName = printerConfig.PrinterName;
    }

    public String getProductString() {
        return productString;
    }

    public void setProductString(String productString) {
        this.productString = productString;
    }

    public Integer getBusNumber() {
        return busNumber;
    }

    public void setBusNumber(Integer busNumber) {
        this.busNumber = busNumber;
    }

    public Integer getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(Integer deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public Boolean getDeviceAccessible() {
        return deviceAccessible;
    }

    public void setDeviceAccessible(Boolean deviceAccessible) {
        this.deviceAccessible = deviceAccessible;
    }

    /**
     * Ignores name, charsets, endpoint and accessibility. Each check calls equals on this object's
     * field, so those four fields must be non-null here; null values in the argument just give
     * false. Example: two printers with the same vendor and product ids, one on bus 1 and one on
     * bus 2, differ at the first check.
     */
    public boolean samePrinterConfig(PrinterConfig printerConfig)
    {
        if(!this.busNumber.equals(printerConfig.getBusNumber()))
        {
            return false;
        }
        if(!this.deviceAddress.equals(printerConfig.getDeviceAddress()))
        {
            return false;
        }
        if(!this.productId.equals(printerConfig.getProductId()))
        {
            return false;
        }
        if(!this.vendorId.equals(printerConfig.getVendorId()))
        {
            return false;
        }
        return true;
    }
    /**
     * Gives JAXB the no-argument constructor it needs for unmarshalling; every field starts null
     * except deviceAccessible.
     */
    public PrinterConfig()
    {
    }

    /**
     * Maps to the PrinterName element; the setter writes the capitalised PrinterName field.
     */
    @XmlElement(name = "PrinterName")
    public String getPrinterName() {
        return PrinterName;
    }

    public void setPrinterName(String printerName) {
        PrinterName = printerName;
    }
}
