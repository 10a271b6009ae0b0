/*
 * Transliterates Serbian Cyrillic to Latin, one character at a time, by a position lookup between
 * two parallel tables.
 */
package rs.syvilix.heliprint.util;

public final class Utils {
    private static final String CYRILIC = "АБВГДЂЕЖЗИЈКЛЉМНЊОПРСТЋУФХЦЧЏШабвгдђежзијклљмнњопрстћуфхцчџш";
    /**
     * Must stay aligned with CYRILIC index by index, 60 entries with capitals first; Љ sits at
     * index 13, so it becomes "Lj".
     */
    private static final String[] LATIN = {"A", "B", "V", "G", "D", "Đ", "E", "Ž", "Z", "I", "J", "K", "L", "Lj", "M",
            "N", "Nj", "O", "P", "R", "S", "T", "Ć", "U", "F", "H", "C", "Č", "Dž", "Š", "a", "b", "v", "g", "d", "đ", "e",
            "ž", "z", "i", "j", "k", "l", "lj", "m", "n", "nj", "o", "p", "r", "s", "t", "ć", "u", "f", "h", "c", "č",
            "dž", "š"};

    /**
     * Serbian Cyrillic to Latin; every other character stays as it is.
     */
    public static String cyrilicToLatin(String text) {
        StringBuilder latin = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Characters not in the table get -1 and are copied unchanged; capital digraphs give
            // mixed case, so "ЉУБ" becomes "LjUB".
            int index = CYRILIC.indexOf(c);
            latin.append(index < 0 ? String.valueOf(c) : LATIN[index]);
        }
        return latin.toString();
    }
}
