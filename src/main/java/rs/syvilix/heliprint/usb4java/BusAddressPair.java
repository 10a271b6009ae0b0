/*
 * Holds a bus number and a device address as one pair; both stay null until set, the same two
 * values PrinterConfig compares in samePrinterConfig.
 */
package rs.syvilix.heliprint.usb4java;

public class BusAddressPair {
    private Integer busNumber;
    private Integer deviceAddress;

    public Integer getBusNumber() {
        return busNumber;
    }


    public Integer getDeviceAddress() {
        return deviceAddress;
    }

    public void setBusNumber(final Integer busNumber) {
        this.busNumber = busNumber;
    }

    public void setDeviceAddress(final Integer deviceAddress) {
        this.deviceAddress = deviceAddress;
    }
}
