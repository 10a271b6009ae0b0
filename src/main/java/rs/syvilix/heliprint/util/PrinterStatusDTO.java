/*
 * Mutable holder pairing a naziv string with a dostupan Boolean. It has no no-argument
 * constructor, so both values are passed in when created and can be changed later through setters.
 */
package rs.syvilix.heliprint.util;

public class PrinterStatusDTO {

    private String naziv;
    private Boolean dostupan;


    public String getNaziv() {
        return naziv;
    }
    public Boolean getDostupan() {
        return dostupan;
    }
    public void setNaziv(final String naziv) {
        this.naziv = naziv;
    }
    public void setDostupan(final Boolean dostupan) {
        this.dostupan = dostupan;
    }
    public PrinterStatusDTO(final String naziv, final Boolean dostupan) {
        this.naziv = naziv;
        this.dostupan = dostupan;
    }

}
