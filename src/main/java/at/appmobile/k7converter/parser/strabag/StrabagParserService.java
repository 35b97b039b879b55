/*
 * Converts the text lines of a K7 price-calculation sheet into a K7Document whose positions carry
 * quantity, unit, unit prices, rounding values and detail rows. parse runs a line-based pass and
 * compares it with the shared generic parser. The line-based pass keeps a current position plus
 * pending buffers for headers and detail descriptions split across lines. If that pass finds no
 * positions, a second pass slices the lines at bare position numbers to handle PDF text broken
 * into columns. Both passes share the detail-row tokeniser, the line filters and the summary
 * logging, so a change to one of these affects both results.
 */
package at.appmobile.k7converter.parser.strabag;

import at.appmobile.k7converter.model.K7DetailRow;
import at.appmobile.k7converter.model.K7Document;
import at.appmobile.k7converter.model.K7LogEntry;
import at.appmobile.k7converter.model.K7LogLevel;
import at.appmobile.k7converter.model.K7Position;
import at.appmobile.k7converter.model.K7TextRow;
import at.appmobile.k7converter.parser.common.GenericK7TextParserSupport;
import at.appmobile.k7converter.parser.common.K7Parser;
import at.appmobile.k7converter.util.NumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STRABAG-Parser mit Behandlung von Zusatzzeilen und mehrzeiligen
 * Detailzeilen.
 */
public class StrabagParserService implements K7Parser {

    /**
     * Matches a complete position header on one line: two digits, dot, two digits, dot, an
     * alphanumeric part and a closing dot, then title, quantity and unit. For "01.02.0101. Asphalt
     * einbauen 120,50 m²" the groups are the number, "Asphalt einbauen", "120,50" and "m²".
     */
    private static final Pattern POSITION_PATTERN =
            Pattern.compile("^(\\d{2}\\.\\d{2}\\.[A-Za-z0-9]+\\.)\\s+(.+?)\\s+([-]?\\d[\\d\\.,]*)\\s+([A-Za-z\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00b2\u00b3/%]+)$");
    /**
     * A line holding only a position number, such as "01.02.0101.". It opens a pending header in
     * the line-based pass and marks the start of each slice in the fragmented pass.
     */
    private static final Pattern POSITION_NUMBER_ONLY_PATTERN =
            Pattern.compile("^(\\d{2}\\.\\d{2}\\.[A-Za-z0-9]+\\.)$");
    /**
     * A position number followed by any text; used to split a pending header into its number and a
     * title prefix.
     */
    private static final Pattern POSITION_START_PATTERN =
            Pattern.compile("^(\\d{2}\\.\\d{2}\\.[A-Za-z0-9]+\\.)\\s+(.+)$");
    /**
     * Applied only to the text after the number, to decide whether a header already ends in
     * quantity and unit; when it does not, the header waits for further lines.
     */
    private static final Pattern POSITION_END_PATTERN =
            Pattern.compile("^(.+?)\\s+([-]?\\d[\\d\\.,]*)\\s+([A-Za-z\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00b2\u00b3/%]+)$");
    /**
     * A follow-up line of text ending in quantity and unit, which completes a pending header; the
     * text before the number is appended to the title.
     */
    private static final Pattern QUANTITY_UNIT_LINE_PATTERN =
            Pattern.compile("^(.+?)\\s+([-]?\\d[\\d\\.,]*)\\s+([A-Za-z\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00b2\u00b3/%]+)$");
    /**
     * Finds quantity and unit in a "Gesamtbetrag für ..." line; the leading and trailing .* let
     * other text surround that phrase.
     */
    private static final Pattern SUMMARY_QUANTITY_PATTERN =
            Pattern.compile(".*Gesamtbetrag\\s+f\u00fcr\\s+([-]?\\d[\\d\\.,]*)\\s+([A-Za-z\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00b2\u00b3/%]+).*");
    /**
     * Section headings such as "3. Erdarbeiten" or "01.02. Unterbau". A position number like
     * "01.02.0101." fails both alternatives because a digit, not whitespace, follows the section
     * prefix, so positions are not taken for sections.
     */
    private static final Pattern SECTION_PATTERN =
            Pattern.compile("^(?:(\\d+\\.)|(\\d{2}\\.\\d{2}\\.))\\s+.+$");
    /**
     * A rounding line with exactly three numbers, read as wage, other and total in that order.
     */
    private static final Pattern ROUNDING_PATTERN =
            Pattern.compile("^Rundungsausgleich\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)$");
    /**
     * Finds each number token inside a line; dots and commas stay in the token and are left to
     * NumberUtils.parseFlexibleDecimal.
     */
    private static final Pattern NUMBER_PATTERN =
            Pattern.compile("[-]?\\d[\\d\\.,]*");
    /**
     * Same token shape as NUMBER_PATTERN; used when collecting unit price values in the fragmented
     * pass.
     */
    private static final Pattern PLAIN_NUMBER_PATTERN =
            Pattern.compile("[-]?\\d[\\d\\.,]*");
    /**
     * A continuation line that begins with a number, has an optional unit word and then another
     * number, as in "2,00 h 45,00 90,00". It supplies the figures for a description held in a
     * pending detail block.
     */
    private static final Pattern DETAIL_NUMERIC_TAIL_PATTERN =
            Pattern.compile("^[-]?\\d[\\d\\.,]*\\s+(?:[A-Za-z\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00c2\u00b2\u00c2\u00b3/%]+\\s+)?[-]?\\d[\\d\\.,]*.*$");
    /**
     * A detail row complete on one line: text, a number, a unit word and at least one more number.
     * Such a line does not open a pending block.
     */
    private static final Pattern DETAIL_WITHOUT_TYPE_START_PATTERN =
            Pattern.compile("^.+?\\s+[-]?\\d[\\d\\.,]*\\s+[A-Za-z\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00c2\u00b2\u00c2\u00b3/%]+\\s+[-]?\\d[\\d\\.,]*.*$");
    /**
     * A line starting with one capital letter and a space, such as a resource code before its
     * description. When it is not already readable as a detail row, it opens a pending detail
     * block.
     */
    private static final Pattern DETAIL_WITH_TYPE_START_PATTERN =
            Pattern.compile("^[A-Z]\\s+.+");

