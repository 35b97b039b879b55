/*
 * Holds one parsed detail line of a position as a mutable bean with one getter and setter per
 * field. String fields keep recognised texts. Boxed Double fields keep amounts, where null stands
 * for an amount that was not found rather than zero. Besides the row's values, it keeps a quantity
 * formula together with the quantity the PDF prints for it, both as a number and in its printed
 * form. Two primitive flags record whether the cost came from a PDF fallback and whether the row
 * counts toward its position's cost.
 */
package at.appmobile.k7converter.model;

/**
 * One detail row of a position (wage, equipment or material line); numeric fields are boxed so a
 * null means the value was not recognised.
 */
public class K7DetailRow {

    private String type;
    private String articleNumber;
    private String description;
    private String rawText;
    /**
     * The amounts are boxed, so callers must null-check them before arithmetic; unboxing a null
     * amount throws NullPointerException.
     */
    private Double quantity;
    private String unit;
    private Double pricePerUnit;
    private Double wage;
    private Double other;
    private Double total;
    private String quantityFormula;
    /**
     * Quantity printed in the PDF beside a quantity formula, kept as the control value.
     */
    private Double pdfQuantity;
    /**
     * The raw text and the decimal-place count keep the printed form that a Double alone loses:
     * "2,50" with 2 places becomes just 2.5 in pdfQuantity.
     */
    private String pdfQuantityRaw;
    /**
     * Boxed like the amounts: null means the number of places is unknown.
     */
    private Integer pdfQuantityDecimalPlaces;
    /**
     * Defaults to false. Being primitive, it has no unknown state, unlike the amount fields.
     */
    private boolean pdfCostFallback;
    /**
     * False for UPos sub-rows whose amounts are already contained in a parent row; the
     * manufacturing cost of the position leaves them out.
     */
    private boolean contributesToPositionCost = true;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getArticleNumber() {
        return articleNumber;
    }

    public void setArticleNumber(String articleNumber) {
        this.articleNumber = articleNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRawText() {
        return rawText;
    }

    public void setRawText(String rawText) {
        this.rawText = rawText;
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

    public Double getPricePerUnit() {
        return pricePerUnit;
    }

    public void setPricePerUnit(Double pricePerUnit) {
        this.pricePerUnit = pricePerUnit;
    }

    public Double getWage() {
        return wage;
    }

    public void setWage(Double wage) {
        this.wage = wage;
    }

    public Double getOther() {
        return other;
    }

    public void setOther(Double other) {
        this.other = other;
    }

    public Double getTotal() {
        return total;
    }

    public void setTotal(Double total) {
        this.total = total;
    }

    public String getQuantityFormula() {
        return quantityFormula;
    }

    public void setQuantityFormula(String quantityFormula) {
        this.quantityFormula = quantityFormula;
    }

    public Double getPdfQuantity() {
        return pdfQuantity;
    }

    public void setPdfQuantity(Double pdfQuantity) {
        this.pdfQuantity = pdfQuantity;
    }

    public String getPdfQuantityRaw() {
        return pdfQuantityRaw;
    }

    public void setPdfQuantityRaw(String pdfQuantityRaw) {
        this.pdfQuantityRaw = pdfQuantityRaw;
    }

    public Integer getPdfQuantityDecimalPlaces() {
        return pdfQuantityDecimalPlaces;
    }

    public void setPdfQuantityDecimalPlaces(Integer pdfQuantityDecimalPlaces) {
        this.pdfQuantityDecimalPlaces = pdfQuantityDecimalPlaces;
    }

    public boolean isPdfCostFallback() {
        return pdfCostFallback;
    }

    public void setPdfCostFallback(boolean pdfCostFallback) {
        this.pdfCostFallback = pdfCostFallback;
    }

    public boolean isContributesToPositionCost() {
        return contributesToPositionCost;
    }

    /**
     * The field starts as true, so a row counts toward the position cost unless this setter clears
     * it.
     */
    public void setContributesToPositionCost(boolean contributesToPositionCost) {
        this.contributesToPositionCost = contributesToPositionCost;
    }
}
