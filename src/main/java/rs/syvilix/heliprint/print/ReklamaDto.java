/*
 * One entry inside a receipt's lists. It carries a Long display-order value and a list of
 * ReklamaSadrzajDto items; both are null until set.
 */
package rs.syvilix.heliprint.print;

import java.util.List;

public class ReklamaDto {
    private Long prikazniRedosled;
    private List<ReklamaSadrzajDto> sadrzaj;

    public Long getPrikazniRedosled() {
        return prikazniRedosled;
    }
    public List<ReklamaSadrzajDto> getSadrzaj() {
        return sadrzaj;
    }

    public void setPrikazniRedosled(final Long prikazniRedosled) {
        this.prikazniRedosled = prikazniRedosled;
    }

    public void setSadrzaj(final List<ReklamaSadrzajDto> sadrzaj) {
        this.sadrzaj = sadrzaj;
    }
}
