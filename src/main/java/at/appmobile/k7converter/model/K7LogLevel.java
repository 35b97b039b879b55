/*
 * Severity of a log entry; QuantityFormulaSupport logs formula deviations as WARN.
 */
package at.appmobile.k7converter.model;

public enum K7LogLevel {
    INFO,
    WARN,
    ERROR
}
