package rs.syvilix.heliprint.print;

import java.util.Objects;

/**
 * Key of a printer's recorded state: vendor id, product id, bus number and device address. Any of
 * them may be null.
 */
public class PrinterConfigKey {
    private final Integer vendorId;
    private final Integer productId;
    private final Integer busNumber;
    private final Integer deviceAddress;

    public PrinterConfigKey(Integer vendorId, Integer productId, Integer busNumber, Integer deviceAddress) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.busNumber = busNumber;
        this.deviceAddress = deviceAddress;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PrinterConfigKey))
            return false;
        PrinterConfigKey key = (PrinterConfigKey) o;
        return Objects.equals(vendorId, key.vendorId) && Objects.equals(productId, key.productId)
                && Objects.equals(busNumber, key.busNumber) && Objects.equals(deviceAddress, key.deviceAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(vendorId, productId, busNumber, deviceAddress);
    }
}
