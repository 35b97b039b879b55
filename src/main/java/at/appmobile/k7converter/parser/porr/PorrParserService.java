/*
 * Turns the text lines of a printed price-calculation sheet into a K7Document of numbered
 * positions with quantity, unit, prices and text rows. parse reads the lines once and keeps three
 * pieces of state: the position currently receiving detail lines, a pending position whose number
 * has been seen but not yet its quantity and unit, and a short list of title fragments collected
 * after a "***" line. A position is created once number, quantity and unit are known. Later lines
 * fill in its rounding and price values or become its text rows, until a section heading, a "***"
 * line or the next position ends it.
 */
package at.appmobile.k7converter.parser.porr;

import at.appmobile.k7converter.model.K7Document;
import at.appmobile.k7converter.model.K7LogEntry;
import at.appmobile.k7converter.model.K7LogLevel;
import at.appmobile.k7converter.model.K7Position;
import at.appmobile.k7converter.model.K7TextRow;
import at.appmobile.k7converter.parser.common.K7Parser;
import at.appmobile.k7converter.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PorrParserService implements K7Parser {

    /**
     * A complete position line has a number of four two-digit groups each ending in a dot, a
     * title, a quantity and a unit. The quantity may be signed and may contain dots and commas.
     * The unit allows letters, umlauts, ², ³, / and %, but no digits. Example: "01.02.03.04.
     * Schacht 12,5 m".
     */
    private static final Pattern POSITION_PATTERN =
            Pattern.compile("^(\\d{2}\\.\\d{2}\\.\\d{2}\\.\\d{2}\\.)\\s+(.+?)\\s+([-]?\\d[\\d\\.,]*)\\s+([A-Za-zÄÖÜäöü²³/%]+)$");

    private static final Pattern POSITION_NUMBER_ONLY_PATTERN =
            Pattern.compile("^(\\d{2}\\.\\d{2}\\.\\d{2}\\.\\d{2}\\.)$");
    /**
     * Matches a position number followed by any text; parse uses it to split a pending buffer into
     * the number and a title prefix.
     */
    private static final Pattern POSITION_START_PATTERN =
            Pattern.compile("^(\\d{2}\\.\\d{2}\\.\\d{2}\\.\\d{2}\\.)\\s+(.+)$");
    /**
     * A number followed directly by quantity and unit carries no title, so the title must come
     * from fragments collected earlier.
     */
    private static final Pattern POSITION_WITHOUT_TITLE_PATTERN =
            Pattern.compile("^(\\d{2}\\.\\d{2}\\.\\d{2}\\.\\d{2}\\.)\\s+([-]?\\d[\\d\\.,]*)\\s+([A-Za-zÄÖÜäöü²³/%]+)$");
    /**
     * If the text after a position number already ends in quantity and unit, the line is complete
     * and is not held as pending.
     */
    private static final Pattern POSITION_END_PATTERN =
            Pattern.compile("^(.+?)\\s+([-]?\\d[\\d\\.,]*)\\s+([A-Za-zÄÖÜäöü²³/%]+)$");
    /**
     * Shape of a continuation line that ends a wrapped title and adds the quantity and unit, e.g.
     * "erneuert 12,5 m".
     */
    private static final Pattern QUANTITY_UNIT_LINE_PATTERN =
            Pattern.compile("^(.+?)\\s+([-]?\\d[\\d\\.,]*)\\s+([A-Za-zÄÖÜäöü²³/%]+)$");

    /**
     * Section headings have three groups. A four-group position number can never match here,
     * because after "01.02.03." comes "04." rather than whitespace.
     */
    private static final Pattern SECTION_PATTERN =
            Pattern.compile("^(\\d{2}\\.\\d{2}\\.\\d{2}\\.)\\s+.+$");

    /**
     * The three numbers are read in order as wage, other and total rounding.
     */
    private static final Pattern ROUNDING_PATTERN =
            Pattern.compile("^Rundungsausgleich\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)$");

    private static final Pattern NUMBER_PATTERN =
            Pattern.compile("[-]?\\d[\\d\\.,]*");

    private static final boolean DEBUG_POSITIONS = false;

    @Override
    public String getParserName() {
        return "PORR";
    }

    @Override
    public boolean supports(String sourceFileName, List<String> lines) {
        // A null file name counts as empty, so only the line markers can decide.
        String lowerFileName = sourceFileName == null ? "" : sourceFileName.toLowerCase(Locale.ROOT);

        if (lowerFileName.contains("porr")) {
            return true;
        }

        // Markers are tested on the untrimmed lines, unlike isIgnorablePorrLine, which trims
        // first.
        return lines.stream().anyMatch(this::looksLikePorrMarker);
    }

    @Override
    public K7Document parse(String sourceFileName, List<String> lines) {
        K7Document document = new K7Document();
        document.setSourceFileName(sourceFileName);
        document.setRawLines(new ArrayList<>(lines));

        K7Position currentPosition = null;
        // These title fragments are used only when a position line carries no title of its own.
        // The flag allows collection only after a "***" line and stops it once a position or
        // section appears.
        final var pendingTitleBeforeNumber = new ArrayList<String>();
        boolean collectingTitleBeforeNumber = false;

        // Buffer for a position whose number line arrived without quantity and unit; later lines
        // are joined to it until it parses.
        PendingPosition pendingPosition = null;

        for (String line : lines) {
            // Letterhead and legend lines are dropped before any state changes, so they can never
            // close a pending position or become text rows.
            if (line == null || line.isBlank() || isIgnorablePorrLine(line)) {
                continue;
            }

            // A "***" line ends the current and pending positions and starts a fresh collection of
            // title fragments.
            if (line.startsWith("***")) {
                currentPosition = null;
                pendingPosition = null;
                pendingTitleBeforeNumber.clear();
                collectingTitleBeforeNumber = true;
                continue;
            }

            // The line alone is tried first; the pending buffer is consulted only when this fails.
            ParsedPosition parsedPosition = tryParsePosition(line, pendingTitleBeforeNumber);

            if (parsedPosition == null && pendingPosition != null) {
                Matcher quantityUnitMatcher = QUANTITY_UNIT_LINE_PATTERN.matcher(line);
                if (quantityUnitMatcher.matches()) {
                    final String pendingText = pendingPosition.getCombinedText().trim();
                    final Matcher startMatcher = POSITION_START_PATTERN.matcher(pendingText);

                    final String number;
                    final String titlePrefix;
                    if (startMatcher.matches()) {
                        number = startMatcher.group(1);
                        titlePrefix = startMatcher.group(2).trim();
                    } else if (POSITION_NUMBER_ONLY_PATTERN.matcher(pendingText).matches()) {
                        number = pendingText;
                        titlePrefix = "";
                    } else {
                        number = null;
                        titlePrefix = "";
                    }

                    // Example: pending "01.02.03.04. Schacht" and line "erneuert 12,5 m" give
                    // number "01.02.03.04.", title "Schacht erneuert" and unit "m". The text
                    // "12,5" is passed to NumberUtils.parseFlexibleDecimal.
                    if (number != null) {
                        final String titleSuffix = quantityUnitMatcher.group(1).trim();
                        final String fullTitle = (titlePrefix + " " + titleSuffix).trim();
                        parsedPosition = new ParsedPosition(
                                number,
                                fullTitle,
                                NumberUtils.parseFlexibleDecimal(quantityUnitMatcher.group(2)),
                                quantityUnitMatcher.group(3)
                        );
                        pendingPosition = null;
                    } else {
                        // When the buffer does not start with a position number, the line is
                        // simply appended and the whole buffer is parsed again.
                        pendingPosition.append(line);
                        parsedPosition = tryParsePosition(pendingPosition.getCombinedText(), pendingTitleBeforeNumber);
                        if (parsedPosition != null) {
                            pendingPosition = null;
                        }
                    }
                } else {
                    // Example: pending "01.02.03.04." plus "12,5 m" gives "01.02.03.04. 12,5 m".
                    // This matches POSITION_WITHOUT_TITLE_PATTERN, so the title is taken from the
                    // collected fragments.
                    pendingPosition.append(line);
                    parsedPosition = tryParsePosition(pendingPosition.getCombinedText(), pendingTitleBeforeNumber);
                    if (parsedPosition != null) {
                        pendingPosition = null;
                    }
                }
            }

            if (parsedPosition != null) {
                currentPosition = new K7Position();
                currentPosition.setNumber(parsedPosition.number);
                currentPosition.setTitle(parsedPosition.title);
                currentPosition.setQuantity(parsedPosition.quantity);
                currentPosition.setUnit(parsedPosition.unit);

                document.getPositions().add(currentPosition);
                // The fragments are spent on this position and must not be reused as the title of
                // the next one.
                pendingTitleBeforeNumber.clear();
                collectingTitleBeforeNumber = false;
                continue;
            }

            // A new number line replaces any pending buffer; the text gathered so far is
            // discarded.
            if (isPositionNumberOnly(line)) {
                pendingPosition = new PendingPosition(line);
                continue;
            }

            if (isPositionStartWithoutQuantity(line)) {
                pendingPosition = new PendingPosition(line);
                continue;
            }

            if (pendingPosition != null) {
                // A section heading abandons the pending buffer without creating a position.
                if (SECTION_PATTERN.matcher(line).matches()) {
                    pendingPosition = null;
                    currentPosition = null;
                    continue;
                }

                if (isPositionNumberOnly(line) || isPositionStartWithoutQuantity(line)) {
                    pendingPosition = new PendingPosition(line);
                    continue;
                }

                // PORR-Positionen koennen ueber mehrere Zeilen laufen.
                // Waehrend eine Positionsnummer offen ist, duerfen einzelne
                // Wort-Zeilen wie "AA", "Schacht" oder "erneuert" nicht als
                // neuer Positionstitel verwendet und auch nicht als Text in
                // die vorige Position geschrieben werden.
                continue;
            }

            // Lines after a section heading belong to no position until a new position line
            // appears.
            if (SECTION_PATTERN.matcher(line).matches()) {
                currentPosition = null;
                pendingTitleBeforeNumber.clear();
                collectingTitleBeforeNumber = false;
                continue;
            }

            if (currentPosition == null) {
                // Only the four most recent fragments are kept, so a long preamble before the
                // number contributes just its last lines to the title.
                if (collectingTitleBeforeNumber && isUsefulPorrTitleFragment(line)) {
                    pendingTitleBeforeNumber.add(line.trim());
                    if (pendingTitleBeforeNumber.size() > 4) {
                        pendingTitleBeforeNumber.remove(0);
                    }
                }
                continue;
            }

            Matcher roundingMatcher = ROUNDING_PATTERN.matcher(line);
            if (roundingMatcher.matches()) {
                currentPosition.setRoundingWage(NumberUtils.parseFlexibleDecimal(roundingMatcher.group(1)));
                currentPosition.setRoundingOther(NumberUtils.parseFlexibleDecimal(roundingMatcher.group(2)));
                currentPosition.setRoundingTotal(NumberUtils.parseFlexibleDecimal(roundingMatcher.group(3)));
                continue;
            }

            // With fewer than three numbers the line falls through and is kept as a text row.
            if (line.startsWith("Einheitspreis je ")) {
                List<Double> values = extractTrailingNumbers(line, 3);
                if (values.size() == 3) {
                    currentPosition.setUnitPriceWage(values.get(0));
                    currentPosition.setUnitPriceOther(values.get(1));
                    currentPosition.setUnitPriceTotal(values.get(2));
                    continue;
                }
            }

            if (line.startsWith("Gesamtbetrag für ")) {
                List<Double> values = extractTrailingNumbers(line, 3);
                if (values.size() == 3) {
                    // Prices derived from these totals overwrite any unit prices already set from
                    // an "Einheitspreis je" line.
                    applyPdfPositionTotals(currentPosition, values.get(0), values.get(1), values.get(2));
                    continue;
                }
            }

            // Any line not recognized above becomes a text row of the current position.
            currentPosition.getTextRows().add(new K7TextRow(line));
        }

        addSummaryLogs(document);
        return document;
    }

    /**
     * The positions that parse finds, each as number and title, in order.
     */
    public List<String> extractPositions(List<String> lines) {
        // Runs the full parse with no file name, so the result also reflects the section, "***"
        // and pending-line rules.
        List<String> result = new ArrayList<>();
        for (K7Position position : parse(null, lines).getPositions()) {
            result.add(position.getNumber() + " " + position.getTitle());
        }
        return result;
    }

    /**
     * The titled pattern is tried first. A line that has both title and quantity therefore never
     * takes its title from the collected fragments.
     */
    private ParsedPosition tryParsePosition(String line, List<String> pendingTitleBeforeNumber) {
        var directMatcher = POSITION_PATTERN.matcher(line);
        if (directMatcher.matches()) {
            return new ParsedPosition(
                    directMatcher.group(1),
                    directMatcher.group(2).trim(),
                    NumberUtils.parseFlexibleDecimal(directMatcher.group(3)),
                    directMatcher.group(4)
            );
        }

        var noTitleMatcher = POSITION_WITHOUT_TITLE_PATTERN.matcher(line);
        if (noTitleMatcher.matches()) {
            // With no collected fragments, a fixed German placeholder asking for manual checking
            // becomes the title.
            final String title = buildPendingTitle(pendingTitleBeforeNumber);
            return new ParsedPosition(
                    noTitleMatcher.group(1),
                    title.isBlank() ? "Position nicht bekannt - bitte manuell prüfen" : title,
                    NumberUtils.parseFlexibleDecimal(noTitleMatcher.group(2)),
                    noTitleMatcher.group(3)
            );
        }

        return null;
    }

    private String buildPendingTitle(List<String> pendingTitleBeforeNumber) {
        if (pendingTitleBeforeNumber == null || pendingTitleBeforeNumber.isEmpty()) {
            return "";
        }

        // Fragments are joined with single spaces and internal whitespace runs are collapsed.
        return String.join(" ", pendingTitleBeforeNumber)
                .replaceAll("\\s+", " ")
                .trim();
    }

    private boolean isUsefulPorrTitleFragment(String line) {
        if (line == null) {
            return false;
        }

        final String normalized = line.trim();
        if (normalized.isEmpty()) {
            return false;
        }

        // Rejects price and header lines, lines that start with one of the letters K, A, B, G or T
        // followed by a space, and lines that start with a number.
        if (normalized.startsWith("Rundungsausgleich")
                || normalized.startsWith("Einheitspreis je")
                || normalized.startsWith("Gesamtbetrag")
                || normalized.startsWith("Positionsnummer")
                || normalized.startsWith("BM-Nummer")
                || normalized.matches("^[KABGT]\\s+.*")
                || normalized.matches("^[-]?\\d[\\d\\.,]*\\s+.*")) {
            return false;
        }

        // Normale Positionskopfzeilen enthalten bereits Titel + Menge + Einheit.
        // Diese duerfen nicht als Titel fuer eine nachfolgende Mengenzeile recycelt werden.
        if (POSITION_PATTERN.matcher(normalized).matches()
                || POSITION_WITHOUT_TITLE_PATTERN.matcher(normalized).matches()) {
            return false;
        }

        // Section headings are not title text either.
        if (SECTION_PATTERN.matcher(normalized).matches()) {
            return false;
        }

        return true;
    }

    private boolean isPositionNumberOnly(String line) {
        return POSITION_NUMBER_ONLY_PATTERN.matcher(line).matches();
    }

    private boolean isPositionStartWithoutQuantity(String line) {
        // Section headings are excluded first, because they would also match the start pattern's
        // loose text part.
        if (SECTION_PATTERN.matcher(line).matches()) {
            return false;
        }

        Matcher matcher = POSITION_START_PATTERN.matcher(line);
        if (!matcher.matches()) {
            return false;
        }

        String rest = matcher.group(2);
        return !POSITION_END_PATTERN.matcher(rest).matches();
    }

    /**
     * Collects every numeric token and keeps the last maxCount of them. Example: "Einheitspreis je
     * m 12,00 3,50 15,50" yields 12,00, 3,50 and 15,50. A line with fewer tokens yields an empty
     * list.
     */
    private List<Double> extractTrailingNumbers(String line, int maxCount) {
        List<String> numbers = new ArrayList<>();
        Matcher matcher = NUMBER_PATTERN.matcher(line);

        while (matcher.find()) {
            numbers.add(matcher.group());
        }

        if (numbers.size() < maxCount) {
            return List.of();
        }

        List<Double> result = new ArrayList<>(maxCount);
        for (int i = numbers.size() - maxCount; i < numbers.size(); i++) {
            result.add(NumberUtils.parseFlexibleDecimal(numbers.get(i)));
        }

        return result;
    }

    private void applyPdfPositionTotals(K7Position position, Double wageTotal, Double otherTotal, Double total) {
        if (position == null) {
            return;
        }

        position.setPositionPriceWage(wageTotal);
        position.setPositionPriceOther(otherTotal);
        position.setPositionPriceTotal(total);

        // Unit prices are derived only when the quantity is present and not near zero, which
        // avoids a division by zero. The totals themselves are still stored.
        final Double quantity = position.getQuantity();
        if (quantity == null || Math.abs(quantity) < 0.0000001d) {
            return;
        }

        // Example: total 155 and quantity 10 give a unit price of 15.5. Each part is divided
        // separately and only if present.
        if (wageTotal != null) {
            position.setUnitPriceWage(wageTotal / quantity);
        }
        if (otherTotal != null) {
            position.setUnitPriceOther(otherTotal / quantity);
        }
        if (total != null) {
            position.setUnitPriceTotal(total / quantity);
        }
    }

    private void addSummaryLogs(K7Document document) {
        document.getLogs().add(new K7LogEntry(K7LogLevel.INFO, "Parser", "Parserprofil: " + getParserName()));
        document.getLogs().add(new K7LogEntry(K7LogLevel.INFO, "Parser", "Positionen erkannt: " + document.getPositions().size()));

        // Only the total unit price is checked; a position with wage or other prices but no total
        // still counts as missing.
        long missingUnitPrices = document.getPositions().stream()
                .filter(position -> position.getUnitPriceTotal() == null)
                .count();

        if (missingUnitPrices > 0) {
            document.getLogs().add(new K7LogEntry(K7LogLevel.WARN, "Parser", "Positionen ohne Einheitspreis: " + missingUnitPrices));
        }
    }

    private boolean looksLikePorrMarker(String line) {
        return line.startsWith("PORR Bau GmbH")
                || line.contains("Tiefbau - NL Salzburg")
                || line.contains("Wilhelm-Spazier-Straße 3");
    }

    private boolean isIgnorablePorrLine(String line) {
        if (line == null) {
            return true;
        }

        final String normalized = line.trim();
        if (normalized.isEmpty()) {
            return true;
        }

        // Lines are compared after trimming. Most checks are prefixes, but the three legend
        // entries must match exactly.
        return normalized.startsWith("PORR Bau GmbH")
                || normalized.startsWith("K7 Darstellung der Preisermittlung")
                || normalized.startsWith("Unternehmen:")
                || normalized.startsWith("Tiefbau - NL Salzburg")
                || normalized.startsWith("Wilhelm-Spazier-Straße 3")
                || normalized.startsWith("5020 Salzburg")
                || normalized.startsWith("Erstellt am:")
                || normalized.startsWith("Preisbasis:")
                || normalized.startsWith("Währung:")
                || normalized.startsWith("Positionsnummer Positionsstichwort")
                || normalized.startsWith("BM-Nummer Ansatzformel")
                || normalized.startsWith("Druckdatum:")
                || normalized.startsWith("Es bedeuten:")
                || normalized.equals("AG Auftraggeber")
                || normalized.equals("UN Unternehmen")
                || normalized.equals("GZ Geschäftszahl")
                || normalized.startsWith("PrjVar:")
                || normalized.startsWith("Prj:")
                || normalized.startsWith("AVAAG\\")
                || normalized.startsWith("\\BAUMEISTER");
    }

    /**
     * Lines are trimmed and joined with single spaces, so the combined text can be matched by the
     * same patterns as a single line.
     */
    private static final class PendingPosition {
        private final StringBuilder buffer = new StringBuilder();

        private PendingPosition(String startLine) {
            buffer.append(startLine.trim());
        }

        private void append(String nextLine) {
            if (buffer.length() > 0) {
                buffer.append(' ');
            }
            buffer.append(nextLine.trim());
        }

        private String getCombinedText() {
            return buffer.toString();
        }
    }

    /**
     * An immutable holder for the values found by one position match, before they are copied into
     * a K7Position.
     */
    private static final class ParsedPosition {
        private final String number;
        private final String title;
        private final Double quantity;
        private final String unit;

        private ParsedPosition(String number, String title, Double quantity, String unit) {
            this.number = number;
            this.title = title;
            this.quantity = quantity;
            this.unit = unit;
        }
    }
}
