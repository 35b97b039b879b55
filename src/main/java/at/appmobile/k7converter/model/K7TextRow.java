package at.appmobile.k7converter.model;

/**
 * Free text line of a position that carries no recognised amounts.
 */
public class K7TextRow {

    /**
     * Mutable, unlike K7LogEntry; the constructor accepts null.
     */
    private String text;

    public K7TextRow(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
