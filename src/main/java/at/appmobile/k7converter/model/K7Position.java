/*
 * Mutable model of one parsed position: number, title, quantity and unit, three wage/other/total
 * price groups, processing flags, its detail and text rows, and recognition results. Prices and
 * quantity are boxed Double, so null means never set, as distinct from 0. The row and warning
 * lists start empty, but getters return the live lists and setters store whatever list they
 * receive, including null. addRecognitionWarning is the one method with logic, keeping warnings
 * free of blank entries and exact duplicates.
 */
package at.appmobile.k7converter.model;

import java.util.ArrayList;
import java.util.List;

public class K7Position {

    private String number;
    private String title;
    private Double quantity;
    private String unit;

    /**
     * Each group holds wage, other and total as separate nullable values; nothing here checks that
     * wage plus other equals total.
     */
    private Double roundingWage;
    private Double roundingOther;
    private Double roundingTotal;
    private Double unitPriceWage;
    private Double unitPriceOther;
    private Double unitPriceTotal;
    private Double positionPriceWage;
    private Double positionPriceOther;
    private Double positionPriceTotal;

    /**
     * These flags default to false and have no effect inside this class; only code that reads them
     * acts on them.
     */
    private boolean suppressSyntheticResidualSurcharge;
    private boolean preserveDetailCostPrecision;
    private boolean validatedCostHierarchy;

    /**
     * A list set to null stays null; QuantityFormulaSupport.evaluate skips a position whose detail
     * row list is null.
     */
    private List<K7DetailRow> detailRows = new ArrayList<>();
    private List<K7TextRow> textRows = new ArrayList<>();

    /**
     * New positions start as fully recognised, OK with score 100; the setter does not clamp the
     * score.
     */
    private K7PositionStatus recognitionStatus = K7PositionStatus.OK;
    private int confidenceScore = 100;
    private List<String> recognitionWarnings = new ArrayList<>();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Double getQuantity() {
        return quantity;
    }

    public void setQuantity(Double quantity) {
        this.quantity = quantity;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public Double getRoundingWage() {
        return roundingWage;
    }

    public void setRoundingWage(Double roundingWage) {
        this.roundingWage = roundingWage;
    }

    public Double getRoundingOther() {
        return roundingOther;
    }

    public void setRoundingOther(Double roundingOther) {
        this.roundingOther = roundingOther;
    }

    public Double getRoundingTotal() {
        return roundingTotal;
    }

    public void setRoundingTotal(Double roundingTotal) {
        this.roundingTotal = roundingTotal;
    }

    public Double getUnitPriceWage() {
        return unitPriceWage;
    }

    public void setUnitPriceWage(Double unitPriceWage) {
        this.unitPriceWage = unitPriceWage;
    }

    public Double getUnitPriceOther() {
        return unitPriceOther;
    }

    public void setUnitPriceOther(Double unitPriceOther) {
        this.unitPriceOther = unitPriceOther;
    }

    public Double getUnitPriceTotal() {
        return unitPriceTotal;
    }

    public void setUnitPriceTotal(Double unitPriceTotal) {
        this.unitPriceTotal = unitPriceTotal;
    }

    public Double getPositionPriceWage() {
        return positionPriceWage;
    }

    public void setPositionPriceWage(Double positionPriceWage) {
        this.positionPriceWage = positionPriceWage;
    }

    public Double getPositionPriceOther() {
        return positionPriceOther;
    }

    public void setPositionPriceOther(Double positionPriceOther) {
        this.positionPriceOther = positionPriceOther;
    }

    public Double getPositionPriceTotal() {
        return positionPriceTotal;
    }

    public void setPositionPriceTotal(Double positionPriceTotal) {
        this.positionPriceTotal = positionPriceTotal;
    }

    public boolean isSuppressSyntheticResidualSurcharge() {
        return suppressSyntheticResidualSurcharge;
    }

    public void setSuppressSyntheticResidualSurcharge(boolean suppressSyntheticResidualSurcharge) {
        this.suppressSyntheticResidualSurcharge = suppressSyntheticResidualSurcharge;
    }

    public boolean isPreserveDetailCostPrecision() {
        return preserveDetailCostPrecision;
    }

    public void setPreserveDetailCostPrecision(boolean preserveDetailCostPrecision) {
        this.preserveDetailCostPrecision = preserveDetailCostPrecision;
    }

    public boolean isValidatedCostHierarchy() {
        return validatedCostHierarchy;
    }

    public void setValidatedCostHierarchy(boolean validatedCostHierarchy) {
        this.validatedCostHierarchy = validatedCostHierarchy;
    }

    /**
     * Returns the backing list itself, so rows added through it change this position.
     */
    public List<K7DetailRow> getDetailRows() {
        return detailRows;
    }

    public void setDetailRows(List<K7DetailRow> detailRows) {
        this.detailRows = detailRows;
    }

    public List<K7TextRow> getTextRows() {
        return textRows;
    }

    public void setTextRows(List<K7TextRow> textRows) {
        this.textRows = textRows;
    }

    public K7PositionStatus getRecognitionStatus() {
        return recognitionStatus;
    }

    public void setRecognitionStatus(K7PositionStatus recognitionStatus) {
        this.recognitionStatus = recognitionStatus;
    }

    public int getConfidenceScore() {
        return confidenceScore;
    }

    public void setConfidenceScore(int confidenceScore) {
        this.confidenceScore = confidenceScore;
    }

    public List<String> getRecognitionWarnings() {
        return recognitionWarnings;
    }

    public void setRecognitionWarnings(List<String> recognitionWarnings) {
        this.recognitionWarnings = recognitionWarnings;
    }

    /**
     * Null or blank warnings are ignored, and a list nulled through the setter is recreated.
     * Duplicates are found with String.equals, so adding A twice stores it once while a is a
     * separate entry.
     */
    public void addRecognitionWarning(String warning) {
        if (warning == null || warning.isBlank()) {
            return;
        }
        if (recognitionWarnings == null) {
            recognitionWarnings = new ArrayList<>();
        }
        if (!recognitionWarnings.contains(warning)) {
            recognitionWarnings.add(warning);
        }
    }
}
