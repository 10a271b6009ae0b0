/*
 * One piece of content inside a ReklamaDto. It has an integer type code, a Long display-order
 * value, text, and a Base64 image string; all four stay null until set.
 */
package rs.syvilix.heliprint.print;

public class ReklamaSadrzajDto {
    /**
     * ReklamaTipSadrzaja.valueOf(Integer) maps the codes 0, 1 and 2 to its constants.
     */
    private Integer tip;
    private Long prikazniRedosled;
    private String tekst;
    private String slikaBase64;

    public Integer getTip() {
        return tip;
    }
    public Long getPrikazniRedosled() {
        return prikazniRedosled;
    }

    public String getTekst() {
        return tekst;
    }

    public String getSlikaBase64() {
        return slikaBase64;
    }

    public void setTip(final Integer tip) {
        this.tip = tip;
    }

    public void setPrikazniRedosled(final Long prikazniRedosled) {
        this.prikazniRedosled = prikazniRedosled;
    }

    public void setTekst(final String tekst) {
        this.tekst = tekst;
    }

    public void setSlikaBase64(final String slikaBase64) {
        this.slikaBase64 = slikaBase64;
    }
}
