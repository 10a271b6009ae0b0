/*
 * Data carrier for one incoming receipt. It holds the journal text, a verification URL, two
 * Boolean flags and four lists of ReklamaDto, each ReklamaDto holding ordered ReklamaSadrzajDto
 * items. Every getter and setter reads or stores the field reference directly, with no copying or
 * checks.
 */
package rs.syvilix.heliprint.print;

import java.util.List;

public class RacunReciveDto {
    private String journal;
    private String verificationUrl;
    /**
     * Boolean wrappers, so both flags may be null when a value was never set, and callers unboxing
     * them must allow for that.
     */
    private Boolean jeFiskalni;
    private Boolean dodajeSePotpisKupca;
    /**
     * None of the four lists is initialised, so each getter returns null until its setter runs.
     * Callers must test for null before iterating.
     */
    private List<ReklamaDto> reklamePre;
    private List<ReklamaDto> reklameIznad;
    private List<ReklamaDto> reklameIspod;
    private List<ReklamaDto> reklamePosle;

    public String getJournal() {
        return journal;
    }

    public String getVerificationUrl() {
        return verificationUrl;
    }

    public Boolean getJeFiskalni() { return jeFiskalni; }

    public Boolean getDodajeSePotpisKupca() {
        return dodajeSePotpisKupca;
    }

    public List<ReklamaDto> getReklamePre() {
        return reklamePre;
    }

    public List<ReklamaDto> getReklameIznad() {
        return reklameIznad;
    }

    public List<ReklamaDto> getReklameIspod() {
        return reklameIspod;
    }

    public List<ReklamaDto> getReklamePosle() {
        return reklamePosle;
    }

    public void setJournal(final String journal) {
        this.journal = journal;
    }

    public void setVerificationUrl(final String verificationUrl) {
        this.verificationUrl = verificationUrl;
    }

    public void setJeFiskalni(final Boolean jeFiskalni) {
        this.jeFiskalni = jeFiskalni;
    }

    public void setDodajeSePotpisKupca(final Boolean dodajeSePotpisKupca) {
        this.dodajeSePotpisKupca = dodajeSePotpisKupca;
    }

    public void setReklamePre(final List<ReklamaDto> reklamePre) {
        this.reklamePre = reklamePre;
    }

    public void setReklameIznad(final List<ReklamaDto> reklameIznad) {
        this.reklameIznad = reklameIznad;
    }

    public void setReklameIspod(final List<ReklamaDto> reklameIspod) {
        this.reklameIspod = reklameIspod;
    }

    public void setReklamePosle(final List<ReklamaDto> reklamePosle) {
        this.reklamePosle = reklamePosle;
    }
}
