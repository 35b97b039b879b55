/*
 * Turns trimmed text lines from a priced tender document into a K7Document of positions, unit
 * prices, cost detail rows and log entries. parse normalizes the lines and runs two parsers over
 * the same list: the shared generic parser and a scan of the K7 price-calculation area. The K7
 * result then goes through UPos cost confirmation, UPos hierarchy marking, quantity-formula
 * evaluation and phantom-position removal. Depending on formula-row counts and price completeness,
 * parse returns that result, the generic one, or a Leistungsverzeichnis parse enriched with K7
 * detail rows. Each scanning method is a small state machine over the ordered lines, so results
 * depend on line order.
 */
package at.appmobile.k7converter.parser.swietelsky;

import at.appmobile.k7converter.model.K7DetailRow;
import at.appmobile.k7converter.model.K7Document;
import at.appmobile.k7converter.model.K7LogEntry;
import at.appmobile.k7converter.model.K7LogLevel;
import at.appmobile.k7converter.model.K7Position;
import at.appmobile.k7converter.model.K7TextRow;
import at.appmobile.k7converter.parser.common.GenericK7TextParserSupport;
import at.appmobile.k7converter.parser.common.K7Parser;
import at.appmobile.k7converter.parser.common.QuantityFormulaSupport;
import at.appmobile.k7converter.util.NumberUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SwietelskyParserService implements K7Parser {

    private static final String NUM = "[-]?\\d[\\d\\.,]*";

    /**
     * Matches a line that is only a position number of three or four two-digit groups, each ending
     * in a dot, such as "01.02.03." or "01.02.03.04.". Both scanners treat it as the start of a
     * new position.
     */
    private static final Pattern FULL_POSITION_NUMBER = Pattern.compile(
            "^\\d{2}\\.\\d{2}\\.\\d{2}(?:\\.\\d{2})?\\.$"
    );

    private static final Pattern FULL_POSITION_INLINE = Pattern.compile(
            "^(\\d{2}\\.\\d{2}\\.\\d{2}\\.\\d{2}\\.)\\s+(.+?)\\s+([-]?\\d[\\d\\.,]*)\\s+([A-Za-zÄÖÜäöü²³/%]+)$"
    );

    /**
     * Matches one to three two-digit groups with trailing dots, such as "01." or "01.02.03.".
     * "01.02.03." also matches FULL_POSITION_NUMBER, but both scanners test that pattern first, so
     * such a line always opens a position instead of being treated as a heading.
     */
    private static final Pattern SECTION_NUMBER = Pattern.compile(
            "^\\d{2}(?:\\.\\d{2}){0,2}\\.$"
    );

    /**
     * A whole line holding one number, whitespace and a unit token of letters, umlauts,
     * superscripts, slash or percent, such as "12,5 m". Group 1 is the number and group 2 the
     * unit. "EUR" also fits the unit class, which is why collectQuantities filters it out.
     */
    private static final Pattern QUANTITY_UNIT = Pattern.compile(
            "^([-]?\\d[\\d\\.,]*)\\s+([A-Za-zÄÖÜäöü²³/%]+)$"
    );

    /**
     * A line holding only an amount with exactly two comma decimals and an optional leading minus.
     * Thousands groups are optional but must be dotted correctly: "1.234,56" and "1234,56" match,
     * while "12,5" and "12.34" do not.
     */
    private static final Pattern MONEY_ONLY = Pattern.compile(
            "^[-]?\\d{1,3}(?:\\.\\d{3})*,\\d{2}$|^[-]?\\d+,\\d{2}$"
    );

    /**
     * Used with find() rather than matches(), so it picks numeric tokens out of anywhere in a
     * line, digits inside labels included. Callers therefore read the trailing tokens.
     */
    private static final Pattern DECIMAL_NUMBER = Pattern.compile("[-]?\\d[\\d\\.,]*");

    /**
     * A detail line with description, quantity, unit token (or the literal EUR), then four numbers
     * read as price per unit, wage, other and total. The lazy description gives way to the
     * anchored number run at the end of the line.
     */
    private static final Pattern DETAIL_WITH_UNIT_MIXED = Pattern.compile(
            "^(.+?)\\s+([-]?\\d[\\d\\.,]*)\\s+([A-Za-z\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00c3\u201e\u00c3\u2013\u00c3\u0153\u00c3\u00a4\u00c3\u00b6\u00c3\u00bc\u00c2\u00b2\u00c2\u00b3/%]+|EUR)\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)$"
    );
    /**
     * Same layout, but with only three numbers after the unit: price per unit, one cost amount and
     * total. applySingleContribution decides whether that amount is wage or other.
     */
    private static final Pattern DETAIL_WITH_UNIT_SINGLE = Pattern.compile(
            "^(.+?)\\s+([-]?\\d[\\d\\.,]*)\\s+([A-Za-z\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00c3\u201e\u00c3\u2013\u00c3\u0153\u00c3\u00a4\u00c3\u00b6\u00c3\u00bc\u00c2\u00b2\u00c2\u00b3/%]+|EUR)\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)$"
    );
    /**
     * No unit: a description followed by exactly four numbers, read as quantity, price per unit,
     * one cost amount and total. For example, "Bagger 2 40,00 80,00 80,00" gives the description
     * "Bagger".
     */
    private static final Pattern DETAIL_WITHOUT_UNIT_SINGLE = Pattern.compile(
            "^(.+?)\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)$"
    );
    /**
     * A line starting with a case-sensitive "UPos" and a number, ending in six numbers. It must be
     * tried before DETAIL_WITHOUT_UNIT_SINGLE, which would also match it and push the first two
     * numbers into the description.
     */
    private static final Pattern UPOS_AGGREGATE_WITHOUT_UNIT = Pattern.compile(
            "^(UPos\\s+\\d+\\b.+?)\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)$"
    );
    /**
     * Captures the digit run right after a leading "UPos", in any letter case. The ids are
     * compared as strings, and a strict prefix marks a parent: "12" is parent of "123".
     */
    private static final Pattern UPOS_ID = Pattern.compile(
            "^UPos\\s+(\\d+)\\b",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * Half a cent. It is the allowed gap both between a UPos total and its Herstellkosten total,
     * and between that total and its wage plus other.
     */
    private static final double PDF_SUMMARY_TOLERANCE = 0.005;

    /**
     * The keyword followed by exactly three numbers, read as wage, other and total.
     * MANUFACTURING_COST_PATTERN and SURCHARGE_PATTERN below use the same three-number layout.
     */
    private static final Pattern ROUNDING_PATTERN = Pattern.compile(
            "^Rundungsausgleich\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)$"
    );

    private static final Pattern MANUFACTURING_COST_PATTERN = Pattern.compile(
            "^Herstellkosten\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)$"
    );

    private static final Pattern SURCHARGE_PATTERN = Pattern.compile(
            "^Zuschlag\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)$"
    );

    /**
     * "Einheitspreis je <unit text>", an optional quantity and unit pair, then three numbers read
     * as wage, other and total. For "Einheitspreis je m 12,00 3,50 15,50" the optional pair cannot
     * take "12,00 3,50", because the second token is not a unit, so groups 2 to 4 are 12,00, 3,50
     * and 15,50.
     */
    private static final Pattern UNIT_PRICE_PATTERN = Pattern.compile(
            "^Einheitspreis\\s+je\\s+(.+?)\\s+(?:[-]?\\d[\\d\\.,]*\\s+[A-Za-zÄÖÜäöü²³/%]+\\s+)?([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)$"
    );

    /**
     * "Gesamtbetrag je" with a quantity and unit, followed by any text. The caller takes the
     * quantity and unit only when they are still missing, and uses the last three numeric tokens
     * of the line as position totals.
     */
    private static final Pattern TOTAL_LINE_PATTERN = Pattern.compile(
            "^Gesamtbetrag\\s+je\\s+([-]?\\d[\\d\\.,]*)\\s+([A-Za-zÄÖÜäöü²³/%]+)\\s+.*$"
    );

    @Override
    public String getParserName() {
        // Passed to the generic parser and written into the summary logs.
        return "SWIETELSKY";
    }

    @Override
    public boolean supports(String sourceFileName, List<String> lines) {
        String fileName = sourceFileName == null ? "" : sourceFileName.toLowerCase(Locale.ROOT);
        if (fileName.contains("swie") || fileName.contains("swietelsky")) {
            return true;
        }
        if (lines == null) {
            return false;
        }
        return lines.stream()
                .anyMatch(line -> line != null
                        && (line.toLowerCase(Locale.ROOT).contains("swietelsky")
                        || line.contains("ARGE RV SLB Fahrweg")));
    }

    @Override
    public K7Document parse(String sourceFileName, List<String> lines) {
        // Nulls and blanks are dropped and whitespace is collapsed here, so every method below can
        // call startsWith and matches on lines without null checks.
        List<String> safeLines = normalizeLines(lines);

        // The generic result serves both as the fallback and as the baseline for the formula-row
        // and isBetterThan comparisons.
        K7Document generic = GenericK7TextParserSupport.parse(sourceFileName, safeLines, getParserName());
        K7Document fromK7 = parseK7Area(sourceFileName, safeLines);
        // All post-processing runs before the decisions below, so the formula count and the
        // completeness check see the final K7 positions after phantom removal.
        applyConfirmedUposCostBreakdowns(fromK7);
        applyUposCostHierarchy(fromK7);
        QuantityFormulaSupport.evaluate(fromK7);
        removeZeroValuePhantomPositions(fromK7);

        // First choice: the K7 result is returned without an isBetterThan comparison when it has
        // positions and more non-blank quantity-formula rows than the generic result. For example,
        // 5 formula rows against 0 returns it directly.
        if (!fromK7.getPositions().isEmpty()
                && countQuantityFormulaRows(fromK7) > countQuantityFormulaRows(generic)) {
            addTotalCheckLog(fromK7, findDocumentTotal(safeLines));
            addSummaryLogs(fromK7, "K7-Bereich mit Ansatzformeln");
            return fromK7;
        }

        // Second choice: every K7 position has both a quantity and a unit price total. That result
        // still has to survive isBetterThan against the generic one.
        if (hasUsablePositions(fromK7)) {
            addTotalCheckLog(fromK7, findDocumentTotal(safeLines));
            addSummaryLogs(fromK7, "K7-Bereich");
            return GenericK7TextParserSupport.isBetterThan(generic, fromK7) ? generic : fromK7;
        }

        // Otherwise the Leistungsverzeichnis section is parsed on its own. The K7 detail rows are
        // then copied into LV positions that have the same number. The LV total-check log is
        // already added inside parseFinalLeistungsverzeichnis.
        K7Document fromLv = parseFinalLeistungsverzeichnis(sourceFileName, safeLines);
        QuantityFormulaSupport.evaluate(fromLv);
        removeZeroValuePhantomPositions(fromLv);
        K7Document merged = mergeK7DetailsIntoLv(fromLv, fromK7);

        if (!merged.getPositions().isEmpty()) {
            addSummaryLogs(merged, "Leistungsverzeichnis + K7-Details");
            return GenericK7TextParserSupport.isBetterThan(generic, merged) ? generic : merged;
        }

        // Last resort when the LV section yields no positions either: the incomplete K7 result,
        // unless the generic one is rated better.
        addSummaryLogs(fromK7, "K7-Bereich");
        return GenericK7TextParserSupport.isBetterThan(generic, fromK7) ? generic : fromK7;
    }

    /*
     * Entfernt Positionen ohne Einheitspreis, die nur Restzeilen, Seitenartefakte,
     * Duplikate oder Zeilen mit zu schwachem Titel sind.
     */
    private void removeZeroValuePhantomPositions(K7Document document) {
        if (document == null || document.getPositions() == null) {
            return;
        }

        // A number is registered on its first visit whether or not that position is kept. A later
        // position with the same number therefore counts as a duplicate even if the first one was
        // removed. removeIf visits positions in list order.
        Set<String> seenPositionNumbers = new HashSet<>();
        document.getPositions().removeIf(position -> {
            if (position == null) {
                return true;
            }

            // Zero means null or an absolute value below 1e-7, so tiny rounding residues also
            // count as unpriced.
            boolean zeroPrice = position.getUnitPriceTotal() == null
                    || Math.abs(position.getUnitPriceTotal()) < 1e-07;
            boolean noDetails = position.getDetailRows() == null || position.getDetailRows().isEmpty();
            String title = position.getTitle() == null ? "" : position.getTitle().trim();
            String unit = position.getUnit() == null ? "" : position.getUnit().trim();
            boolean duplicateNumber = position.getNumber() != null && !seenPositionNumbers.add(position.getNumber());
            boolean weakTitle = title.isBlank()
                    || title.equals(position.getNumber())
                    || title.startsWith("Gesamt")
                    || title.startsWith("Zuschlag")
                    || title.startsWith("Herstellkosten");
            String normalizedTitle = title.replaceAll("\\s+", " ").trim();
            // Unit "Z", or a title made of the letter sequences matched below, marks a page-layout
            // artifact rather than a position.
            boolean swiePageArtifact = "Z".equalsIgnoreCase(unit)
                    || normalizedTitle.matches("(?i)^R\\s*D\\s*S(?:\\s+D\\s*N.*)?$")
                    || normalizedTitle.matches("(?i).*\\bR\\s+DS\\s+DN.*")
                    || normalizedTitle.matches("(?i).*\\bR\\s+DS\\b.*");
            // Short titles without digits are too weak. For example, "Material" (8 characters)
            // qualifies, while "Pos 12" and "Oberbauarbeiten" do not.
            boolean tooWeakToBeRealPosition = normalizedTitle.length() <= 8
                    && !normalizedTitle.matches(".*\\d.*");

            // && binds tighter than ||. An unpriced position goes if any one of the five weakness
            // flags holds, while a priced position goes only when it is both a duplicate number
            // and a page artifact.
            return zeroPrice && (
                    noDetails
                            || weakTitle
                            || duplicateNumber
                            || swiePageArtifact
                            || tooWeakToBeRealPosition
            ) || (duplicateNumber && swiePageArtifact);
        });
    }

    private boolean hasUsablePositions(K7Document document) {
        // A single position missing either its quantity or its unit price total makes the whole
        // result unusable for the second choice in parse.
        if (document == null || document.getPositions().isEmpty()) {
            return false;
        }

        long complete = document.getPositions().stream()
                .filter(position -> position.getQuantity() != null && position.getUnitPriceTotal() != null)
                .count();

        return complete == document.getPositions().size();
    }

    private long countQuantityFormulaRows(K7Document document) {
        if (document == null || document.getPositions() == null) {
            return 0L;
        }
        // Counts detail rows with a non-blank quantityFormula across all positions. parse compares
        // this count between the K7 and generic results.
        return document.getPositions().stream()
                .filter(position -> position != null && position.getDetailRows() != null)
                .flatMap(position -> position.getDetailRows().stream())
                .filter(row -> row != null && row.getQuantityFormula() != null && !row.getQuantityFormula().isBlank())
                .count();
    }

    /**
     * Each position takes the first "quantity unit" line read while it is open. Without one, the
     * quantity is derived from GP / EP.
     */
    private K7Document parseFinalLeistungsverzeichnis(String sourceFileName, List<String> lines) {
        K7Document document = newDocument(sourceFileName, lines);

        // The section starts at the first header line beginning with "Positions-Nr.
        // Positionstext". Without one, an empty document holding only the raw lines is returned.
        int start = findFinalLvStart(lines);
        if (start < 0) {
            return document;
        }

        // The end index is exclusive. The header line itself is inside the section, but
        // isLvHeaderNoise skips it because it starts with "Positions-Nr.".
        int end = findLvEnd(lines, start);
        List<String> section = lines.subList(start, end);

        List<ParsedLvPosition> parsedPositions = collectLvPositions(section);

        for (ParsedLvPosition parsed : parsedPositions) {
            K7Position position = new K7Position();
            position.setNumber(parsed.number);
            // A missing title falls back to the position number, so no position has a blank title.
            position.setTitle(parsed.title == null || parsed.title.isBlank() ? parsed.number : parsed.title);

            QuantityUnit quantityUnit = parsed.quantityUnit;

            if (quantityUnit != null) {
                position.setQuantity(quantityUnit.quantity);
                position.setUnit(cleanUnit(quantityUnit.unit));
            } else if (parsed.unitPriceTotal != null
                    && parsed.positionPriceTotal != null
                    && parsed.unitPriceTotal != 0.0) {
                // Derived as GP / EP rounded to three decimals. For example, GP 1250.00 and EP
                // 25.00 give quantity 50.0, and GP 100 with EP 3 gives 33.333.
                position.setQuantity(round(parsed.positionPriceTotal / parsed.unitPriceTotal, 3));
            }

            position.setUnitPriceWage(parsed.unitPriceWage);
            position.setUnitPriceOther(parsed.unitPriceOther);
            position.setUnitPriceTotal(parsed.unitPriceTotal);
            // When GP is present and the quantity is nonzero, the unit price total is recomputed
            // as GP / quantity, replacing the EP just set. With GP 750 and quantity 50 it becomes
            // 15.0. Wage and other unit prices keep their EP values because their totals are null
            // here.
            applyParsedPositionTotals(position, parsed);

            // The LV has no cost breakdown, so a single one-unit row mirroring the unit prices is
            // added. mergeK7DetailsIntoLv may later replace it.
            addUnitPriceDetailRow(position);
            document.getPositions().add(position);
        }

        addTotalCheckLog(document, findDocumentTotal(lines));

        return document;
    }

    /**
     * Returns the index of the first matching header. Later headers with the same text are not
     * considered.
     */
    private int findFinalLvStart(List<String> lines) {
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.startsWith("Positions-Nr. Positionstext")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Ends at the first "Zusammenstellung" or "Gesamtpreis in EUR" after the start. Without
     * either, the section runs to the last line.
     */
    private int findLvEnd(List<String> lines, int start) {
        for (int i = start + 1; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.equals("Zusammenstellung") || line.startsWith("Gesamtpreis in EUR")) {
                return i;
            }
        }
        return lines.size();
    }

    /**
     * Only "number unit" lines count. EUR and % amounts and zero quantities are skipped.
     */
    private List<QuantityUnit> collectQuantities(List<String> section) {
        List<QuantityUnit> result = new ArrayList<>();
        for (String line : section) {
            Matcher matcher = QUANTITY_UNIT.matcher(line);
            if (!matcher.matches()) {
                continue;
            }
            String unit = matcher.group(2);
            // The unit class also accepts "EUR" and "%", so amount and percentage lines are
            // filtered out here.
            if ("EUR".equals(unit) || "%".equals(unit)) {
                continue;
            }
            Double value = NumberUtils.parseFlexibleDecimal(matcher.group(1));
            // Zero quantities such as "0,00 m" are dropped, so a placeholder line cannot block a
            // later real quantity for the same position.
            if (value == null || Math.abs(value) <= 1e-07) {
                continue;
            }
            result.add(new QuantityUnit(value, unit));
        }
        return result;
    }

    /**
     * Walks the LV lines with three flags: titleExpected after a number line,
     * waitingForTitleAfterNachtrag after a "***" line, and collectMoney after a "Z" line. current
     * is the open position. It is emitted only when a new number line arrives or the section ends,
     * and only if it has a title and a unit price total.
     */
    private List<ParsedLvPosition> collectLvPositions(List<String> section) {
        List<ParsedLvPosition> result = new ArrayList<>();
        // Numbers already emitted. A repeated number line sets current to null, so every line up
        // to the next number line is ignored.
        Set<String> seen = new HashSet<>();
        ParsedLvPosition current = null;
        boolean titleExpected = false;
        boolean waitingForTitleAfterNachtrag = false;
        boolean collectMoney = false;

        for (String raw : section) {
            String line = raw == null ? "" : raw.trim();
            if (line.isBlank() || isLvHeaderNoise(line)) {
                continue;
            }

            // A new number closes the open position. An incomplete one is dropped without entering
            // seen, so its number may start a position again later.
            if (FULL_POSITION_NUMBER.matcher(line).matches()) {
                if (current != null && current.isCompleteEnough()) {
                    result.add(current);
                    seen.add(current.number);
                }
                current = seen.contains(line) ? null : new ParsedLvPosition(line);
                titleExpected = current != null;
                waitingForTitleAfterNachtrag = false;
                collectMoney = false;
                continue;
            }

            if (current == null) {
                continue;
            }

            // This runs before the other branches, so a quantity line is captured in every phase.
            // Only the first nonzero quantity line per position is kept.
            List<QuantityUnit> quantityLine = collectQuantities(List.of(line));
            if (current.quantityUnit == null && !quantityLine.isEmpty()) {
                current.quantityUnit = quantityLine.get(0);
            }

            // A "***" line announces a replacement title. The next real text line overwrites any
            // title read before.
            if (line.startsWith("***")) {
                waitingForTitleAfterNachtrag = true;
                titleExpected = false;
                continue;
            }

            if (waitingForTitleAfterNachtrag) {
                // Filler lines (the "Z" marker, quantity, amount or hierarchy lines) are skipped
                // while waiting, without ending the wait.
                if (line.equals("Z") || isQuantityUnit(line) || isMoneyOnly(line) || isHierarchyLine(line)) {
                    continue;
                }
                current.title = cleanTitle(line);
                waitingForTitleAfterNachtrag = false;
                collectMoney = false;
                continue;
            }

            // The first text line after the number that is not filler becomes the title. Filler
            // lines before it leave titleExpected set.
            if (titleExpected && !line.equals("Z") && !isQuantityUnit(line) && !isMoneyOnly(line) && !isHierarchyLine(line)) {
                current.title = cleanTitle(line);
                titleExpected = false;
                continue;
            }

            // "Z" opens the money block that follows it.
            if (line.equals("Z")) {
                collectMoney = true;
                continue;
            }

            // Money-only lines are collected until there are four. applyMoneyValues then maps
            // them, and later amounts are ignored until another "Z". For example, Z, 10,00, 5,00,
            // 15,00, 750,00 gives EP 15.00 and GP 750.00.
            if (collectMoney && isMoneyOnly(line)) {
                current.moneyValues.add(NumberUtils.parseFlexibleDecimal(line));
                if (current.moneyValues.size() >= 4) {
                    current.applyMoneyValues();
                    collectMoney = false;
                }
            }
        }

        // The final position has no following number line, so it is flushed here under the same
        // completeness rule.
        if (current != null && current.isCompleteEnough()) {
            result.add(current);
        }

        return result;
    }

    private void applyParsedPositionTotals(K7Position position, ParsedLvPosition parsed) {
        if (position == null || parsed == null) {
            return;
        }
        // When no GP field was read, the EP values from the money block are left as they are.
        if (parsed.positionPriceWage != null || parsed.positionPriceOther != null || parsed.positionPriceTotal != null) {
            applyPdfPositionTotals(position, parsed.positionPriceWage, parsed.positionPriceOther, parsed.positionPriceTotal);
        }
    }

    private K7Document parseK7Area(String sourceFileName, List<String> lines) {
        // current is the position receiving detail lines, and pending buffers a bare number line
        // until enough following text forms a header. A Gesamtbetrag je line closes current, and
        // lines outside a position are ignored.
        K7Document document = newDocument(sourceFileName, lines);
        K7Position current = null;
        PendingPosition pending = null;

        for (String line : lines) {
            if (isIgnorableLine(line)) {
                continue;
            }

            // The inline form is tested first, so a number line already carrying title, quantity
            // and unit opens a position immediately instead of starting a buffer.
            ParsedPosition direct = tryParseInlineK7Position(line);
            if (direct == null && FULL_POSITION_NUMBER.matcher(line).matches()) {
                // A new bare number replaces any earlier pending buffer that never resolved into a
                // header.
                pending = new PendingPosition(line);
                continue;
            }
            // Each further line is appended and the combined text retried. For example,
            // "01.02.03.04." + "Schwelle tauschen" + "12 Stk" first fails, then parses as title
            // "Schwelle tauschen", quantity 12, unit Stk. The trailing ".*" means the first number
            // followed by letters after the title wins, so "Schiene 60 E1" would already resolve
            // with quantity 60.
            if (direct == null && pending != null) {
                if (line.startsWith("***") || isHierarchyLine(line)) {
                    continue;
                }
                pending.append(line);
                direct = tryParsePendingPosition(pending.getCombinedText());
                if (direct != null) {
                    pending = null;
                }
            }

            // Opening a new position implicitly ends the previous one, which keeps the detail rows
            // gathered so far.
            if (direct != null) {
                pending = null;
                current = new K7Position();
                current.setNumber(direct.number);
                current.setTitle(direct.title);
                current.setQuantity(direct.quantity);
                current.setUnit(cleanUnit(direct.unit));
                document.getPositions().add(current);
                continue;
            }

            if (current == null) {
                continue;
            }

            Matcher unitMatcher = UNIT_PRICE_PATTERN.matcher(line);
            if (unitMatcher.matches()) {
                current.setUnitPriceWage(NumberUtils.parseFlexibleDecimal(unitMatcher.group(2)));
                current.setUnitPriceOther(NumberUtils.parseFlexibleDecimal(unitMatcher.group(3)));
                current.setUnitPriceTotal(NumberUtils.parseFlexibleDecimal(unitMatcher.group(4)));
                continue;
            }

            // Closes the position: lines after it are ignored until the next header. The totals
            // are the last three numeric tokens. For example, totals of 100, 50 and 150 on
            // quantity 12 give unit prices 8.333…, 4.166… and 12.5.
            Matcher totalMatcher = TOTAL_LINE_PATTERN.matcher(line);
            if (totalMatcher.matches()) {
                if (current.getQuantity() == null) {
                    current.setQuantity(NumberUtils.parseFlexibleDecimal(totalMatcher.group(1)));
                    current.setUnit(cleanUnit(totalMatcher.group(2)));
                }
                List<Double> totals = extractNumbers(line);
                // With fewer than three tokens no totals are set, but the position is still
                // closed.
                if (totals.size() >= 3) {
                    int n = totals.size();
                    applyPdfPositionTotals(current, totals.get(n - 3), totals.get(n - 2), totals.get(n - 1));
                }
                current = null;
                continue;
            }

            Matcher manufacturingMatcher = MANUFACTURING_COST_PATTERN.matcher(line);
            if (manufacturingMatcher.matches()) {
                current.getDetailRows().add(createSummaryDetailRow(line, "Herstellkosten",
                        manufacturingMatcher.group(1), manufacturingMatcher.group(2), manufacturingMatcher.group(3)));
                current.getTextRows().add(new K7TextRow(line));
                continue;
            }

            Matcher surchargeMatcher = SURCHARGE_PATTERN.matcher(line);
            if (surchargeMatcher.matches()) {
                current.getDetailRows().add(createSummaryDetailRow(line, "Zuschlag",
                        surchargeMatcher.group(1), surchargeMatcher.group(2), surchargeMatcher.group(3)));
                current.getTextRows().add(new K7TextRow(line));
                continue;
            }

            Matcher roundingMatcher = ROUNDING_PATTERN.matcher(line);
            if (roundingMatcher.matches()) {
                // The rounding values are stored both on the position and as a summary detail row.
                current.setRoundingWage(NumberUtils.parseFlexibleDecimal(roundingMatcher.group(1)));
                current.setRoundingOther(NumberUtils.parseFlexibleDecimal(roundingMatcher.group(2)));
                current.setRoundingTotal(NumberUtils.parseFlexibleDecimal(roundingMatcher.group(3)));
                current.getDetailRows().add(createSummaryDetailRow(line, "Rundungsausgleich",
                        roundingMatcher.group(1), roundingMatcher.group(2), roundingMatcher.group(3)));
                current.getTextRows().add(new K7TextRow(line));
                continue;
            }

            // Any remaining summary-like line, including "Gesamtbetrag" lines that
            // TOTAL_LINE_PATTERN rejected, is skipped so it can never be parsed as a resource
            // detail row.
            if (line.startsWith("Gesamt Herstellkosten")
                    || line.startsWith("Zuschlag (inkl.")
                    || line.startsWith("Gesamtbetrag h")
                    || line.startsWith("Gesamtbetrag ")
                    || line.startsWith("Herstellkosten")
                    || line.startsWith("Zuschlag")
                    || line.startsWith("Rundungsausgleich")) {
                continue;
            }

            // Every other line is tried as a detail row, and lines matching no layout are dropped
            // without a log.
            K7DetailRow detail = parseDetailLine(line);
            if (detail != null) {
                current.getDetailRows().add(detail);
                current.getTextRows().add(new K7TextRow(line));
            }
        }

        // Positions that ended with no detail rows but have a unit price get the synthetic
        // one-unit row.
        for (K7Position position : document.getPositions()) {
            if ((position.getDetailRows() == null || position.getDetailRows().isEmpty())
                    && position.getUnitPriceTotal() != null) {
                addUnitPriceDetailRow(position);
            }
        }

        return document;
    }

    private ParsedPosition tryParseInlineK7Position(String line) {
        // The whole line must be number, title, quantity and unit, with nothing after. Because the
        // title is lazy and the unit is anchored at the end, the quantity is the last number
        // before the final unit.
        Matcher matcher = Pattern.compile(
                "^(\\d{2}\\.\\d{2}\\.\\d{2}(?:\\.\\d{2})?\\.)\\s+(.+?)\\s+([-]?\\d[\\d\\.,]*)\\s+([A-Za-z\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00c3\u201e\u00c3\u2013\u00c3\u0153\u00c3\u00a4\u00c3\u00b6\u00c3\u00bc\u00c2\u00b2\u00c2\u00b3/%]+)$"
        ).matcher(line);
        if (!matcher.matches()) {
            return null;
        }
        return new ParsedPosition(
                matcher.group(1),
                cleanTitle(matcher.group(2)),
                NumberUtils.parseFlexibleDecimal(matcher.group(3)),
                cleanUnit(matcher.group(4))
        );
    }

    private ParsedPosition tryParsePendingPosition(String line) {
        // Tries the three-or-four-group layout first and then the four-group layout. Both allow
        // trailing text after the unit, and the first match wins.
        Matcher optionalDepthMatcher = Pattern.compile(
                "^(\\d{2}\\.\\d{2}\\.\\d{2}(?:\\.\\d{2})?\\.)\\s+(.+?)\\s+([-]?\\d[\\d\\.,]*)\\s+([A-Za-z\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00c3\u201e\u00c3\u2013\u00c3\u0153\u00c3\u00a4\u00c3\u00b6\u00c3\u00bc\u00c2\u00b2\u00c2\u00b3/%]+).*$"
        ).matcher(line);
        if (optionalDepthMatcher.matches()) {
            return new ParsedPosition(
                    optionalDepthMatcher.group(1),
                    cleanTitle(optionalDepthMatcher.group(2)),
                    NumberUtils.parseFlexibleDecimal(optionalDepthMatcher.group(3)),
                    cleanUnit(optionalDepthMatcher.group(4))
            );
        }

        Matcher matcher = Pattern.compile(
                "^(\\d{2}\\.\\d{2}\\.\\d{2}\\.\\d{2}\\.)\\s+(.+?)\\s+([-]?\\d[\\d\\.,]*)\\s+([A-Za-zÄÖÜäöü²³/%]+).*$"
        ).matcher(line);
        if (!matcher.matches()) {
            return null;
        }
        return new ParsedPosition(
                matcher.group(1),
                cleanTitle(matcher.group(2)),
                NumberUtils.parseFlexibleDecimal(matcher.group(3)),
                cleanUnit(matcher.group(4))
        );
    }

    private K7DetailRow parseDetailLine(String line) {
        // Layouts are tried from most to least specific, and the first match returns. The final
        // fallback has the unit-and-three-numbers layout with a literal character class. It stores
        // its last two numbers as other and total, leaves wage unset and does not configure a
        // formula.
        Matcher uPosAggregateWithoutUnit = UPOS_AGGREGATE_WITHOUT_UNIT.matcher(line);
        if (uPosAggregateWithoutUnit.matches()) {
            K7DetailRow row = new K7DetailRow();
            row.setRawText(line);
            // The first of the six numbers is appended to the description. For "UPos 12 Stopfen 1
            // 2,5 40,00 60,00 40,00 100,00" the description is "UPos 12 Stopfen 1" and the
            // quantity is 2,5.
            row.setDescription(cleanTitle(uPosAggregateWithoutUnit.group(1) + " " + uPosAggregateWithoutUnit.group(2)));
            row.setQuantity(NumberUtils.parseFlexibleDecimal(uPosAggregateWithoutUnit.group(3)));
            row.setPricePerUnit(NumberUtils.parseFlexibleDecimal(uPosAggregateWithoutUnit.group(4)));
            row.setWage(NumberUtils.parseFlexibleDecimal(uPosAggregateWithoutUnit.group(5)));
            row.setOther(NumberUtils.parseFlexibleDecimal(uPosAggregateWithoutUnit.group(6)));
            row.setTotal(NumberUtils.parseFlexibleDecimal(uPosAggregateWithoutUnit.group(7)));
            return row;
        }

        Matcher mixedWithUnit = DETAIL_WITH_UNIT_MIXED.matcher(line);
        if (mixedWithUnit.matches()) {
            K7DetailRow row = new K7DetailRow();
            row.setRawText(line);
            row.setDescription(cleanTitle(mixedWithUnit.group(1)));
            row.setQuantity(NumberUtils.parseFlexibleDecimal(mixedWithUnit.group(2)));
            row.setUnit(cleanUnit(mixedWithUnit.group(3)));
            row.setPricePerUnit(NumberUtils.parseFlexibleDecimal(mixedWithUnit.group(4)));
            row.setWage(NumberUtils.parseFlexibleDecimal(mixedWithUnit.group(5)));
            row.setOther(NumberUtils.parseFlexibleDecimal(mixedWithUnit.group(6)));
            row.setTotal(NumberUtils.parseFlexibleDecimal(mixedWithUnit.group(7)));
            // The unparsed quantity token is handed over together with the description, so formula
            // handling works on the text as printed.
            SwietelskyQuantityFormulaSupport.configureIfPresent(row, row.getDescription(), mixedWithUnit.group(2));
            return row;
        }

        Matcher singleWithUnit = DETAIL_WITH_UNIT_SINGLE.matcher(line);
        if (singleWithUnit.matches()) {
            K7DetailRow row = new K7DetailRow();
            row.setRawText(line);
            row.setDescription(cleanTitle(singleWithUnit.group(1)));
            row.setQuantity(NumberUtils.parseFlexibleDecimal(singleWithUnit.group(2)));
            row.setUnit(cleanUnit(singleWithUnit.group(3)));
            row.setPricePerUnit(NumberUtils.parseFlexibleDecimal(singleWithUnit.group(4)));
            applySingleContribution(row, singleWithUnit.group(5), singleWithUnit.group(6));
            SwietelskyQuantityFormulaSupport.configureIfPresent(row, row.getDescription(), singleWithUnit.group(2));
            return row;
        }

        Matcher singleWithoutUnit = DETAIL_WITHOUT_UNIT_SINGLE.matcher(line);
        if (singleWithoutUnit.matches()) {
            K7DetailRow row = new K7DetailRow();
            row.setRawText(line);
            row.setDescription(cleanTitle(singleWithoutUnit.group(1)));
            row.setQuantity(NumberUtils.parseFlexibleDecimal(singleWithoutUnit.group(2)));
            row.setPricePerUnit(NumberUtils.parseFlexibleDecimal(singleWithoutUnit.group(3)));
            applySingleContribution(row, singleWithoutUnit.group(4), singleWithoutUnit.group(5));
            SwietelskyQuantityFormulaSupport.configureIfPresent(row, row.getDescription(), singleWithoutUnit.group(2));
            return row;
        }

        Matcher matcher = Pattern.compile(
                "^(.+?)\\s+([-]?\\d[\\d\\.,]*)\\s+([A-Za-zÄÖÜäöü²³/%]+|EUR)\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)$"
        ).matcher(line);
        if (!matcher.matches()) {
            return null;
        }

        K7DetailRow row = new K7DetailRow();
        row.setRawText(line);
        row.setDescription(cleanTitle(matcher.group(1)));
        row.setQuantity(NumberUtils.parseFlexibleDecimal(matcher.group(2)));
        row.setUnit(cleanUnit(matcher.group(3)));
        row.setPricePerUnit(NumberUtils.parseFlexibleDecimal(matcher.group(4)));
        row.setOther(NumberUtils.parseFlexibleDecimal(matcher.group(5)));
        row.setTotal(NumberUtils.parseFlexibleDecimal(matcher.group(6)));
        return row;
    }

    /**
     * One amount becomes either wage or other, based on a keyword test of the description. The
     * other field is set to 0.0 explicitly rather than left null, so summing code sees a number.
     */
    private void applySingleContribution(K7DetailRow row, String amountRaw, String totalRaw) {
        if (row == null) {
            return;
        }
        Double amount = NumberUtils.parseFlexibleDecimal(amountRaw);
        Double total = NumberUtils.parseFlexibleDecimal(totalRaw);

        if (isSwietelskyLohnRow(row.getDescription())) {
            row.setWage(amount);
            row.setOther(0.0);
        } else {
            row.setWage(0.0);
            row.setOther(amount);
        }
        row.setTotal(total);
    }

    /**
     * Summary rows carry only wage, other and total. The description is the bare keyword, which
     * isManufacturingCostSummary and isHierarchicalResourceRow rely on.
     */
    private K7DetailRow createSummaryDetailRow(String rawText, String description, String wageRaw, String otherRaw, String totalRaw) {
        K7DetailRow row = new K7DetailRow();
        row.setRawText(rawText);
        row.setDescription(description);
        row.setWage(NumberUtils.parseFlexibleDecimal(wageRaw));
        row.setOther(NumberUtils.parseFlexibleDecimal(otherRaw));
        row.setTotal(NumberUtils.parseFlexibleDecimal(totalRaw));
        return row;
    }

    private void applyUposCostHierarchy(K7Document document) {
        // For each position, each UPos row opens a node, and the non-summary rows after it, up to
        // the next UPos, become its children. Rows before the first UPos are untouched.
        if (document == null || document.getPositions() == null) {
            return;
        }

        for (K7Position position : document.getPositions()) {
            List<K7DetailRow> rows = position == null ? null : position.getDetailRows();
            if (rows == null || rows.isEmpty()) {
                continue;
            }

            List<UposNode> uPosNodes = new ArrayList<>();
            UposNode currentUpos = null;
            for (int i = 0; i < rows.size(); i++) {
                K7DetailRow row = rows.get(i);
                String id = uPosId(row);
                if (id != null) {
                    currentUpos = new UposNode(i, id);
                    uPosNodes.add(currentUpos);
                } else if (currentUpos != null && isHierarchicalResourceRow(row)) {
                    currentUpos.childRows.add(i);
                }
            }

            for (UposNode node : uPosNodes) {
                // Parent test by string prefix: with ids "12", "123" and "124", node 12 has a
                // child UPos, while 123 and 124 do not.
                boolean hasChildUpos = uPosNodes.stream()
                        .anyMatch(candidate -> candidate != node
                                && candidate.id.length() > node.id.length()
                                && candidate.id.startsWith(node.id));

                if (hasChildUpos) {
                    // Any parent UPos flags the whole position to keep its detail cost precision.
                    position.setPreserveDetailCostPrecision(true);
                }
                // Only leaf UPos rows contribute, so a parent's cost is not counted twice on top
                // of its sub-UPos. Resource rows under any UPos never contribute, because the UPos
                // row already carries their cost.
                rows.get(node.rowIndex).setContributesToPositionCost(!hasChildUpos);
                for (Integer childIndex : node.childRows) {
                    rows.get(childIndex).setContributesToPositionCost(false);
                }
            }
        }
    }

    /*
     * A UPos is only recognized as a direct cost carrier when the following
     * Herstellkosten correspond to this UPos total. A simple row alone is not
     * enough; the summary must exist and mathematically add up.
     */
    private void applyConfirmedUposCostBreakdowns(K7Document document) {
        if (document == null || document.getPositions() == null) {
            return;
        }

        for (K7Position position : document.getPositions()) {
            List<K7DetailRow> rows = position == null ? null : position.getDetailRows();
            if (rows == null || rows.isEmpty()) {
                continue;
            }

            // Holds the most recent UPos row. A later UPos replaces it, while ordinary detail rows
            // in between do not.
            K7DetailRow latestUpos = null;
            for (K7DetailRow row : rows) {
                if (uPosId(row) != null) {
                    latestUpos = row;
                    continue;
                }

                if (!isManufacturingCostSummary(row)) {
                    continue;
                }

                // Example: UPos total 100,00 and Herstellkosten with wage 60,00, other 40,00 and
                // total 100,00 match, so the UPos takes those three values (nulls become 0.0). A
                // UPos total of 100,01 is off by 0.01 and stays unchanged.
                if (latestUpos != null
                        && isLeafUpos(latestUpos, rows)
                        && matchesManufacturingCostSummary(latestUpos, row)) {
                    latestUpos.setWage(safeNumber(row.getWage()));
                    latestUpos.setOther(safeNumber(row.getOther()));
                    latestUpos.setTotal(safeNumber(row.getTotal()));
                }
                // Reset after every Herstellkosten row, matched or not, so each summary can
                // confirm at most the one UPos before it.
                latestUpos = null;
            }
        }
    }

    private boolean isManufacturingCostSummary(K7DetailRow row) {
        // A plain prefix test without trimming. createSummaryDetailRow writes the keyword exactly.
        return row != null && row.getDescription() != null && row.getDescription().startsWith("Herstellkosten");
    }

    private boolean isLeafUpos(K7DetailRow candidate, List<K7DetailRow> rows) {
        String candidateId = uPosId(candidate);
        if (candidateId == null) {
            return false;
        }
        // A leaf has no other UPos id in the same rows that extends it. An equal id elsewhere does
        // not count as a child.
        return rows.stream()
                .map(this::uPosId)
                .filter(id -> id != null && !id.equals(candidateId))
                .noneMatch(id -> id.length() > candidateId.length() && id.startsWith(candidateId));
    }

    private boolean matchesManufacturingCostSummary(K7DetailRow uPos, K7DetailRow summary) {
        double uPosTotal = safeNumber(uPos == null ? null : uPos.getTotal());
        double summaryWage = safeNumber(summary == null ? null : summary.getWage());
        double summaryOther = safeNumber(summary == null ? null : summary.getOther());
        double summaryTotal = safeNumber(summary == null ? null : summary.getTotal());

        // Both checks must pass. Nulls count as 0, so an all-null summary matches a UPos whose
        // total is null or 0.
        return Math.abs(uPosTotal - summaryTotal) <= PDF_SUMMARY_TOLERANCE
                && Math.abs(summaryTotal - (summaryWage + summaryOther)) <= PDF_SUMMARY_TOLERANCE;
    }

    private double safeNumber(Double value) {
        return value == null ? 0.0 : value;
    }

    private String uPosId(K7DetailRow row) {
        String description = row == null || row.getDescription() == null
                ? ""
                : row.getDescription().trim();
        // find() with the "^" anchor tests only the trimmed start. "\b" after the digits rejects
        // ids glued to letters, so "UPos 12a" yields null. The id is kept as text, so "012" and
        // "12" differ.
        Matcher matcher = UPOS_ID.matcher(description);
        return matcher.find() ? matcher.group(1) : null;
    }

    private boolean isHierarchicalResourceRow(K7DetailRow row) {
        if (row == null || row.getDescription() == null) {
            return false;
        }
        String description = row.getDescription().trim();
        // Rows with a null description are never children. Every other non-summary row after a
        // UPos is treated as a resource under it.
        return !description.startsWith("Herstellkosten")
                && !description.startsWith("Zuschlag")
                && !description.startsWith("Rundungsausgleich")
                && !description.startsWith("Einheitspreis")
                && !description.startsWith("Gesamtbetrag");
    }

    private boolean isSwietelskyLohnRow(String description) {
        String value = description == null ? "" : description.toLowerCase(Locale.ROOT);
        // Substring tests on the lower-cased description, so longer words containing a keyword,
        // such as "Nachtarbeit", also count as wage.
        return value.contains("lohn")
                || value.contains("monteur")
                || value.contains("techniker")
                || value.contains("zuschlag")
                || value.contains("feiertag")
                || value.contains("nacht");
    }

    private void addUnitPriceDetailRow(K7Position position) {
        if (position == null || position.getUnitPriceTotal() == null) {
            return;
        }
        // Only positions with no detail rows get the row, so an existing breakdown is never mixed
        // with it.
        if (position.getDetailRows() != null && !position.getDetailRows().isEmpty()) {
            return;
        }

        K7DetailRow row = new K7DetailRow();
        row.setDescription(position.getTitle());
        row.setRawText(position.getNumber() + " " + position.getTitle());
        // Quantity 1 makes price per unit equal to the unit price total. The raw text joins number
        // and title with a space.
        row.setQuantity(1.0);
        row.setUnit(cleanUnit(position.getUnit()));
        row.setPricePerUnit(position.getUnitPriceTotal());
        row.setWage(position.getUnitPriceWage());
        row.setOther(position.getUnitPriceOther());
        row.setTotal(position.getUnitPriceTotal());

        position.getDetailRows().add(row);
        position.getTextRows().add(new K7TextRow(row.getRawText()));
    }

    private Double findDocumentTotal(List<String> lines) {
        Double last = null;
        for (String line : lines) {
            if (line == null) {
                continue;
            }
            // The last matching line wins, and within it the last numeric token. With two
            // "Gesamtpreis in EUR" lines, the later one supplies the total.
            if (line.startsWith("Gesamtpreis in EUR") || line.startsWith("Angebotssumme gesamt netto") || line.startsWith("Gesamtbetrag h")) {
                List<Double> values = extractNumbers(line);
                if (!values.isEmpty()) {
                    last = values.get(values.size() - 1);
                }
            }
        }
        return last;
    }

    private List<Double> extractNumbers(String line) {
        List<Double> result = new ArrayList<>();
        Matcher matcher = DECIMAL_NUMBER.matcher(line == null ? "" : line);
        while (matcher.find()) {
            // Tokens that parse to null are skipped, so the list may be shorter than the number of
            // matches.
            Double value = NumberUtils.parseFlexibleDecimal(matcher.group());
            if (value != null) {
                result.add(value);
            }
        }
        return result;
    }

    private void addTotalCheckLog(K7Document document, Double pdfTotal) {
        if (pdfTotal == null || document.getPositions().isEmpty()) {
            return;
        }

        // Sums quantity × unit price total over positions having both, then rounds to cents. For
        // example, 50 × 15.5 + 12 × 12.5 = 925.00. The log only shows both values side by side in
        // German number format and does not compare them.
        double sum = document.getPositions().stream()
                .filter(p -> p.getQuantity() != null && p.getUnitPriceTotal() != null)
                .mapToDouble(p -> p.getQuantity() * p.getUnitPriceTotal())
                .sum();
        sum = Math.round(sum * 100.0) / 100.0;

        document.getLogs().add(new K7LogEntry(
                K7LogLevel.INFO,
                "Verarbeitung",
                String.format(Locale.GERMANY, "Gesamtbetragcheck: Pdf:%.2f€ <-> Summe den Positionen: %.2f€", pdfTotal, sum)
        ));
    }

    /*
     * Stores the position totals from the PDF and derives the unit prices
     * from them when the position has a non-zero quantity.
     */
    private void applyPdfPositionTotals(K7Position position, Double wageTotal, Double otherTotal, Double total) {
        if (position == null) {
            return;
        }

        // Totals are stored even when they are null or the quantity is zero.
        position.setPositionPriceWage(wageTotal);
        position.setPositionPriceOther(otherTotal);
        position.setPositionPriceTotal(total);

        Double quantity = position.getQuantity();
        if (quantity == null || Math.abs(quantity) < 1e-07) {
            return;
        }

        // Each unit price is overwritten only when its own total is present, so a null wage total
        // leaves the existing wage unit price in place. Wage total 60 on quantity 12 gives 5.0.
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

    private void addSummaryLogs(K7Document document, String method) {
        document.getLogs().add(new K7LogEntry(K7LogLevel.INFO, "Parser", "Parserprofil: " + getParserName()));
        document.getLogs().add(new K7LogEntry(K7LogLevel.INFO, "Parser", "SWIETELSKY-Erkennung: " + method));
        document.getLogs().add(new K7LogEntry(K7LogLevel.INFO, "Parser", "Positionen erkannt: " + document.getPositions().size()));

        // The warning appears only when at least one position lacks a unit price total, and it
        // reports that count.
        long positionsWithoutUnitPrice = document.getPositions().stream()
                .filter(position -> position.getUnitPriceTotal() == null)
                .count();
        if (positionsWithoutUnitPrice > 0) {
            document.getLogs().add(new K7LogEntry(K7LogLevel.WARN, "Parser", "Positionen ohne Einheitspreis: " + positionsWithoutUnitPrice));
        }
    }

    private K7Document mergeK7DetailsIntoLv(K7Document fromLv, K7Document fromK7) {
        // If either side has no positions, the LV document is returned unchanged, or a new empty
        // document when it is null.
        if (fromLv == null || fromLv.getPositions().isEmpty() || fromK7 == null || fromK7.getPositions().isEmpty()) {
            return fromLv == null ? new K7Document() : fromLv;
        }

        for (K7Position lvPosition : fromLv.getPositions()) {
            K7Position k7Position = findMatchingK7Position(fromK7, lvPosition);
            if (k7Position == null || k7Position.getDetailRows() == null || k7Position.getDetailRows().isEmpty()) {
                continue;
            }
            // New lists hold the same row objects, replacing the synthetic unit-price row the LV
            // parse added. LV positions without a matching K7 breakdown keep theirs.
            lvPosition.setDetailRows(new ArrayList<>(k7Position.getDetailRows()));
            lvPosition.setTextRows(new ArrayList<>(k7Position.getTextRows()));
        }

        fromLv.getLogs().addAll(fromK7.getLogs());
        return fromLv;
    }

    private K7Position findMatchingK7Position(K7Document fromK7, K7Position lvPosition) {
        if (fromK7 == null || lvPosition == null) {
            return null;
        }
        // The first K7 position whose number equals the LV number exactly, trailing dot included,
        // is used.
        for (K7Position candidate : fromK7.getPositions()) {
            if (candidate == null) {
                continue;
            }
            if (safeEquals(candidate.getNumber(), lvPosition.getNumber())) {
                return candidate;
            }
        }
        return null;
    }

    private boolean safeEquals(String left, String right) {
        // A null left side is never equal, even to a null right side, so positions without numbers
        // never match.
        return left != null && left.equals(right);
    }

    private K7Document newDocument(String sourceFileName, List<String> lines) {
        K7Document document = new K7Document();
        document.setSourceFileName(sourceFileName);
        // Holds a new list of the lines as passed in, which are the normalized lines in both
        // callers.
        document.setRawLines(new ArrayList<>(lines));
        return document;
    }

    private List<String> normalizeLines(List<String> lines) {
        List<String> result = new ArrayList<>();
        for (String line : lines == null ? List.<String>of() : lines) {
            if (line == null) {
                continue;
            }
            // Non-breaking spaces become spaces, then the line is trimmed and each run of two or
            // more whitespace characters becomes one space. "01.02.  Aushub" becomes "01.02.
            // Aushub". A single tab is left as it is.
            String normalized = line.replace('\u00A0', ' ').trim().replaceAll("\\s{2,}", " ");
            if (!normalized.isBlank()) {
                result.add(normalized);
            }
        }
        return result;
    }

    private boolean isQuantityUnit(String line) {
        return QUANTITY_UNIT.matcher(line).matches();
    }

    private boolean isMoneyOnly(String line) {
        return MONEY_ONLY.matcher(line).matches();
    }

    private boolean isHierarchyLine(String line) {
        // Outline headings and project labels. The LV scan skips them as title candidates, and the
        // K7 scan leaves them out of a pending header.
        return SECTION_NUMBER.matcher(line).matches()
                || line.startsWith("PA ")
                || line.equals("Fahrwegsanierungen und Fahrwegprojekte 2021 -2025")
                || line.startsWith("MKA-NT")
                || line.startsWith("Bahnsteig ")
                || line.startsWith("EK ");
    }

    private boolean isLvHeaderNoise(String line) {
        // Header and footer lines of the LV printout. Lines starting with "Fahrweg" or "Anthering"
        // are dropped even where they might be titles.
        return line.startsWith("Leistungsverzeichnis")
                || line.startsWith("Angebot Nr.")
                || line.startsWith("Projekt:")
                || line.startsWith("LV-Nr.")
                || line.startsWith("LV-Bez.")
                || line.startsWith("Positions-Nr.")
                || line.equals("Menge ME")
                || line.equals("Lohn")
                || line.equals("Sonstiges")
                || line.equals("EP")
                || line.equals("GP")
                || line.startsWith("Druckdatum:")
                || line.startsWith("Seite:")
                || line.equals("24-DLE-B14")
                || line.equals("PA 3280")
                || line.startsWith("ARGE RV SLB Fahrweg")
                || line.startsWith("Fahrweg")
                || line.startsWith("Anthering");
    }

    private boolean isIgnorableLine(String line) {
        // Column headers and page furniture of the K7 area, plus null and blank lines.
        return line == null
                || line.isBlank()
                || line.startsWith("K7 Darstellung der Preisermittlung")
                || line.startsWith("Projekt:")
                || line.startsWith("Unternehmen:")
                || line.startsWith("Swietelsky")
                || line.startsWith("Erstellt am:")
                || line.startsWith("Preisbasis:")
                || line.startsWith("Währung:")
                || line.startsWith("Positionsnummer")
                || line.startsWith("Positionsstichwort")
                || line.startsWith("BM-Nummer")
                || line.startsWith("Ansatzformel")
                || line.startsWith("LV-Menge EH")
                || line.startsWith("Ansatzmenge")
                || line.startsWith("PVZZ")
                || line.startsWith("Kosten/EH")
                || line.equals("Lohn")
                || line.equals("Sonstiges")
                || line.equals("Einheitspreis")
                || line.startsWith("Druckdatum:")
                || line.startsWith("Seite:");
    }

    private String cleanUnit(String unit) {
        if (unit == null) {
            return null;
        }
        String normalized = unit.trim();
        // "m?" and "m2" map to "m²", and "m3" maps to "m³". Every other unit is only trimmed.
        if (normalized.equals("m?") || normalized.equals("m2")) {
            return "m²";
        }
        if (normalized.equals("m3")) {
            return "m³";
        }
        return normalized;
    }

    private String cleanTitle(String value) {
        if (value == null) {
            return "";
        }
        // Null becomes "" rather than null. Internal whitespace runs collapse to single spaces.
        return value.trim().replaceAll("\\s+", " ");
    }

    private double round(double value, int decimals) {
        double factor = Math.pow(10.0, decimals);
        // Uses Math.round on the scaled value. round(33.33333, 3) gives 33.333.
        return Math.round(value * factor) / factor;
    }

    /**
     * Immutable header result of the inline or pending K7 match: number, title, quantity and unit.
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

    /**
     * Mutable accumulator for one LV position inside collectLvPositions. The number is fixed,
     * while the title may be replaced after a "***" line.
     */
    private static final class ParsedLvPosition {
        private final String number;
        private String title;
        /**
         * Amounts read after a "Z" line, in order of appearance.
         */
        private final List<Double> moneyValues = new ArrayList<>();
        private Double unitPriceWage;
        private Double unitPriceOther;
        private Double unitPriceTotal;
        private Double positionPriceWage;
        private Double positionPriceOther;
        private Double positionPriceTotal;
        private QuantityUnit quantityUnit;

        private ParsedLvPosition(String number) {
            this.number = number;
        }

        private void applyMoneyValues() {
            // Index 0 is EP wage, 1 EP other, 2 EP total and 3 GP. The wage and other GP fields
            // are never set here, so they stay null.
            if (moneyValues.size() >= 4) {
                unitPriceWage = moneyValues.get(0);
                unitPriceOther = moneyValues.get(1);
                unitPriceTotal = moneyValues.get(2);
                positionPriceTotal = moneyValues.get(3);
            }
        }

        private boolean isCompleteEnough() {
            // A quantity is not required. parseFinalLeistungsverzeichnis can derive it from GP /
            // EP.
            return title != null && !title.isBlank() && unitPriceTotal != null;
        }
    }

    private static final class PendingPosition {
        /**
         * Lines are joined with single spaces, so the header regexes see one line.
         */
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

    private static final class QuantityUnit {
        private final Double quantity;
        private final String unit;

        private QuantityUnit(Double quantity, String unit) {
            this.quantity = quantity;
            this.unit = unit;
        }
    }

    /**
     * rowIndex points into the position's detail row list, and childRows holds the indices of the
     * resource rows following that UPos up to the next one.
     */
    private static final class UposNode {
        private final int rowIndex;
        private final String id;
        private final List<Integer> childRows = new ArrayList<>();

        private UposNode(int rowIndex, String id) {
            this.rowIndex = rowIndex;
            this.id = id;
        }
    }
}