    @Override
    public String getParserName() {
        return "STRABAG";
    }

    /**
     * Accepts first by file name, when the lower-cased name contains the profile name in lower
     * case; a null name counts as empty. Otherwise one marker line anywhere in the content is
     * enough, and a null line list is rejected.
     */
    @Override
    public boolean supports(String sourceFileName, List<String> lines) {
        String fileName = sourceFileName == null ? "" : sourceFileName.toLowerCase(Locale.ROOT);
        if (fileName.contains("strabag")) {
            return true;
        }
        return lines != null && lines.stream().anyMatch(this::looksLikeStrabagMarker);
    }

    /**
     * The line-based and generic results are always both built. When the line-based pass finds
     * positions, the generic document wins only if
     * GenericK7TextParserSupport.isBetterThan(generic, direct) is true. Otherwise the fragmented
     * pass is tried, logged with a warning when it yields positions, and compared the same way. If
     * it also yields none, the empty line-based document still competes with the generic one.
     */
    @Override
    public K7Document parse(String sourceFileName, List<String> lines) {
        K7Document direct = parseLineBased(sourceFileName, lines);
        K7Document generic = GenericK7TextParserSupport.parse(sourceFileName, lines, getParserName());
        if (!direct.getPositions().isEmpty()) {
            return GenericK7TextParserSupport.isBetterThan(generic, direct) ? generic : direct;
        }

        K7Document fallback = parseFragmentedPdfText(sourceFileName, lines);
        if (!fallback.getPositions().isEmpty()) {
            fallback.getLogs().add(new K7LogEntry(K7LogLevel.WARN, "Parser",
                    "STRABAG Fallback-Parser verwendet, weil PDF-Text in Spalten zerlegt wurde."));
            return GenericK7TextParserSupport.isBetterThan(generic, fallback) ? generic : fallback;
        }
        return GenericK7TextParserSupport.isBetterThan(generic, direct) ? generic : direct;
    }

