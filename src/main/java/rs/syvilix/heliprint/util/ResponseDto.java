/*
 * Mutable holder for an error flag and a poruka string. It has only the default constructor, so
 * both stay null until their setters are called.
 */
package rs.syvilix.heliprint.util;

public class ResponseDto {
    private Boolean error;
    private String poruka;

    public Boolean getError() {
        return error;
    }
    public String getPoruka() {
        return poruka;
    }
    public void setError(final Boolean error) {
        this.error = error;
    }
    public void setPoruka(final String poruka) {
        this.poruka = poruka;
    }
}
