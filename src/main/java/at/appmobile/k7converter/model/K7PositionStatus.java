/*
 * Recognition states for a position; K7Position starts every position at OK.
 */
package at.appmobile.k7converter.model;

public enum K7PositionStatus {
    OK,
    UNSICHER,
    FEHLT_GESAMTBETRAG,
    NUR_EINHEITSPREIS_ERKANNT,
    POSITION_NICHT_BEKANNT
}