    /**
     * Walks the lines once with three pieces of state: the position receiving detail rows, a
     * pending header still missing quantity and unit, and a pending detail description waiting for
     * its numbers. Each event that changes the position (new header, new pending header, section
     * heading, summary line) first flushes the pending description into the old position, so text
     * does not move to the next one. Lines before the first position, and lines after a section
     * heading up to the next header, are dropped.
     */
    private K7Document parseLineBased(String sourceFileName, List<String> lines) {
        K7Document document = new K7Document();
        document.setSourceFileName(sourceFileName);
        // Raw lines keep the untrimmed input including blanks, unlike the fragmented pass, which
        // stores only trimmed non-blank lines.
        document.setRawLines(new ArrayList<>(lines == null ? List.of() : lines));

        K7Position currentPosition = null;
        PendingPosition pendingPosition = null;
        PendingDetailBlock pendingDetail = null;

        // A null list is treated as empty, giving a document with no positions but still with the
        // summary logs.
        for (String line : lines == null ? List.<String>of() : lines) {
            if (line == null || line.isBlank()) {
                continue;
            }
            if (isIgnorableStrabagLine(line)) {
                continue;
            }

            // A full one-line header takes priority; the pending-header merge below only runs when
            // this fails.
            ParsedPosition parsedPosition = tryParsePosition(line);
            if (parsedPosition == null && pendingPosition != null) {
                // Example: pending "01.02.0101. Asphalt einbauen" plus this line "Deckschicht
                // 120,50 m²" give number "01.02.0101.", title "Asphalt einbauen Deckschicht",
                // quantity from "120,50" and unit "m²". A pending header that holds only a number
                // takes the line text alone as its title.
                Matcher quantityUnitMatcher = QUANTITY_UNIT_LINE_PATTERN.matcher(line);
                if (quantityUnitMatcher.matches()) {
                    String pendingText = pendingPosition.getCombinedText().trim();
                    Matcher startMatcher = POSITION_START_PATTERN.matcher(pendingText);
                    String number = null;
                    String titlePrefix = "";
                    if (startMatcher.matches()) {
                        number = startMatcher.group(1);
                        titlePrefix = startMatcher.group(2).trim();
                    } else if (POSITION_NUMBER_ONLY_PATTERN.matcher(pendingText).matches()) {
                        number = pendingText;
                    }

                    if (number != null) {
                        String fullTitle = (titlePrefix + " " + quantityUnitMatcher.group(1).trim()).trim();
                        parsedPosition = new ParsedPosition(
                                number,
                                fullTitle,
                                NumberUtils.parseFlexibleDecimal(quantityUnitMatcher.group(2)),
                                quantityUnitMatcher.group(3));
                        pendingPosition = null;
                    } else {
                        // The pending text starts with neither a number plus text nor a bare
                        // number, so the line is merged in and the whole text is retried as a
                        // one-line header.
                        pendingPosition.append(line);
                        parsedPosition = tryParsePosition(pendingPosition.getCombinedText());
                        if (parsedPosition != null) {
                            pendingPosition = null;
                        }
                    }
                } else {
                    // Lines without a trailing quantity and unit, such as "Deckschicht AC 11", are
                    // added to the header. A later bare "120,50 m²" cannot match
                    // QUANTITY_UNIT_LINE_PATTERN, which needs text before the number, so it is
                    // appended as well. The combined "01.02.0101. Asphalt einbauen Deckschicht AC
                    // 11 120,50 m²" then matches as a full header.
                    pendingPosition.append(line);
                    parsedPosition = tryParsePosition(pendingPosition.getCombinedText());
                    if (parsedPosition != null) {
                        pendingPosition = null;
                    }
                }
            }

            if (parsedPosition != null) {
                // The pending description belongs to the previous position, so it is flushed
                // before currentPosition is replaced.
                flushPendingDetailRow(currentPosition, pendingDetail);
                pendingDetail = null;
                currentPosition = createPosition(parsedPosition);
                document.getPositions().add(currentPosition);
                continue;
            }

            // A new header without quantity replaces any older pending header; the older text is
            // discarded without creating a position.
            if (isPositionNumberOnly(line) || isPositionStartWithoutQuantity(line)) {
                flushPendingDetailRow(currentPosition, pendingDetail);
                pendingDetail = null;
                pendingPosition = new PendingPosition(line);
                continue;
            }

            // While a header is pending, every line reaching this point has already been appended
            // to it above, so nothing more is done. A section heading abandons the header and also
            // ends the current position.
            if (pendingPosition != null) {
                if (SECTION_PATTERN.matcher(line).matches()) {
                    flushPendingDetailRow(currentPosition, pendingDetail);
                    pendingDetail = null;
                    pendingPosition = null;
                    currentPosition = null;
                }
                continue;
            }

            // A section heading ends the current position, so the lines up to the next header are
            // skipped by the null check below.
            if (SECTION_PATTERN.matcher(line).matches()) {
                flushPendingDetailRow(currentPosition, pendingDetail);
                pendingDetail = null;
                currentPosition = null;
                continue;
            }
            if (currentPosition == null) {
                continue;
            }

            // A summary-looking line closes the pending description even when applySummaryLine
            // does not consume it, for example an "Einheitspreis je" line with fewer than three
            // numbers. Such a line then falls through to the detail handling.
            if (looksLikeSummaryLine(line)) {
                flushPendingDetailRow(currentPosition, pendingDetail);
                pendingDetail = null;
            }

            // True means the line set rounding, unit prices or quantity. A quantity from
            // "Gesamtbetrag für" only applies when the header gave none.
            if (applySummaryLine(currentPosition, line)) {
                flushPendingDetailRow(currentPosition, pendingDetail);
                pendingDetail = null;
                continue;
            }

            // Parsed up front because both the pending branch and the fresh branch below use it.
            K7DetailRow standaloneDetail = parseStrabagDetailRow(line);
            if (pendingDetail != null) {
                // Example: pending "L Vorarbeiter" plus "2,00 h 45,00 90,00 0,00 90,00" become one
                // row with quantity 2,00, unit "h", price 45,00, wage 90,00, other 0,00 and total
                // 90,00.
                if (looksLikeDetailNumericTail(line)) {
                    pendingDetail.append(line);
                    addWritableDetailRow(currentPosition, pendingDetail.getCombinedText());
                    pendingDetail = null;
                    continue;
                }
                // A complete row on its own line means the pending description got no figures. It
                // is kept as a text-only row ahead of the new row.
                if (standaloneDetail != null) {
                    flushPendingDetailRow(currentPosition, pendingDetail);
                    pendingDetail = null;
                    addWritableDetailRow(currentPosition, line);
                    continue;
                }
                // Text lines extend the pending description, so a description wrapped over several
                // lines is joined with single spaces.
                if (shouldAppendToPendingDetail(line)) {
                    pendingDetail.append(line);
                    continue;
                }
                flushPendingDetailRow(currentPosition, pendingDetail);
                pendingDetail = null;
            }

            // Without a pending block, a readable row is stored directly and a descriptive line
            // opens a pending block. Anything else, such as a numeric tail with nothing to attach
            // to, becomes a text-only row.
            if (standaloneDetail != null) {
                addWritableDetailRow(currentPosition, line);
            } else if (shouldStartPendingDetail(line)) {
                pendingDetail = new PendingDetailBlock(line);
            } else {
                addWritableDetailRow(currentPosition, line);
            }
        }

        // Flushes a description still open at the end of input into the last position; nothing is
        // added when no position is current.
        flushPendingDetailRow(currentPosition, pendingDetail);
        addSummaryLogs(document);
        return document;
    }

    /**
     * Handles text in which column values landed on separate lines. Each bare position number
     * starts a slice running up to the next bare number or the end. Each slice is read on its own
     * for title, quantity, unit prices, rounding and detail rows. Text before the first bare
     * number is ignored, and a header with title or quantity on the same line as its number is not
     * recognised here.
     */
    private K7Document parseFragmentedPdfText(String sourceFileName, List<String> lines) {
        List<String> safeLines = new ArrayList<>();
        for (String line : lines == null ? List.<String>of() : lines) {
            if (line == null || line.isBlank()) {
                continue;
            }
            // The lines are trimmed because POSITION_NUMBER_ONLY_PATTERN and the startsWith checks
            // below expect no leading spaces.
            safeLines.add(line.trim());
        }

        K7Document document = new K7Document();
        document.setSourceFileName(sourceFileName);
        document.setRawLines(new ArrayList<>(safeLines));

        List<Integer> positionIndexes = new ArrayList<>();
        for (int i = 0; i < safeLines.size(); i++) {
            if (POSITION_NUMBER_ONLY_PATTERN.matcher(safeLines.get(i)).matches()) {
                positionIndexes.add(i);
            }
        }

        for (int p = 0; p < positionIndexes.size(); p++) {
            int start = positionIndexes.get(p);
            // The last slice runs to the end of the trimmed lines.
            int end = p + 1 < positionIndexes.size() ? positionIndexes.get(p + 1) : safeLines.size();
            List<String> slice = safeLines.subList(start, end);
            String number = safeLines.get(start);
            String title = findFragmentedTitle(slice);
            // When there is no usable title candidate, the number becomes the title. Because the
            // number only sits at index 0 of its slice, addFragmentedTextRows then opens no detail
            // area and stores just that one row.
            if (title == null || title.isBlank()) {
                title = number;
            }
            K7Position position = new K7Position();
            position.setNumber(number);
            position.setTitle(title);
            applyFragmentedQuantity(position, slice);
            applyFragmentedUnitPrices(position, slice);
            applyFragmentedRounding(position, slice);
            addFragmentedTextRows(position, slice, title);
            document.getPositions().add(position);
        }

        addSummaryLogs(document);
        return document;
    }

