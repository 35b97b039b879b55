package at.appmobile.k7converter.model;

/**
 * One message of a conversion run, shown on the Report sheet.
 */
public class K7LogEntry {

    /**
     * Final fields and no setters. K7ConverterUi prints an entry as level | step | message.
     */
    private final K7LogLevel level;
    private final String step;
    private final String message;

    public K7LogEntry(K7LogLevel level, String step, String message) {
        this.level = level;
        this.step = step;
        this.message = message;
    }

    public K7LogLevel getLevel() {
        return level;
    }

    public String getStep() {
        return step;
    }

    public String getMessage() {
        return message;
    }
}
