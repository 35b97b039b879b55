/*
 * Carries the outcome of one PDF conversion: the file and parser names, the extracted text lines,
 * the parsed positions, the run log and the four values of the total check. The three lists start
 * empty rather than null, so callers can add to them without setting them first. Their setters
 * replace the list object itself. ParserValidationService fills the parser name and the
 * total-check fields after parsing.
 */
package at.appmobile.k7converter.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of parsing one K7 PDF: its positions, the log of the run and the sum check.
 */
public class K7Document {

    private String sourceFileName;
    private String parserName;
    /**
     * Passing null to a list setter removes the empty default, and loops such as validate's over
     * getPositions would then fail.
     */
    private List<String> rawLines = new ArrayList<>();
    private List<K7Position> positions = new ArrayList<>();
    private List<K7LogEntry> logs = new ArrayList<>();

    /**
     * Null means no total line was found in the PDF. The validation then also leaves the
     * difference null and sets the status to NICHT_PRUEFBAR.
     */
    private Double expectedPdfTotal;
    /**
     * Stored already rounded to cents by ParserValidationService.
     */
    private Double parsedPositionTotal;
    private Double validationDifference;
    private K7ValidationStatus validationStatus;

    public String getSourceFileName() {
        return sourceFileName;
    }

    public void setSourceFileName(String sourceFileName) {
        this.sourceFileName = sourceFileName;
    }

    public String getParserName() {
        return parserName;
    }

    public void setParserName(String parserName) {
        this.parserName = parserName;
    }

    public List<String> getRawLines() {
        return rawLines;
    }

    public void setRawLines(List<String> rawLines) {
        this.rawLines = rawLines;
    }

    public List<K7Position> getPositions() {
        return positions;
    }

    public void setPositions(List<K7Position> positions) {
        this.positions = positions;
    }

    public List<K7LogEntry> getLogs() {
        return logs;
    }

    public void setLogs(List<K7LogEntry> logs) {
        this.logs = logs;
    }

    public Double getExpectedPdfTotal() {
        return expectedPdfTotal;
    }

    public void setExpectedPdfTotal(Double expectedPdfTotal) {
        this.expectedPdfTotal = expectedPdfTotal;
    }

    public Double getParsedPositionTotal() {
        return parsedPositionTotal;
    }

    public void setParsedPositionTotal(Double parsedPositionTotal) {
        this.parsedPositionTotal = parsedPositionTotal;
    }

    public Double getValidationDifference() {
        return validationDifference;
    }

    public void setValidationDifference(Double validationDifference) {
        this.validationDifference = validationDifference;
    }

    public K7ValidationStatus getValidationStatus() {
        return validationStatus;
    }

    public void setValidationStatus(K7ValidationStatus validationStatus) {
        this.validationStatus = validationStatus;
    }
}