    /**
     * Scans the slice after the number up to the first "UPos" line or single resource letter. It
     * skips header noise, hierarchy labels and number-only lines, and returns the last remaining
     * candidate, which is the one nearest the detail area. Returns null when nothing qualifies.
     */
    private String findFragmentedTitle(List<String> slice) {
        List<String> candidates = new ArrayList<>();
        for (int i = 1; i < slice.size(); i++) {
            String line = slice.get(i);
            if (line.startsWith("UPos") || line.matches("^[ABGKTLR]$")) {
                break;
            }
            if (isIgnorableStrabagLine(line) || isHierarchyOnly(line) || isNumericOnly(line)) {
                continue;
            }
            candidates.add(line);
        }
        return candidates.isEmpty() ? null : candidates.get(candidates.size() - 1);
    }

    /**
     * Prefers quantity and unit from a "Gesamtbetrag für" line. Otherwise it takes the first line
     * that is just a number and a unit with magnitude above 1, so small per-unit values such as "1
     * h" are passed over. If neither exists, quantity and unit stay unset.
     */
    private void applyFragmentedQuantity(K7Position position, List<String> slice) {
        for (String line : slice) {
            Matcher matcher = SUMMARY_QUANTITY_PATTERN.matcher(line);
            if (matcher.matches()) {
                position.setQuantity(NumberUtils.parseFlexibleDecimal(matcher.group(1)));
                position.setUnit(matcher.group(2));
                return;
            }
        }
        for (String line : slice) {
            // Anchored at both ends, so the number and its unit must fill the whole line.
            Matcher matcher = Pattern.compile("^([-]?\\d[\\d\\.,]*)\\s+([A-Za-z\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00b2\u00b3/%]+)$").matcher(line);
            if (matcher.matches()) {
                Double value = NumberUtils.parseFlexibleDecimal(matcher.group(1));
                if (value != null && Math.abs(value) > 1d) {
                    position.setQuantity(value);
                    position.setUnit(matcher.group(2));
                    return;
                }
            }
        }
    }

    /**
     * For each "Einheitspreis je" line, gathers every number from at most 19 following lines,
     * stopping at a "Gesamtbetrag" line; numbers on the keyword line itself are not read. The last
     * three values become wage, other and total, and with fewer than three the next keyword line
     * is tried. Example: following lines "12,00", "30,00", "42,00" give wage 12,00, other 30,00
     * and total 42,00.
     */
    private void applyFragmentedUnitPrices(K7Position position, List<String> slice) {
        for (int i = 0; i < slice.size(); i++) {
            String line = slice.get(i);
            if (!line.startsWith("Einheitspreis je")) {
                continue;
            }
            List<Double> values = new ArrayList<>();
            for (int j = i + 1; j < Math.min(slice.size(), i + 20); j++) {
                String next = slice.get(j);
                if (next.startsWith("Gesamtbetrag")) {
                    break;
                }
                Matcher matcher = PLAIN_NUMBER_PATTERN.matcher(next);
                while (matcher.find()) {
                    values.add(NumberUtils.parseFlexibleDecimal(matcher.group()));
                }
            }
            if (values.size() >= 3) {
                int n = values.size();
                position.setUnitPriceWage(values.get(n - 3));
                position.setUnitPriceOther(values.get(n - 2));
                position.setUnitPriceTotal(values.get(n - 1));
                return;
            }
        }
    }

    /**
     * Unlike the unit price scan, the window starts at the "Rundungsausgleich" line itself and
     * covers it plus up to seven following lines, with no stop marker. The last three numbers
     * anywhere in that window become wage, other and total.
     */
    private void applyFragmentedRounding(K7Position position, List<String> slice) {
        for (int i = 0; i < slice.size(); i++) {
            if (!slice.get(i).startsWith("Rundungsausgleich")) {
                continue;
            }
            List<Double> values = new ArrayList<>();
            for (int j = i; j < Math.min(slice.size(), i + 8); j++) {
                Matcher matcher = NUMBER_PATTERN.matcher(slice.get(j));
                while (matcher.find()) {
                    values.add(NumberUtils.parseFlexibleDecimal(matcher.group()));
                }
            }
            if (values.size() >= 3) {
                int n = values.size();
                position.setRoundingWage(values.get(n - 3));
                position.setRoundingOther(values.get(n - 2));
                position.setRoundingTotal(values.get(n - 1));
                return;
            }
        }
    }

    /**
     * Rows start only after the line equal to the title and stop at the first rounding, unit price
     * or total line. A single resource letter is held and prefixed to the next kept line, so "L"
     * then "Vorarbeiter" become "L Vorarbeiter". If no row was added, the title itself becomes the
     * only row.
     */
    private void addFragmentedTextRows(K7Position position, List<String> slice, String title) {
        boolean inDetailArea = false;
        String lastResourceCode = null;
        for (int i = 1; i < slice.size(); i++) {
            String line = slice.get(i);
            if (line.equals(title)) {
                inDetailArea = true;
                continue;
            }
            if (line.startsWith("Rundungsausgleich") || line.startsWith("Einheitspreis je") || line.startsWith("Gesamtbetrag")) {
                break;
            }
            if (!inDetailArea || isIgnorableStrabagLine(line) || isHierarchyOnly(line) || isNumericOnly(line)) {
                continue;
            }
            // The letter set here includes U in addition to the letters that end the title search.
            if (line.matches("^[ABGKTLRU]$")) {
                lastResourceCode = line;
                continue;
            }
            // A held code is consumed by exactly one line; a second code arriving before any text
            // replaces the first.
            if (lastResourceCode != null) {
                addWritableDetailRow(position, lastResourceCode + " " + line);
                lastResourceCode = null;
                continue;
            }
            addWritableDetailRow(position, line);
        }
        if (position.getDetailRows().isEmpty() && position.getTextRows().isEmpty()) {
            addWritableDetailRow(position, title);
        }
    }

