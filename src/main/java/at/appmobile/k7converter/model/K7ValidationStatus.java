/*
 * Validation outcome values; declaration order fixes each value's ordinal().
 */
package at.appmobile.k7converter.model;

public enum K7ValidationStatus {
    OK,
    WARNUNG,
    FEHLER,
    NICHT_PRUEFBAR
}
