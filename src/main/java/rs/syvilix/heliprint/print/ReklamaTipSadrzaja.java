/*
 * Content kinds with integer ids 0, 1 and 2, each carrying a description string.
 */
package rs.syvilix.heliprint.print;

public enum ReklamaTipSadrzaja {
    TEKST(0, "Tekstualni sadržaj"),
    BAR_KOD(1, "Sadžaj koji se prikazuje kao bar-kod."),
    SLIKA(2, "Slika.");

    private Integer id;
    private String opis;

    ReklamaTipSadrzaja(int id, String opis) {
        this.id = id;
        this.opis = opis;
    }

    /**
     * Overloads the generated valueOf(String). Any id outside 0–2, e.g. 7, falls back to TEKST.
     * Switching on an Integer unboxes it, so a null id throws NullPointerException.
     */
    public static ReklamaTipSadrzaja valueOf(Integer id) {
        switch (id) {
            case 0: return TEKST;
            case 1: return BAR_KOD;
            case 2: return SLIKA;
            default: return TEKST;
        }
    }

    public Integer getId() {
        return id;
    }

    public String getOpis() {
        return opis;
    }
}