    /**
     * Each call adds one detail row and one text row together, so the two lists grow in step. A
     * line the tokeniser cannot read is kept as a row with only description and raw text. A null
     * position, or a null or blank line, adds nothing.
     */
    private void addWritableDetailRow(K7Position position, String line) {
        if (position == null || line == null || line.isBlank()) {
            return;
        }
        K7DetailRow detailRow = parseStrabagDetailRow(line.trim());
        if (detailRow == null) {
            detailRow = new K7DetailRow();
            detailRow.setDescription(line.trim());
            detailRow.setRawText(line.trim());
        }
        position.getDetailRows().add(detailRow);
        position.getTextRows().add(new K7TextRow(line.trim()));
    }

    /**
     * Blank input gives null; otherwise the token-based reading is returned, which is null when no
     * numeric layout fits.
     */
    private K7DetailRow parseStrabagDetailRow(String line) {
        if (line == null || line.isBlank()) {
            return null;
        }
        K7DetailRow tokenBased = parseTokenBasedDetailRow(line);
        return tokenBased;
    }

    /**
     * Regex reading of description, quantity, unit, price per unit, zero to two optional values
     * and a last value taken as total. With both optional values present they become wage and
     * other; with one, the description decides whether it is wage or other, and the other side is
     * set to 0. Example: "Bagger 2,00 h 80,00 160,00" gives description "Bagger", quantity "2,00",
     * unit "h", price "80,00" and total "160,00".
     */
    private K7DetailRow tryParseDetailWithUnit(String line) {
        Matcher matcher = Pattern.compile(
                "^(.+?)\\s+([-]?\\d[\\d\\.,]*)\\s+([A-Za-z\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00b2\u00b3/%]+)\\s+([-]?\\d[\\d\\.,]*)(?:\\s+([-]?\\d[\\d\\.,]*))?(?:\\s+([-]?\\d[\\d\\.,]*))?\\s+([-]?\\d[\\d\\.,]*)$")
                .matcher(line);
        if (!matcher.matches()) {
            return null;
        }
        K7DetailRow row = new K7DetailRow();
        row.setRawText(line);
        row.setDescription(cleanDetailDescription(matcher.group(1)));
        row.setQuantity(NumberUtils.parseFlexibleDecimal(matcher.group(2)));
        row.setUnit(matcher.group(3));
        row.setPricePerUnit(NumberUtils.parseFlexibleDecimal(matcher.group(4)));

        Double firstOptional = NumberUtils.parseFlexibleDecimal(matcher.group(5));
        Double secondOptional = NumberUtils.parseFlexibleDecimal(matcher.group(6));
        Double last = NumberUtils.parseFlexibleDecimal(matcher.group(7));
        if (secondOptional != null) {
            row.setWage(firstOptional);
            row.setOther(secondOptional);
            row.setTotal(last);
        } else if (firstOptional != null) {
            if (isLikelyWageOnlyDescription(row.getDescription())) {
                row.setWage(firstOptional);
                row.setOther(0d);
            } else {
                row.setWage(0d);
                row.setOther(firstOptional);
            }
            row.setTotal(last);
        } else {
            row.setTotal(last);
        }
        return row;
    }

    /**
     * Same reading as tryParseDetailWithUnit but without the unit column. The second number after
     * the description is the price per unit, and the optional values are split into wage and other
     * by the same rules.
     */
    private K7DetailRow tryParseDetailWithoutUnit(String line) {
        Matcher matcher = Pattern.compile(
                "^(.+?)\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)(?:\\s+([-]?\\d[\\d\\.,]*))?(?:\\s+([-]?\\d[\\d\\.,]*))?\\s+([-]?\\d[\\d\\.,]*)$")
                .matcher(line);
        if (!matcher.matches()) {
            return null;
        }
        K7DetailRow row = new K7DetailRow();
        row.setRawText(line);
        row.setDescription(cleanDetailDescription(matcher.group(1)));
        row.setQuantity(NumberUtils.parseFlexibleDecimal(matcher.group(2)));
        row.setPricePerUnit(NumberUtils.parseFlexibleDecimal(matcher.group(3)));
        Double firstOptional = NumberUtils.parseFlexibleDecimal(matcher.group(4));
        Double secondOptional = NumberUtils.parseFlexibleDecimal(matcher.group(5));
        Double last = NumberUtils.parseFlexibleDecimal(matcher.group(6));
        if (secondOptional != null) {
            row.setWage(firstOptional);
            row.setOther(secondOptional);
            row.setTotal(last);
        } else if (firstOptional != null) {
            if (isLikelyWageOnlyDescription(row.getDescription())) {
                row.setWage(firstOptional);
                row.setOther(0d);
            } else {
                row.setWage(0d);
                row.setOther(firstOptional);
            }
            row.setTotal(last);
        } else {
            row.setTotal(last);
        }
        return row;
    }

