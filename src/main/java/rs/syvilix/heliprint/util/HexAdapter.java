/*
 * JAXB adapter that reads an integer as hex when it has a 0x prefix and as decimal otherwise, and
 * writes it back as 0x-prefixed lowercase hex.
 */
package rs.syvilix.heliprint.util;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class HexAdapter extends XmlAdapter<String, Integer> {
    @Override
    public Integer unmarshal(String value) throws Exception {
        // Only lowercase 0x is matched, so "0x1F" and "31" both give 31.
        if (value.startsWith("0x")) {
            value = value.substring(2);
            return Integer.parseInt(value, 16);
        } else {
            return Integer.parseInt(value);
        }
    }

    @Override
    public String marshal(Integer value) throws Exception {
        return "0x" + Integer.toHexString(value);
    }
}