    /**
     * Splits the whitespace-normalised line into tokens and tries each numeric token from the
     * second one onward as the quantity, with the tokens before it as the description. The first
     * candidate where a layout fits wins: quantity, unit and 2 to 4 numbers, or quantity and 3 to
     * 4 numbers. Lines with fewer than four tokens give null, and so does a line where text
     * follows the numbers.
     */
    private K7DetailRow parseTokenBasedDetailRow(String line) {
        String normalized = cleanDetailDescription(line);
        String[] tokens = normalized.split("\\s+");
        if (tokens.length < 4) {
            return null;
        }

        // The loop stops two tokens before the end because at least the quantity and two more
        // tokens must follow the description.
        for (int i = 1; i < tokens.length - 2; i++) {
            if (!isNumericToken(tokens[i])) {
                continue;
            }
            String description = joinTokens(tokens, 0, i);
            if (description.isBlank()) {
                continue;
            }

            // Bevorzugt: Menge + Einheit + Preise. Wichtig: Wage/Other/Total bleiben einzeln erhalten.
            if (i + 2 < tokens.length && isUnitToken(tokens[i + 1])) {
                // Example: "Bagger 2,5 h 80,00 12,00 188,00 200,00" gives quantity 2,5, unit "h",
                // price 80,00, wage 12,00, other 188,00 and total 200,00.
                int numericCount = tokens.length - (i + 2);
                if (numericCount >= 2 && numericCount <= 4 && allNumeric(tokens, i + 2, tokens.length)) {
                    return createDetailRow(normalized, description, tokens[i], tokens[i + 1], slice(tokens, i + 2, tokens.length));
                }
            }

            // Fuer Zeilen ohne lesbare Einheit trotzdem Preislogik nutzen:
            // [Beschreibung] [Menge] [Ansatz] [Wage] [Other] [Total]
            int numericCount = tokens.length - (i + 1);
            // Example: "Schalung 3 12,00 36,00" has only two numbers after quantity 3 and no unit,
            // so neither layout fits and null is returned.
            if (numericCount >= 3 && numericCount <= 4 && allNumeric(tokens, i + 1, tokens.length)) {
                return createDetailRow(normalized, description, tokens[i], null, slice(tokens, i + 1, tokens.length));
            }
        }
        return null;
    }

    /**
     * The first number after quantity and unit is the price per unit, and the last is the total.
     * With four numbers the middle two are wage and other. With three, the middle value goes to
     * wage for labour-like descriptions and to other otherwise, with the remaining side set to 0.
     * With two, only total is set. Example: "Bagger 2,00 h 80,00 160,00 160,00" yields wage 0,
     * other 160,00 and total 160,00, while "Polier 1,00 h 50,00 50,00 50,00" puts 50,00 into wage.
     */
    private K7DetailRow createDetailRow(String rawText,
                                       String description,
                                       String quantityToken,
                                       String unit,
                                       String[] numericTokens) {
        // A blank description or fewer than two numbers gives null, so callers fall back to a
        // text-only row.
        if (description == null || description.isBlank() || numericTokens == null || numericTokens.length < 2) {
            return null;
        }
        K7DetailRow row = new K7DetailRow();
        row.setRawText(rawText);
        row.setDescription(cleanDetailDescription(description));
        row.setQuantity(NumberUtils.parseFlexibleDecimal(quantityToken));
        row.setUnit(unit);

        row.setPricePerUnit(NumberUtils.parseFlexibleDecimal(numericTokens[0]));
        Double firstOptional = numericTokens.length >= 2 ? NumberUtils.parseFlexibleDecimal(numericTokens[1]) : null;
        Double secondOptional = numericTokens.length >= 3 ? NumberUtils.parseFlexibleDecimal(numericTokens[2]) : null;
        Double last = NumberUtils.parseFlexibleDecimal(numericTokens[numericTokens.length - 1]);

        if (numericTokens.length == 4) {
            row.setWage(firstOptional);
            row.setOther(secondOptional);
            row.setTotal(last);
        } else if (numericTokens.length == 3) {
            if (isLikelyWageOnlyDescription(row.getDescription())) {
                row.setWage(firstOptional);
                row.setOther(0d);
            } else {
                row.setWage(0d);
                row.setOther(firstOptional);
            }
            row.setTotal(last);
        } else {
            row.setTotal(last);
        }
        return row;
    }

    /**
     * Trims the value and collapses whitespace runs to single spaces; null becomes an empty
     * string.
     */
    private String cleanDetailDescription(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().replaceAll("\\s+", " ");
    }

    /**
     * Adds the combined text through addWritableDetailRow. Nothing is added when there is no
     * position or the block is missing or empty.
     */
    private void flushPendingDetailRow(K7Position position, PendingDetailBlock pendingDetail) {
        if (position == null || pendingDetail == null || pendingDetail.isBlank()) {
            return;
        }
        addWritableDetailRow(position, pendingDetail.getCombinedText());
    }

    /**
     * A line opens a pending description when it starts with a single capital-letter code, or when
     * it neither begins with a number nor already reads as text, quantity, unit and numbers.
     * Numeric tails never open a block; they only close one.
     */
    private boolean shouldStartPendingDetail(String line) {
        if (line == null || line.isBlank()) {
            return false;
        }
        if (looksLikeDetailNumericTail(line)) {
            return false;
        }
        return DETAIL_WITH_TYPE_START_PATTERN.matcher(line).matches()
                || (!startsWithNumericTail(line) && !DETAIL_WITHOUT_TYPE_START_PATTERN.matcher(line).matches());
    }

    /**
     * Any non-blank line that is not a numeric tail keeps extending the description.
     */
    private boolean shouldAppendToPendingDetail(String line) {
        return line != null && !line.isBlank() && !looksLikeDetailNumericTail(line);
    }

    /**
     * Both checks are needed. startsWithNumericTail only looks at the first token, and the pattern
     * then demands a second number after an optional unit word, so "2,00 h 45,00" qualifies and
     * "2,00 h" does not.
     */
    private boolean looksLikeDetailNumericTail(String line) {
        return line != null
                && startsWithNumericTail(line)
                && DETAIL_NUMERIC_TAIL_PATTERN.matcher(line.trim()).matches();
    }

    /**
     * The word boundary rejects a first token where letters follow the digits directly, such as
     * "3m", while "2,00 h" passes.
     */
    private boolean startsWithNumericTail(String line) {
        return line != null && line.trim().matches("^[-]?\\d[\\d\\.,]*\\b.*$");
    }

    /**
     * Digits with dots and commas and an optional leading minus. "1.234,56" and "-5" count; "m²"
     * and "1a" do not.
     */
    private boolean isNumericToken(String token) {
        return token != null && token.matches("[-]?\\d[\\d\\.,]*");
    }

    private boolean isUnitToken(String token) {
        // Letters, digits, superscript two and three, slash and percent count as a unit, so units
        // such as "m3" or "m²" are accepted; a unit does not start with a digit.
        return token != null && token.matches("[\\p{L}\u00b2\u00b3/%][\\p{L}\\d\u00b2\u00b3/%]*");
    }

    /**
     * An empty range counts as all numeric; callers check the count before calling.
     */
    private boolean allNumeric(String[] tokens, int fromInclusive, int toExclusive) {
        for (int i = fromInclusive; i < toExclusive; i++) {
            if (!isNumericToken(tokens[i])) {
                return false;
            }
        }
        return true;
    }

    private String joinTokens(String[] tokens, int fromInclusive, int toExclusive) {
        if (fromInclusive >= toExclusive) {
            return "";
        }
        return String.join(" ", Arrays.copyOfRange(tokens, fromInclusive, toExclusive));
    }

    private String[] slice(String[] tokens, int fromInclusive, int toExclusive) {
        return Arrays.copyOfRange(tokens, fromInclusive, toExclusive);
    }

    /**
     * Decides the three-number case by substrings of the lower-cased description that point to
     * labour; null counts as empty and gives false. Substring matching also hits longer words,
     * such as "Bedienung" through "bedien".
     */
    private boolean isLikelyWageOnlyDescription(String description) {
        String normalized = description == null ? "" : description.toLowerCase(Locale.ROOT);
        return normalized.contains("lohn")
                || normalized.contains("mann")
                || normalized.contains("polier")
                || normalized.contains("arbeiter")
                || normalized.contains("bedien")
                || normalized.contains("personal");
    }

    /**
     * Broader than applySummaryLine: it checks only the keyword or the "Gesamtbetrag für" shape,
     * not how many numbers the line holds.
     */
    private boolean looksLikeSummaryLine(String line) {
        return line != null && (line.startsWith("Rundungsausgleich")
                || line.startsWith("Einheitspreis je ")
                || SUMMARY_QUANTITY_PATTERN.matcher(line).matches());
    }

    /**
     * Tries a rounding line, then a unit price line, then a total-amount line, and reports whether
     * one was consumed. Only the rounding line is also stored as a detail row and text row; unit
     * prices and quantity only set position fields. A later unit price or rounding line overwrites
     * earlier values, while a total-amount quantity never replaces an existing one.
     */
    private boolean applySummaryLine(K7Position currentPosition, String line) {
        Matcher roundingMatcher = ROUNDING_PATTERN.matcher(line);
        if (roundingMatcher.matches()) {
            currentPosition.setRoundingWage(NumberUtils.parseFlexibleDecimal(roundingMatcher.group(1)));
            currentPosition.setRoundingOther(NumberUtils.parseFlexibleDecimal(roundingMatcher.group(2)));
            currentPosition.setRoundingTotal(NumberUtils.parseFlexibleDecimal(roundingMatcher.group(3)));

            K7DetailRow roundingRow = new K7DetailRow();
            roundingRow.setDescription("Rundungsausgleich");
            roundingRow.setRawText(line);
            roundingRow.setWage(currentPosition.getRoundingWage());
            roundingRow.setOther(currentPosition.getRoundingOther());
            roundingRow.setTotal(currentPosition.getRoundingTotal());
            currentPosition.getDetailRows().add(roundingRow);
            currentPosition.getTextRows().add(new K7TextRow(line));
            return true;
        }

        if (line.startsWith("Einheitspreis je ")) {
            // Example: "Einheitspreis je m² 12,00 30,00 42,00" gives wage 12,00, other 30,00 and
            // total 42,00. Only the last three numbers count, so a number in the text before them
            // does not shift the values.
            List<Double> values = extractTrailingNumbers(line, 3);
            if (values.size() == 3) {
                currentPosition.setUnitPriceWage(values.get(0));
                currentPosition.setUnitPriceOther(values.get(1));
                currentPosition.setUnitPriceTotal(values.get(2));
                return true;
            }
        }

        Matcher quantityMatcher = SUMMARY_QUANTITY_PATTERN.matcher(line);
        if (quantityMatcher.matches() && currentPosition.getQuantity() == null) {
            currentPosition.setQuantity(NumberUtils.parseFlexibleDecimal(quantityMatcher.group(1)));
            currentPosition.setUnit(quantityMatcher.group(2));
            return true;
        }

        return false;
    }

    private K7Position createPosition(ParsedPosition parsedPosition) {
        K7Position position = new K7Position();
        position.setNumber(parsedPosition.number);
        position.setTitle(parsedPosition.title);
        position.setQuantity(parsedPosition.quantity);
        position.setUnit(parsedPosition.unit);
        return position;
    }

    private ParsedPosition tryParsePosition(String line) {
        Matcher matcher = POSITION_PATTERN.matcher(line);
        if (!matcher.matches()) {
            return null;
        }
        return new ParsedPosition(
                matcher.group(1),
                matcher.group(2).trim(),
                NumberUtils.parseFlexibleDecimal(matcher.group(3)),
                matcher.group(4));
    }

    private boolean isPositionNumberOnly(String line) {
        return POSITION_NUMBER_ONLY_PATTERN.matcher(line).matches();
    }

    /**
     * True for "01.02.0101. Asphalt einbauen". False for the same line ending in "120,50 m²",
     * which tryParsePosition already takes, and false for section headings.
     */
    private boolean isPositionStartWithoutQuantity(String line) {
        if (SECTION_PATTERN.matcher(line).matches()) {
            return false;
        }
        Matcher matcher = POSITION_START_PATTERN.matcher(line);
        return matcher.matches() && !POSITION_END_PATTERN.matcher(matcher.group(2)).matches();
    }

    /**
     * Collects every number token in the line and returns the last maxCount of them, parsed and in
     * order. With fewer tokens, an empty list is returned, which callers treat as no match.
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

    /**
     * Adds two info entries, the profile name and the position count. A warning with the number of
     * positions whose unit price total is null is added only when that number is above zero.
     */
    private void addSummaryLogs(K7Document document) {
        document.getLogs().add(new K7LogEntry(K7LogLevel.INFO, "Parser", "Parserprofil: " + getParserName()));
        document.getLogs().add(new K7LogEntry(K7LogLevel.INFO, "Parser", "Positionen erkannt: " + document.getPositions().size()));
        long positionsWithoutUnitPrice = document.getPositions().stream()
                .filter(position -> position.getUnitPriceTotal() == null)
                .count();
        if (positionsWithoutUnitPrice > 0) {
            document.getLogs().add(new K7LogEntry(
                    K7LogLevel.WARN,
                    "Parser",
                    "Positionen ohne Einheitspreis: " + positionsWithoutUnitPrice));
        }
    }

    /**
     * A line counts as a marker when it starts with the company line, contains the web domain, or
     * contains the sheet title; matching is case-sensitive.
     */
    private boolean looksLikeStrabagMarker(String line) {
        return line != null && (line.startsWith("STRABAG AG")
                || line.contains("www.strabag.com")
                || line.contains("KalkulationBl\u00e4tter-BlattK7 Preisermittlung mit UPos"));
    }

    /**
     * Filters page headers and footers, column headings, page counters like "3 / 12", numbered
     * footnote lines and lines of the form nn.nn.nnnn. The heading words "Lohn", "Sonstiges" and
     * "Einheitspreis" are dropped only when they make up the whole line, so detail rows containing
     * them stay. Lines are trimmed before testing, so indentation does not matter.
     */
    private boolean isIgnorableStrabagLine(String line) {
        String normalized = line == null ? "" : line.trim();
        return normalized.isEmpty()
                || normalized.startsWith("STRABAG AG")
                || normalized.startsWith("DIREKTION")
                || normalized.startsWith("Bereich ")
                || normalized.startsWith("Trautenfels")
                || normalized.startsWith("A-8951")
                || normalized.startsWith("Telefon:")
                || normalized.contains("www.strabag.com")
                || normalized.startsWith("K7 Darstellung der Preisermittlung")
                || normalized.startsWith("Projekt:")
                || normalized.startsWith("Unternehmen:")
                || normalized.equals("STRABAG AG")
                || normalized.startsWith("Erstellt am:")
                || normalized.startsWith("Preisbasis")
                || normalized.startsWith("W\u00e4hrung:")
                || normalized.startsWith("Positionsnummer")
                || normalized.startsWith("Positionsstichwort")
                || normalized.startsWith("BM-Nummer")
                || normalized.startsWith("Ansatzformel")
                || normalized.startsWith("LV-Menge EH")
                || normalized.startsWith("Ansatzmenge")
                || normalized.startsWith("PVZZ")
                || normalized.startsWith("Kosten/EH")
                || normalized.equals("Lohn")
                || normalized.equals("Sonstiges")
                || normalized.equals("Einheitspreis")
                || normalized.startsWith("KalkulationBl\u00e4tter-BlattK7")
                || normalized.matches("^\\d+\\s*/\\s*\\d+$")
                || normalized.matches("^\\d+\\.\\s+Die in den K-Bl\u00e4ttern.*")
                || normalized.matches("^\\d+\\.\\s+Punkt 1\\..*")
                || normalized.startsWith("(sofern anwendbar)")
                || normalized.matches("^\\d{2}\\.\\d{2}\\.\\d{4}$");
    }

    /**
     * Lines that only label the outline, such as "3", "3." or "01.02.", plus fixed heading words.
     * The fragmented pass skips them when picking titles and rows.
     */
    private boolean isHierarchyOnly(String line) {
        String normalized = line == null ? "" : line.trim();
        return normalized.matches("^\\d+$")
                || normalized.matches("^\\d+\\.$")
                || normalized.matches("^\\d{2}\\.\\d{2}\\.$")
                || normalized.equals("Leistungsverzeichnis")
                || normalized.startsWith("Bitumin\u00f6se ");
    }

    /**
     * A bare number, optionally followed by one unit word, such as "120,50 m²". The fragmented
     * pass skips such lines as title or row text.
     */
    private boolean isNumericOnly(String line) {
        String normalized = line == null ? "" : line.trim();
        return normalized.matches("^[-]?\\d[\\d\\.,]*(\\s+[A-Za-z\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00b2\u00b3/%]+)?$");
    }

    /**
     * Collects the trimmed lines of a header that still lacks quantity and unit, joined by single
     * spaces, so the combined text can be retried against POSITION_PATTERN. The start line must
     * not be null.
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
     * Collects a detail description and its later numeric tail. Null or blank lines are ignored,
     * so isBlank stays true until real text arrives.
     */
    private static final class PendingDetailBlock {
        private final StringBuilder buffer = new StringBuilder();

        private PendingDetailBlock(String startLine) {
            append(startLine);
        }

        private void append(String line) {
            if (line == null || line.isBlank()) {
                return;
            }
            if (buffer.length() > 0) {
                buffer.append(' ');
            }
            buffer.append(line.trim());
        }

        private boolean isBlank() {
            return buffer.length() == 0;
        }

        private String getCombinedText() {
            return buffer.toString();
        }
    }

    /**
     * Immutable result of reading a header, copied into a new K7Position by createPosition.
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
