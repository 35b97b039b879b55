/*
 * Turns the text lines of a PDF cost-calculation printout into a K7Document, one K7Position per
 * priced item. parse normalises the lines and first runs parseK7Area, a single-pass state machine
 * that finds each position, its formula variables, unit-price and total lines, rounding values and
 * detail rows. That result is kept only if every position ends up with a quantity and a unit
 * price. Otherwise the final price-list section is read instead, and as a last resort the generic
 * text parser competes with the K7 result. Detail-row quantity formulas are resolved against
 * per-position variables and checked against the printed quantity, and conflicts are logged as
 * warnings.
 */
package at.appmobile.k7converter.parser.heldfrancke;

import at.appmobile.k7converter.model.K7DetailRow;
import at.appmobile.k7converter.model.K7Document;
import at.appmobile.k7converter.model.K7LogEntry;
import at.appmobile.k7converter.model.K7LogLevel;
import at.appmobile.k7converter.model.K7Position;
import at.appmobile.k7converter.model.K7TextRow;
import at.appmobile.k7converter.parser.common.GenericK7TextParserSupport;
import at.appmobile.k7converter.parser.common.K7Parser;
import at.appmobile.k7converter.parser.common.QuantityFormulaSupport;
import at.appmobile.k7converter.util.ArithmeticExpressionEvaluator;
import at.appmobile.k7converter.util.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Has no instance fields: all parsing state lives in local variables of parseK7Area and
 * collectLvPositions, and each call builds a new document.
 */
public class HeldFranckeParserService implements K7Parser {

    private static final Pattern FULL_POSITION_NUMBER = Pattern.compile("^\\d{2}\\.\\d{2}\\.\\d{2}\\.\\d{1,3}(?:\\.\\d+)?[A-Z]?\\.?$");
    private static final Pattern FULL_POSITION_INLINE = Pattern.compile("^(\\d{2}\\.\\d{2}\\.\\d{2}\\.\\d{1,3}(?:\\.\\d+)?[A-Z]?\\.?)\\s+(.+?)\\s+([-]?\\d[\\d\\.,]*)\\s+([A-Za-zÄÖÜäöü²³/%]+\\d?)$");
    /**
     * Section headings such as "01.", "01.02." or "01.02.03."; the trailing dot is required, so a
     * full position number never matches.
     */
    private static final Pattern SECTION_NUMBER = Pattern.compile("^\\d{2}(?:\\.\\d{2}){0,2}\\.$");
    /**
     * A line holding only a number and a unit, e.g. "25,00 m3"; used both to collect quantities
     * and to reject title candidates.
     */
    private static final Pattern QUANTITY_UNIT = Pattern.compile("^([-]?\\d[\\d\\.,]*)\\s+([A-Za-zÄÖÜäöü²³/%]+\\d?)$");
    /**
     * Amounts with a comma and exactly two decimals, with or without dot thousands groups:
     * "1.234,56" and "-12,50" match, "12,5" and "1234.56" do not.
     */
    private static final Pattern MONEY_ONLY = Pattern.compile("^[-]?\\d{1,3}(?:\\.\\d{3})*,\\d{2}$|^[-]?\\d+,\\d{2}$");
    /**
     * Used with find() to pull every number-like token out of a line, including digits inside
     * words such as the "2" in "m2".
     */
    private static final Pattern DECIMAL_NUMBER = Pattern.compile("[-]?\\d[\\d\\.,]*");
    /**
     * "Rundungsausgleich" followed by exactly three amounts, read in the order wage, other, total.
     */
    private static final Pattern ROUNDING_PATTERN = Pattern.compile("^Rundungsausgleich\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)$");
    /**
     * For "Einheitspreis je 1,00 Stk 6,93 2,97 9,90", the lazy group 1 grows to "1,00 Stk", and
     * groups 2 to 4 receive the last three amounts, i.e. wage 6,93, other 2,97 and total 9,90.
     */
    private static final Pattern UNIT_PRICE_PATTERN = Pattern.compile("^.*?Einheitspreis\\s+je\\s+(.+?)\\s+(?:[-]?\\d[\\d\\.,]*\\s+[A-Za-zÄÖÜäöü²³/%]+\\s+)?([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)$");
    /**
     * Group 1 is the number after "Gesamtbetrag f…", group 2 the next token (the unit); the word
     * after "Gesamtbetrag" only has to start with "f", and anything may follow the unit.
     */
    private static final Pattern TOTAL_LINE_PATTERN = Pattern.compile("^.*?Gesamtbetrag\\s+f[^\\s]*\\s+([-]?\\d[\\d\\.,]*)\\s+([^\\s]+).*$");

    // Die letzten beiden Betragsspalten sind optional.
    private static final Pattern DETAIL_VALUES_PATTERN = Pattern.compile(
            "^(.*?)\\s+([-]?\\d[\\d\\.,]*)\\s+([^\\s]+)\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)(?:\\s+([-]?\\d[\\d\\.,]*))?(?:\\s+([-]?\\d[\\d\\.,]*))?$"
    );

    // Wie DETAIL_VALUES_PATTERN, erlaubt aber einen beliebigen Rest hinter den Werten (z. B. eine Formel).
    private static final Pattern DETAIL_VALUES_WITH_SUFFIX_PATTERN = Pattern.compile(
            "^(.*?)\\s+([-]?\\d[\\d\\.,]*)\\s+([^\\s]+)\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)(?:\\s+([-]?\\d[\\d\\.,]*))?(?:\\s+([-]?\\d[\\d\\.,]*))?(.*)$"
    );

    /**
     * Case-insensitive; group 2 is the last number on the line, so "Std -0,06 3,90" stores STD =
     * 3,90 and "Lei 32 1,00" stores LEI = 1,00.
     */
    private static final Pattern VARIABLE_DEFINITION = Pattern.compile("^(Lei|Std|Umlz|MVB|Leistung|EBL1)\\b.*?([-]?\\d[\\d\\.,]*)$", Pattern.CASE_INSENSITIVE);
    /**
     * Finds identifiers that are not glued to other word characters; a token must start with a
     * letter or underscore, so numbers such as "2,5" are never taken as variables.
     */
    private static final Pattern FORMULA_VARIABLE = Pattern.compile("(?<![A-Za-z0-9_])([_A-Za-z][_A-Za-z0-9]*)(?![A-Za-z0-9_])");
    /**
     * One shared evaluator serves the safety check, the conflict check and the value shown in the
     * conflict warning.
     */
    private static final ArithmeticExpressionEvaluator QUANTITY_FORMULA_EVALUATOR = new ArithmeticExpressionEvaluator();
    /**
     * Added to the display tolerance so that a difference of exactly half a printed unit still
     * counts as consistent despite binary rounding.
     */
    private static final BigDecimal QUANTITY_CONSISTENCY_EPSILON = new BigDecimal("0.000000001");

    @Override
    public String getParserName() {
        // This name appears in the summary logs and is passed to the generic fallback parser.
        return "HELD_FRANCKE";
    }

    @Override
    public boolean supports(String sourceFileName, List<String> rawLines) {
        // A null file name is treated as empty; file-name markers are tested first, so a match
        // there never scans the lines.
        String name = sourceFileName == null ? "" : sourceFileName.toLowerCase(Locale.ROOT);
        if (name.contains("h&f") || name.contains("held") || name.contains("francke") || name.contains("habau")) {
            return true;
        }
        if (rawLines == null) {
            return false;
        }
        // Content markers are compared in upper case; null lines are skipped, and a null list was
        // already answered with false.
        return rawLines.stream().anyMatch(line -> line != null && (line.toUpperCase(Locale.ROOT).contains("HELD & FRANCKE")
                || line.toUpperCase(Locale.ROOT).contains("HELD&FRANCKE")
                || line.toUpperCase(Locale.ROOT).contains("HABAU GROUP")));
    }

    @Override
    public K7Document parse(String sourceFileName, List<String> rawLines) {
        // All three strategies below work on the same normalised lines (trimmed, no blanks, single
        // spaces).
        List<String> lines = normalizeLines(rawLines);

        K7Document k7Document = parseK7Area(sourceFileName, lines);
        // Accepted only when every position carries both quantity and unit price total; a single
        // incomplete position sends parsing to the fallback.
        if (hasUsablePositions(k7Document)) {
            // Compares the last document total line found with the sum of quantity × unit price.
            addTotalCheckLog(k7Document, findDocumentTotal(lines));
            addSummaryLogs(k7Document, "K7-Bereich");
            return k7Document;
        }

        // Fallback: Positionen und Preise aus dem Leistungsverzeichnis übernehmen.
        K7Document finalLvDocument = parseFinalLeistungsverzeichnis(sourceFileName, lines);
        // The price-list document is empty when its header line is missing or no position there
        // has a title and a unit price.
        if (!finalLvDocument.getPositions().isEmpty()) {
            addSummaryLogs(finalLvDocument, "Leistungsverzeichnis");
            return finalLvDocument;
        }

        // Last resort: the K7 document is returned unless isBetterThan rates the generic result
        // higher.
        K7Document generic = GenericK7TextParserSupport.parse(sourceFileName, lines, getParserName());
        addSummaryLogs(k7Document, "K7-Bereich");
        return GenericK7TextParserSupport.isBetterThan(generic, k7Document) ? generic : k7Document;
    }

    private boolean hasUsablePositions(K7Document document) {
        if (document == null || document.getPositions().isEmpty()) {
            return false;
        }
        // E.g. ten positions of which nine have both values give 9 ≠ 10 and therefore false.
        long completePositions = document.getPositions().stream()
                .filter(position -> position.getQuantity() != null && position.getUnitPriceTotal() != null)
                .count();
        return completePositions == document.getPositions().size();
    }

    /**
     * The price list has quantities and prices in separate line streams. Each position takes the
     * first quantity line read while it is open.
     */
    private K7Document parseFinalLeistungsverzeichnis(String sourceFileName, List<String> lines) {
        // Even an early return keeps the source name and a copy of the lines.
        K7Document document = newDocument(sourceFileName, lines);
        int startIndex = findFinalLvStart(lines);
        if (startIndex < 0) {
            return document;
        }

        // The section runs from the header line up to, but not including, the first summary line,
        // or to the end of the input.
        int endIndex = findLvEnd(lines, startIndex);
        // The header line itself is part of the view; isLvHeaderNoise skips it because it begins
        // with "Positions-Nr.".
        List<String> lvLines = lines.subList(startIndex, endIndex);
        List<ParsedLvPosition> parsedPositions = collectLvPositions(lvLines);

        for (ParsedLvPosition parsed : parsedPositions) {
            K7Position position = new K7Position();
            position.setSuppressSyntheticResidualSurcharge(true);
            position.setNumber(parsed.number);
            // A position without a readable title falls back to its number, so the title is never
            // blank.
            position.setTitle(parsed.title == null || parsed.title.isBlank() ? parsed.number : parsed.title);

            // Without its own quantity line, the quantity is derived as total / unit price, for
            // example 1.250,00 / 12,50 = 100.000.
            QuantityUnit quantityUnit = parsed.quantityUnit;
            if (quantityUnit != null) {
                position.setQuantity(quantityUnit.quantity);
                position.setUnit(cleanUnit(quantityUnit.unit));
            } else if (parsed.unitPriceTotal != null && parsed.positionPriceTotal != null && parsed.unitPriceTotal != 0.0) {
                position.setQuantity(round(parsed.positionPriceTotal / parsed.unitPriceTotal, 3));
            }

            position.setUnitPriceWage(parsed.unitPriceWage);
            position.setUnitPriceOther(parsed.unitPriceOther);
            position.setUnitPriceTotal(parsed.unitPriceTotal);
            // When a position total exists, unit prices are recomputed as total / quantity, so a
            // rounded derived quantity shifts them slightly: 1.000,00 / 3,00 gives quantity
            // 333.333 and unit total 1000 / 333.333 ≈ 3.000003.
            applyParsedPositionTotals(position, parsed);
            // Adds the single summary detail row; these new positions have no detail rows yet, so
            // it always applies here.
            addUnitPriceDetailRow(position);
            document.getPositions().add(position);
        }

        // The total search runs over all lines, not just the section.
        addTotalCheckLog(document, findDocumentTotal(lines));
        return document;
    }

    private int findFinalLvStart(List<String> lines) {
        // Only the first header occurrence counts; -1 signals that no price-list section exists.
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.startsWith("Positions-Nr. Positionstext")) {
                return i;
            }
        }
        return -1;
    }

    private int findLvEnd(List<String> lines, int startIndex) {
        // Searching starts after the header so that the header line can never end its own section.
        for (int i = startIndex + 1; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.equals("Zusammenstellung") || line.startsWith("Gesamtpreis in EUR")) {
                return i;
            }
        }
        return lines.size();
    }

    /**
     * EUR and % lines are amounts, not quantities. Zero quantities are dropped.
     */
    private List<QuantityUnit> collectQuantities(List<String> lvLines) {
        // Called with one line at a time from collectLvPositions: "2,50 EUR" and "10 %" are
        // skipped, "0,00 m" is dropped as zero and "12 Stk" is kept.
        List<QuantityUnit> result = new ArrayList<>();
        for (String line : lvLines) {
            Matcher matcher = QUANTITY_UNIT.matcher(line);
            if (matcher.matches()) {
                String unit = matcher.group(2);
                if ("EUR".equals(unit) || "%".equals(unit)) {
                    continue;
                }
                Double value = NumberUtils.parseFlexibleDecimal(matcher.group(1));
                // Values within 1e-7 of zero count as zero; a null parse result is ignored.
                if (value != null && Math.abs(value) > 0.0000001) {
                    result.add(new QuantityUnit(value, unit));
                }
            }
        }
        return result;
    }

    /**
     * Line-driven state machine: a position number opens a position, the next plain text line
     * becomes its title, a "***" line forces a replacement title, and a "Z" line starts collecting
     * four money-only lines.
     */
    private List<ParsedLvPosition> collectLvPositions(List<String> lvLines) {
        List<ParsedLvPosition> result = new ArrayList<>();
        // Numbers of positions already accepted; a later repeat of such a number makes every line
        // up to the next number line ignored.
        Set<String> finalNumbers = new HashSet<>();
        ParsedLvPosition current = null;
        boolean expectTitle = false;
        boolean expectTitleAfterNachtrag = false;
        boolean collectMoneyValues = false;

        for (String rawLine : lvLines) {
            String line = rawLine == null ? "" : rawLine.trim();
            if (line.isBlank() || isLvHeaderNoise(line)) {
                continue;
            }

            if (FULL_POSITION_NUMBER.matcher(line).matches()) {
                // The open position is kept only with a title and a unit price total; otherwise it
                // is dropped without a log when the next number arrives.
                if (current != null && current.isCompleteEnough()) {
                    result.add(current);
                    finalNumbers.add(current.number);
                }
                // A null current makes the check a few lines below skip every line until the next
                // number line.
                current = finalNumbers.contains(line) ? null : new ParsedLvPosition(line);
                expectTitle = current != null;
                expectTitleAfterNachtrag = false;
                collectMoneyValues = false;
                continue;
            }

            if (current == null) {
                continue;
            }

            // Runs before title and money handling, so a quantity line is captured even while a
            // title is still expected; only the first one is kept.
            List<QuantityUnit> quantityLine = collectQuantities(List.of(line));
            if (current.quantityUnit == null && !quantityLine.isEmpty()) {
                current.quantityUnit = quantityLine.get(0);
            }

            // After a "***" line the next eligible line overwrites any title already set.
            if (line.startsWith("***")) {
                expectTitleAfterNachtrag = true;
                expectTitle = false;
                continue;
            }

            if (expectTitleAfterNachtrag) {
                // While waiting for that title, every line is consumed here, so neither "Z"
                // markers nor money lines are processed until a title line arrives.
                if (!line.equals("Z") && !isQuantityUnit(line) && !isMoneyOnly(line) && !isHierarchyLine(line)) {
                    current.title = cleanTitle(line);
                    expectTitleAfterNachtrag = false;
                    collectMoneyValues = false;
                }
                continue;
            }

            // Unlike the wait above, an ineligible line falls through to the "Z" and money
            // handling and the title is still awaited.
            if (expectTitle) {
                if (!line.equals("Z") && !isQuantityUnit(line) && !isMoneyOnly(line) && !isHierarchyLine(line)) {
                    current.title = cleanTitle(line);
                    expectTitle = false;
                    continue;
                }
            }

            if (line.equals("Z")) {
                collectMoneyValues = true;
                continue;
            }

            // Money lines need not be adjacent, because other lines in between leave collection
            // on; after the fourth value collection stops and any further amounts are ignored.
            if (collectMoneyValues && isMoneyOnly(line)) {
                current.moneyValues.add(NumberUtils.parseFlexibleDecimal(line));
                if (current.moneyValues.size() >= 4) {
                    current.applyMoneyValues();
                    collectMoneyValues = false;
                }
            }
        }

        // The last open position has no following number line, so it is flushed here under the
        // same completeness rule.
        if (current != null && current.isCompleteEnough()) {
            result.add(current);
        }
        return result;
    }

    private void applyParsedPositionTotals(K7Position position, ParsedLvPosition parsed) {
        if (position == null || parsed == null) {
            return;
        }
        // Without any total the unit prices from the money lines stay exactly as read.
        if (parsed.positionPriceWage != null || parsed.positionPriceOther != null || parsed.positionPriceTotal != null) {
            applyPdfPositionTotals(position, parsed.positionPriceWage, parsed.positionPriceOther, parsed.positionPriceTotal);
        }
    }

    /**
     * Single pass with this state: the open position, a number line waiting for its quantity, a
     * detail description waiting for its values, the position's formula variables and the last
     * detail row for continuations and trailing cost labels.
     */
    private K7Document parseK7Area(String sourceFileName, List<String> lines) {
        K7Document document = newDocument(sourceFileName, lines);
        K7Position current = null;
        PendingPosition pendingPosition = null;
        PendingDetail pendingDetail = null;
        Map<String, Double> variables = new HashMap<>();
        K7DetailRow lastDetail = null;
        boolean lastDetailEligibleForTrailingCostType = false;

        for (String line : lines) {
            // Checked before isIgnorableLine, which would otherwise drop bare "Lohn"/"Sonstiges"
            // lines.
            HeldFranckeCostType trailingCostType = parseTrailingCostType(line);
            if (trailingCostType != null) {
                // Only a detail parsed on the immediately preceding line is relabelled, e.g. a
                // two-amount row followed by "Lohn" gets its whole total moved to wage.
                if (pendingDetail == null && lastDetailEligibleForTrailingCostType && lastDetail != null) {
                    applyTrailingCostType(lastDetail, trailingCostType);
                }
                lastDetailEligibleForTrailingCostType = false;
                continue;
            }
            // Any other line ends eligibility, so a cost label must directly follow its detail
            // row.
            lastDetailEligibleForTrailingCostType = false;

            if (isIgnorableLine(line)) {
                continue;
            }

            // 1) Position erkennen. Es gibt zwei Varianten:
            //    a) Nummer, Stichwort, Menge und Einheit stehen in einer Zeile.
            //    b) Nummer und Stichwort stehen auf einer Zeile, Menge und Einheit in der nächsten Zeile.
            ParsedPosition newPosition = tryParseInlineK7Position(line);
            // A number line without an inline quantity opens a buffer; a later number line of the
            // same kind replaces an unfinished buffer.
            if (newPosition == null && isPositionStartLine(line) && !isPositionSummaryLine(line)) {
                pendingPosition = new PendingPosition(line);
                continue;
            }
            if (newPosition == null && pendingPosition != null) {
                // Marker and heading lines are left out so they never become part of the title.
                if (line.startsWith("***") || isHierarchyLine(line)) {
                    continue;
                }
                pendingPosition.append(line);
                // If the combined text still does not match, the line also goes through the steps
                // below for the current position.
                newPosition = tryParsePendingPosition(pendingPosition.getCombinedText());
                if (newPosition != null) {
                    pendingPosition = null;
                }
            }
            // A new position clears variables and detail state, so formulas and continuations
            // never reach across positions.
            if (newPosition != null) {
                current = new K7Position();
                current.setSuppressSyntheticResidualSurcharge(true);
                current.setNumber(newPosition.number);
                current.setTitle(newPosition.title);
                current.setQuantity(newPosition.quantity);
                current.setUnit(cleanUnit(newPosition.unit));
                document.getPositions().add(current);
                variables.clear();
                if (current.getQuantity() != null) {
                    // _LVMENGE exposes the position quantity to formulas; a position without
                    // quantity leaves it undefined, so formulas using it fall back.
                    variables.put("_LVMENGE", current.getQuantity());
                }
                lastDetail = null;
                pendingDetail = null;
                lastDetailEligibleForTrailingCostType = false;
                continue;
            }

            // Lines before the first position or after an end line are skipped until the next
            // position starts.
            if (current == null) {
                continue;
            }

            // Drops an unfinished detail so that its text is not glued onto a summary or heading
            // line.
            if (pendingDetail != null && isDetailBoundary(line)) {
                pendingDetail = null;
            }

            // 2) PVZZ-Variablen, z. B. "Lei 32 1,00" oder "Std -0,06 3,90".
            Matcher variableMatcher = VARIABLE_DEFINITION.matcher(line);
            // Variable names are stored in upper case; a later definition of the same name
            // replaces the earlier one.
            if (variableMatcher.matches()) {
                Double value = NumberUtils.parseFlexibleDecimal(variableMatcher.group(2));
                if (value != null) {
                    variables.put(variableMatcher.group(1).toUpperCase(Locale.ROOT), value);
                }
                continue;
            }

            // 3) Endzeilen bzw. Summenzeilen.
            if (line.startsWith("Gesamt Herstellkosten") || line.startsWith("Zuschlag (inkl.") || line.startsWith("Gesamtbetrag h")) {
                current = null;
                lastDetail = null;
                pendingDetail = null;
                continue;
            }

            // 4) Einheitspreis-Zusammenfassung: "Einheitspreis je 1,00 Stk 6,93 2,97 9,90"
            Matcher unitMatcher = UNIT_PRICE_PATTERN.matcher(line);
            if (unitMatcher.matches()) {
                current.setUnitPriceWage(NumberUtils.parseFlexibleDecimal(unitMatcher.group(2)));
                current.setUnitPriceOther(NumberUtils.parseFlexibleDecimal(unitMatcher.group(3)));
                current.setUnitPriceTotal(NumberUtils.parseFlexibleDecimal(unitMatcher.group(4)));
                // Adds the synthetic summary row only if the position has no detail rows yet.
                addUnitPriceDetailRow(current);
                lastDetail = null;
                pendingDetail = null;
                continue;
            }

            // 5) Gesamtbetragszeile: Backup-Quelle für Menge und Einheit sowie Positionssummen.
            Matcher totalMatcher = TOTAL_LINE_PATTERN.matcher(line);
            // Example "Gesamtbetrag für 10,00 m2 69,30 29,70 99,00": quantity 10 and unit m² are
            // taken only if missing, and the last three numbers become the wage, other and total
            // position amounts.
            if (totalMatcher.matches()) {
                if (current.getQuantity() == null) {
                    current.setQuantity(NumberUtils.parseFlexibleDecimal(totalMatcher.group(1)));
                    current.setUnit(cleanUnit(totalMatcher.group(2)));
                }
                List<Double> values = extractNumbers(line);
                // Fewer than three numbers leave the position amounts untouched; when applied,
                // they also replace the unit prices with amount / quantity (99,00 / 10 = 9,90).
                if (values.size() >= 3) {
                    int size = values.size();
                    applyPdfPositionTotals(current, values.get(size - 3), values.get(size - 2), values.get(size - 1));
                }
                lastDetail = null;
                pendingDetail = null;
                continue;
            }

            // 6) Rundungsausgleich.
            Matcher roundingMatcher = ROUNDING_PATTERN.matcher(line);
            if (roundingMatcher.matches()) {
                current.setRoundingWage(NumberUtils.parseFlexibleDecimal(roundingMatcher.group(1)));
                current.setRoundingOther(NumberUtils.parseFlexibleDecimal(roundingMatcher.group(2)));
                current.setRoundingTotal(NumberUtils.parseFlexibleDecimal(roundingMatcher.group(3)));
                lastDetail = null;
                pendingDetail = null;
                continue;
            }

            // 7) Detailzeilen. Stehen Stichwort und Zahlen auf mehreren Zeilen, wird daraus
            //    eine logische Detailzeile zusammengesetzt.
            String logicalDetailLine = pendingDetail == null ? line : pendingDetail.appendAndGet(line);
            K7DetailRow detail = parseDetailLine(logicalDetailLine);
            if (detail != null) {
                // Runs again after continuation lines, because those can extend the formula in the
                // raw text.
                configureQuantityFormula(document, current, detail, variables);
                current.getDetailRows().add(detail);
                // The text row records the combined line, not just the last physical line.
                current.getTextRows().add(new K7TextRow(logicalDetailLine));
                lastDetail = detail;
                pendingDetail = null;
                lastDetailEligibleForTrailingCostType = true;
                continue;
            }

            // Continuation lines never create rows; they only extend the last parsed detail.
            if (lastDetail != null && isDetailContinuation(line)) {
                appendDetailContinuation(lastDetail, line);
                configureQuantityFormula(document, current, lastDetail, variables);
                continue;
            }
            // A K/A/B/G line that did not parse is held as the start of a multi-line detail; any
            // other unmatched line is dropped.
            if (pendingDetail == null && isPotentialDetailStart(line)) {
                pendingDetail = new PendingDetail(line);
                continue;
            }
        }

        // Runs once over the whole document after all lines are read.
        QuantityFormulaSupport.evaluate(document);

        for (K7Position position : document.getPositions()) {
            // Positions that got no detail rows but have a unit price receive the single summary
            // row; these rows are added after the evaluation pass.
            if ((position.getDetailRows() == null || position.getDetailRows().isEmpty()) && position.getUnitPriceTotal() != null) {
                addUnitPriceDetailRow(position);
            }
        }
        // Fills only amounts still missing, after the PDF totals have had their chance.
        ensurePositionPriceTotals(document);
        return document;
    }

    private void ensurePositionPriceTotals(K7Document document) {
        for (K7Position position : document.getPositions()) {
            // Without a quantity nothing can be derived, so all three amounts stay as they are.
            if (position.getQuantity() == null) {
                continue;
            }
            if (position.getPositionPriceWage() == null && position.getUnitPriceWage() != null) {
                position.setPositionPriceWage(position.getQuantity() * position.getUnitPriceWage());
            }
            if (position.getPositionPriceOther() == null && position.getUnitPriceOther() != null) {
                position.setPositionPriceOther(position.getQuantity() * position.getUnitPriceOther());
            }
            if (position.getPositionPriceTotal() == null && position.getUnitPriceTotal() != null) {
                // E.g. quantity 10 × unit total 9,90 = 99,00.
                position.setPositionPriceTotal(position.getQuantity() * position.getUnitPriceTotal());
            }
        }
    }

    private boolean isPositionStartLine(String line) {
        if (line == null) {
            return false;
        }
        String first = line.trim().split("\\s+", 2)[0];
        return FULL_POSITION_NUMBER.matcher(first).matches();
    }

    private boolean isPositionSummaryLine(String line) {
        // The leading space in each marker means the label must follow other text on the line.
        return line != null && (line.contains(" Einheitspreis je ")
                || line.contains(" Gesamtbetrag für ")
                || line.contains(" Gesamtbetrag "));
    }

    private ParsedPosition tryParseInlineK7Position(String line) {
        // Summary lines are rejected first so that their amounts are never read as a position
        // quantity.
        if (isPositionSummaryLine(line)) {
            return null;
        }
        Matcher matcher = FULL_POSITION_INLINE.matcher(line);
        if (!matcher.matches()) {
            return null;
        }
        return new ParsedPosition(
                normalizePositionNumber(matcher.group(1)),
                cleanTitle(matcher.group(2)),
                NumberUtils.parseFlexibleDecimal(matcher.group(3)),
                cleanUnit(matcher.group(4))
        );
    }

    private ParsedPosition tryParsePendingPosition(String line) {
        Matcher matcher = Pattern.compile("^(\\d{2}\\.\\d{2}\\.\\d{2}\\.\\d{1,3}(?:\\.\\d+)?[A-Z]?\\.?)\\s+(.+?)\\s+([-]?\\d[\\d\\.,]*)\\s+([A-Za-zÄÖÜäöü²³/%]+\\d?).*$")
                .matcher(line);
        if (!matcher.matches()) {
            return null;
        }
        return new ParsedPosition(
                normalizePositionNumber(matcher.group(1)),
                cleanTitle(matcher.group(2)),
                NumberUtils.parseFlexibleDecimal(matcher.group(3)),
                cleanUnit(matcher.group(4))
        );
    }

    /**
     * Mit drei Beträgen: Lohn, Sonstiges und Gesamt.
     * Mit zwei Beträgen entscheidet die Beschreibung, ob der Betrag Lohn oder Sonstiges ist.
     */
    private K7DetailRow parseDetailLine(String line) {
        // Summary and rounding lines never become detail rows, even if their numbers fit the
        // pattern.
        if (line.contains("Einheitspreis") || line.contains("Gesamtbetrag") || line.startsWith("Rundungsausgleich")) {
            return null;
        }
        // Groups: 1 description with any formula, 2 printed quantity, 3 unit, 4 price per unit, 5
        // first amount, 6 and 7 optional further amounts.
        Matcher matcher = DETAIL_VALUES_PATTERN.matcher(line);
        if (!matcher.matches()) {
            return null;
        }

        // E.g. "K Lohn 2,00 h 45,00 90,00 0,00 90,00" gives quantity 2, unit h, price 45, wage 90,
        // other 0 and total 90.
        K7DetailRow row = new K7DetailRow();
        row.setRawText(line);
        // The unshortened description keeps the formula for classification; the stored description
        // has it removed.
        String rawDescription = cleanTitle(matcher.group(1));
        row.setDescription(cleanTitle(removeFormula(rawDescription)));
        String pdfQuantityRaw = matcher.group(2);
        Double pricePerUnit = NumberUtils.parseFlexibleDecimal(matcher.group(4));
        Double wageOrPrice = NumberUtils.parseFlexibleDecimal(matcher.group(5));
        Double otherOrTotal = NumberUtils.parseFlexibleDecimal(matcher.group(6));
        Double total = NumberUtils.parseFlexibleDecimal(matcher.group(7));
        // The amounts take part in quantity parsing to decide whether a dot is a decimal point.
        Double pdfQuantity = parseHeldFranckeQuantity(pdfQuantityRaw, pricePerUnit, wageOrPrice, otherOrTotal, total);
        row.setQuantity(pdfQuantity);
        row.setPdfQuantity(pdfQuantity);
        row.setPdfQuantityRaw(pdfQuantityRaw);
        row.setUnit(cleanUnit(matcher.group(3)));
        row.setPricePerUnit(pricePerUnit);

        if (matcher.group(7) != null) {
            // Normaler Fall: Lohn + Sonstiges + Gesamt.
            row.setWage(wageOrPrice);
            row.setOther(otherOrTotal);
            row.setTotal(total);
        } else if (classifyHeldFranckeCostType(rawDescription) == HeldFranckeCostType.LOHN) {
            // Nur Betrag und Gesamt: Betrag ist Lohn.
            row.setWage(wageOrPrice);
            row.setOther(0.0);
            row.setTotal(otherOrTotal);
        } else {
            // Nur Betrag und Gesamt: Betrag ist Sonstiges.
            row.setWage(0.0);
            row.setOther(wageOrPrice);
            row.setTotal(otherOrTotal);
        }
        return row;
    }

    private void configureQuantityFormula(K7Document document, K7Position position, K7DetailRow row,
                                          Map<String, Double> variables) {
        // No formula on the line means the printed quantity stays as parsed.
        String formula = extractFormulaBeforeValues(row.getRawText());
        if (formula == null) {
            return;
        }
        // Text in single quotes is dropped, e.g. "2*3 'Zuschlag'" becomes "2*3 ".
        String formulaWithoutComments = formula.replaceAll("'[^']*'", "");
        String resolved = resolveFormulaVariables(formulaWithoutComments, variables);
        // Any identifier not defined for this position makes the whole formula unresolved and
        // triggers the fallback warning.
        if (resolved == null || !isSafeQuantityFormula(resolved)) {
            markPdfCostFallback(row);
            addFormulaFallbackWarning(document, position, row, formula);
            return;
        }
        Double pdfQuantity = row.getQuantity();
        boolean usesSymbolicQuantity = containsFormulaVariable(formulaWithoutComments);
        // Purely numeric formulas skip the conflict check; only formulas with variables are
        // compared with the printed quantity.
        if (usesSymbolicQuantity && hasSignificantQuantityConflict(resolved, row)) {
            row.setQuantityFormula(null);
            row.setQuantity(pdfQuantity);
            row.setPdfQuantity(pdfQuantity);
            markPdfCostFallback(row);
            addFormulaQuantityConflictWarning(document, position, row, formula, resolved);
            return;
        }
        // Whitespace is removed before the formula is handed over; the printed quantity is set
        // again afterwards so that the printed value stays recorded.
        QuantityFormulaSupport.configure(row, resolved.replaceAll("\\s+", ""), rawQuantity(row));
        row.setPdfQuantity(pdfQuantity);
    }


    private void markPdfCostFallback(K7DetailRow row) {
        // Marked only when the row has a wage or other amount to fall back on.
        if (row != null && (row.getWage() != null || row.getOther() != null)) {
            row.setPdfCostFallback(true);
        }
    }

    private boolean containsFormulaVariable(String formula) {
        return formula != null && FORMULA_VARIABLE.matcher(formula).find();
    }

    private boolean hasSignificantQuantityConflict(String resolvedFormula, K7DetailRow row) {
        // Without a printed quantity there is nothing to compare, so no conflict is reported.
        if (row == null || row.getPdfQuantity() == null || row.getPdfQuantityRaw() == null || row.getPdfQuantityRaw().isBlank()) {
            return false;
        }
        try {
            BigDecimal calculated = QUANTITY_FORMULA_EVALUATOR.evaluate(resolvedFormula);
            BigDecimal printed = BigDecimal.valueOf(row.getPdfQuantity());
            return calculated.subtract(printed).abs().compareTo(quantityDisplayTolerance(row.getPdfQuantityRaw())) > 0;
        } catch (IllegalArgumentException | ArithmeticException ex) {
            return false;
        }
    }

    /**
     * Half a unit in the last printed decimal place plus epsilon: "2,50" gives 0.005000000001, "3"
     * gives 0.500000001, and "1.234" counts three places after the dot, giving about 0.0005.
     */
    private BigDecimal quantityDisplayTolerance(String rawQuantity) {
        String normalized = rawQuantity == null ? "" : rawQuantity.trim().replace(" ", "").replace('\u00A0', ' ');
        int separator = Math.max(normalized.lastIndexOf(','), normalized.lastIndexOf('.'));
        int decimalPlaces = separator < 0 ? 0 : Math.max(0, normalized.length() - separator - 1);
        return BigDecimal.ONE.movePointLeft(decimalPlaces)
                .multiply(new BigDecimal("0.5"))
                .add(QUANTITY_CONSISTENCY_EPSILON);
    }

    private void addFormulaQuantityConflictWarning(K7Document document, K7Position position, K7DetailRow row,
                                                   String originalFormula, String resolvedFormula) {
        // Only reached after the same input evaluated without error in
        // hasSignificantQuantityConflict.
        BigDecimal calculated = QUANTITY_FORMULA_EVALUATOR.evaluate(resolvedFormula);
        document.getLogs().add(new K7LogEntry(
                K7LogLevel.WARN,
                "Ansatzformel",
                "Position " + position.getNumber()
                        + ", " + row.getDescription()
                        + ", Formel " + originalFormula
                        + ": Dynamische Berechnung " + calculated.toPlainString()
                        + " weicht vom PDF-Kontrollwert " + row.getPdfQuantityRaw()
                        + " ab. PDF-Werte wurden numerisch übernommen."
        ));
    }

    private String rawQuantity(K7DetailRow row) {
        // Prefers the printed text; otherwise re-matches the raw line, and last uses the parsed
        // number as a string.
        if (row != null && row.getPdfQuantityRaw() != null && !row.getPdfQuantityRaw().isBlank()) {
            return row.getPdfQuantityRaw();
        }
        Matcher matcher = DETAIL_VALUES_PATTERN.matcher(row.getRawText());
        return matcher.matches() ? matcher.group(2) : String.valueOf(row.getQuantity());
    }

    private String resolveFormulaVariables(String formula, Map<String, Double> variables) {
        Matcher matcher = FORMULA_VARIABLE.matcher(formula);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // Lookup is case-insensitive through upper-casing, so "lei*2" with LEI = 1.0 becomes
            // "1.0*2".
            Double value = variables.get(matcher.group(1).toUpperCase(Locale.ROOT));
            if (value == null) {
                return null;
            }
            // quoteReplacement keeps "$" and "\" in the inserted text from being read as group
            // references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(Double.toString(value)));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private boolean isSafeQuantityFormula(String formula) {
        // A formula ending in an operator, e.g. "2*", is rejected before evaluation; otherwise it
        // passes exactly when the evaluator accepts it.
        if (formula == null || formula.isBlank() || formula.trim().matches(".*[+\\-*/]$")) {
            return false;
        }
        try {
            QUANTITY_FORMULA_EVALUATOR.evaluate(formula);
            return true;
        } catch (IllegalArgumentException | ArithmeticException ex) {
            return false;
        }
    }

    private void addFormulaFallbackWarning(K7Document document, K7Position position, K7DetailRow row, String formula) {
        // The warning includes the printed quantity that remains in use.
        document.getLogs().add(new K7LogEntry(
                K7LogLevel.WARN,
                "Ansatzformel",
                "Position " + position.getNumber()
                        + ", " + row.getDescription()
                        + ", Formel " + formula
                        + ": Ansatzformel konnte nicht sicher ausgewertet werden. PDF-Werte wurden numerisch übernommen."
                        + " PDF-Menge: " + row.getQuantity()
        ));
    }


    private Double parseHeldFranckeQuantity(String raw, Double pricePerUnit, Double wageOrPrice,
                                            Double otherOrTotal, Double total) {
        // An empty raw quantity yields null and no quantity on the row.
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String normalized = raw.trim();
        // "0.5" is always read as one half.
        if (normalized.matches("[-]?0\\.\\d+")) {
            // Werte unter 1 mit Punkt werden als Dezimalzahl gelesen.
            return Double.parseDouble(normalized);
        }
        // "2.5" is read as 2.5 only if it fits the amounts; otherwise the flexible parser decides
        // how to read the dot.
        if (normalized.matches("[-]?\\d+\\.\\d+")
                && isDecimalQuantityConsistentWithPdf(normalized, pricePerUnit, wageOrPrice, otherOrTotal, total)) {
            // Punkt als Dezimaltrennzeichen, wenn Menge * Preis zum Betrag im PDF passt.
            return Double.parseDouble(normalized);
        }
        return NumberUtils.parseFlexibleDecimal(normalized);
    }

    private boolean isDecimalQuantityConsistentWithPdf(String rawQuantity, Double pricePerUnit,
                                                       Double wageOrPrice, Double otherOrTotal, Double total) {
        if (pricePerUnit == null) {
            return false;
        }
        double calculated = Double.parseDouble(rawQuantity) * pricePerUnit;
        // Preference order is the third amount, then the second, then the first; they are compared
        // in cents, e.g. 2.5 × 10,00 = 25,00 against a total of 25,00 is consistent.
        Double expected = total != null ? total : (otherOrTotal != null ? otherOrTotal : wageOrPrice);
        return expected != null && Math.round(calculated * 100.0) == Math.round(expected * 100.0);
    }

    private String extractFormulaBeforeValues(String rawLine) {
        // Lines without the value columns are searched for a formula as a whole.
        Matcher matcher = DETAIL_VALUES_WITH_SUFFIX_PATTERN.matcher(rawLine == null ? "" : rawLine);
        if (!matcher.matches()) {
            return extractFormula(rawLine);
        }

        String valuePart = matcher.group(1);
        // Removes a leading "Leistungs…" label with an optional bracketed part from the text after
        // the amounts; the remainder is appended only if a formula exists and the remainder holds
        // "*", "/" or a digit.
        String suffix = matcher.group(8).replaceFirst("^\\s*Leistungs[^\\[]*(?:\\[[^]]*])?", "").trim();
        String formula = extractFormula(valuePart);
        if (formula == null || suffix.isBlank() || !suffix.matches(".*[*/0-9].*")) {
            return formula;
        }
        return formula + " " + suffix;
    }

    private String extractFormula(String rawLine) {
        // Takes everything from a space-preceded number or parenthesised group followed by "*" or
        // "/" to the line end, e.g. "K Schalung (2+1)/3" gives "(2+1)/3"; a formula that opens
        // with a variable name is not detected.
        Matcher matcher = Pattern.compile("\\s((?:\\d[\\d\\.,]*|\\([^)]*\\))\\s*[*/].*)$").matcher(rawLine == null ? "" : rawLine);
        return matcher.find() ? matcher.group(1) : null;
    }

    private String removeFormula(String text) {
        String formula = extractFormula(text);
        // Cuts the formula and the whitespace before it from the end of the text.
        return formula == null ? text : text.substring(0, text.length() - formula.length()).trim();
    }

    /** Ordnet eine Detailbeschreibung Lohn oder Sonstiges zu. */
    private HeldFranckeCostType classifyHeldFranckeCostType(String detailText) {
        // Check order matters: the two exact descriptions are OTHER before any keyword test, "SUB
        // LOHN" wins over the OTHER keywords, and those win over plain "LOHN", so "K Sonstige
        // Lohnkosten" is OTHER.
        String description = normalizeHeldFranckeCostDescription(removeFormula(detailText));
        if (description.equals("K # SUB TRAGWERKSPLANUNG / STATIK EXTERN")
                || description.equals("K # PROF. BODENMARKIERUNGEN")) {
            return HeldFranckeCostType.OTHER;
        }
        if (description.contains("SUB LOHN")) {
            return HeldFranckeCostType.LOHN;
        }
        if (description.contains("SONSTIG")
                || description.contains("BETRIEBSSTOFF")
                || description.contains("GERÄTEMIETE")
                || description.contains("GERAETEMIETE")
                || description.contains("SUBUNTERNEHMER")
                || description.contains("FREMDLEIST")) {
            return HeldFranckeCostType.OTHER;
        }
        if (description.contains("LOHN")) {
            return HeldFranckeCostType.LOHN;
        }
        // Übrige Zeilen mit Kennung "K" gelten als Lohn.
        if (description.trim().startsWith("K ")) {
            return HeldFranckeCostType.LOHN;
        }
        return HeldFranckeCostType.OTHER;
    }

    private HeldFranckeCostType parseTrailingCostType(String line) {
        // Only a line that is exactly "Lohn" or "Sonstiges", in any case and spacing, counts as a
        // trailing label.
        String description = normalizeHeldFranckeCostDescription(line);
        if ("LOHN".equals(description)) {
            return HeldFranckeCostType.LOHN;
        }
        if ("SONSTIGES".equals(description)) {
            return HeldFranckeCostType.OTHER;
        }
        return null;
    }

    private void applyTrailingCostType(K7DetailRow detail, HeldFranckeCostType costType) {
        // The whole total moves into one bucket; a row without a total is left unchanged.
        Double amount = detail.getTotal();
        if (amount == null) {
            return;
        }
        if (costType == HeldFranckeCostType.LOHN) {
            detail.setWage(amount);
            detail.setOther(0.0);
        } else {
            detail.setWage(0.0);
            detail.setOther(amount);
        }
    }

    private String normalizeHeldFranckeCostDescription(String text) {
        return text == null ? "" : text.trim().replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
    }

    private boolean isDetailContinuation(String line) {
        // Accepted forms: a line opening with "(", a "Leistungs…" label, or a number followed by
        // an operator or a closing parenthesis.
        return line.startsWith("(")
                || line.startsWith("Leistungs")
                || line.matches("^[0-9][0-9.,]*\\s*[*/].*")
                || line.matches("^[0-9][0-9.,]*\\s*\\).*");
    }

    private void appendDetailContinuation(K7DetailRow row, String line) {
        // The raw text grows so that later formula extraction sees the continued formula; only
        // "Leistungs…" lines also extend the description.
        row.setRawText(row.getRawText() + " " + line);
        if (line.startsWith("Leistungs")) {
            row.setDescription(row.getDescription() + " " + line);
        }
    }

    private boolean isPotentialDetailStart(String line) {
        // One of K, A, B or G, whitespace, then further text.
        return line.matches("^[KABG]\\s+.+");
    }

    private boolean isDetailBoundary(String line) {
        // Each of these lines ends a buffered detail description.
        return isPositionStartLine(line)
                || isPositionSummaryLine(line)
                || line.startsWith("Gesamt Herstellkosten")
                || line.startsWith("Zuschlag (inkl.")
                || line.startsWith("Gesamtbetrag")
                || ROUNDING_PATTERN.matcher(line).matches()
                || line.equals("Lohn")
                || line.equals("Stoffe")
                || line.equals("Geräte")
                || line.equals("Sonstiges");
    }

    private void addUnitPriceDetailRow(K7Position position) {
        if (position == null || position.getUnitPriceTotal() == null) {
            return;
        }
        // Positions that already have detail rows keep them and get no summary row.
        if (position.getDetailRows() != null && !position.getDetailRows().isEmpty()) {
            return;
        }

        K7DetailRow row = new K7DetailRow();
        row.setDescription(position.getTitle());
        row.setRawText(position.getNumber() + " " + position.getTitle());
        // Quantity 1 with the unit price as price and total, so the row amounts equal the
        // position's unit price.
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
        Double result = null;
        for (String line : lines) {
            // "&&" binds tighter than "||", so the last alternative needs both "Gesamt " at the
            // start and "Gesamtbetrag" inside.
            if (line != null && (line.startsWith("Gesamtpreis in EUR")
                    || line.startsWith("Angebotssumme gesamt netto")
                    || line.startsWith("Gesamtbetrag h")
                    || line.startsWith("Gesamt ") && line.contains("Gesamtbetrag"))) {
                List<Double> values = extractNumbers(line);
                if (!values.isEmpty()) {
                    // The last number of the last matching line wins.
                    result = values.get(values.size() - 1);
                }
            }
        }
        return result;
    }

    private List<Double> extractNumbers(String raw) {
        List<Double> result = new ArrayList<>();
        // E.g. "Gesamtbetrag für 10,00 m2 69,30 29,70 99,00" yields 10, 2, 69,30, 29,70 and 99,00;
        // the trailing three are still the amounts.
        Matcher matcher = DECIMAL_NUMBER.matcher(raw == null ? "" : raw);
        while (matcher.find()) {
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
        // Positions missing quantity or unit price are silently left out of the sum.
        double total = document.getPositions().stream()
                .filter(position -> position.getQuantity() != null && position.getUnitPriceTotal() != null)
                .mapToDouble(position -> position.getQuantity() * position.getUnitPriceTotal())
                .sum();
        double roundedTotal = Math.round(total * 100.0) / 100.0;
        // Logged as INFO with German decimal commas; no verdict is given when the two totals
        // differ.
        document.getLogs().add(new K7LogEntry(
                K7LogLevel.INFO,
                "Verarbeitung",
                String.format(Locale.GERMANY, "Gesamtbetragcheck: Pdf:%.2f€ <-> Summe den Positionen: %.2f€", pdfTotal, roundedTotal)
        ));
    }

    private void applyPdfPositionTotals(K7Position position, Double wage, Double other, Double total) {
        if (position == null) {
            return;
        }
        // Nulls overwrite existing amounts as well.
        position.setPositionPriceWage(wage);
        position.setPositionPriceOther(other);
        position.setPositionPriceTotal(total);

        Double quantity = position.getQuantity();
        // A quantity within 1e-7 of zero leaves unit prices unchanged to avoid dividing by zero.
        if (quantity == null || Math.abs(quantity) < 0.0000001) {
            return;
        }
        if (wage != null) {
            position.setUnitPriceWage(wage / quantity);
        }
        if (other != null) {
            position.setUnitPriceOther(other / quantity);
        }
        if (total != null) {
            position.setUnitPriceTotal(total / quantity);
        }
    }

    private void addSummaryLogs(K7Document document, String method) {
        document.getLogs().add(new K7LogEntry(K7LogLevel.INFO, "Parser", "Parserprofil: " + getParserName()));
        document.getLogs().add(new K7LogEntry(K7LogLevel.INFO, "Parser", "HELD_FRANCKE-Erkennung: " + method));
        document.getLogs().add(new K7LogEntry(K7LogLevel.INFO, "Parser", "Positionen erkannt: " + document.getPositions().size()));
        // Positions without a unit price total are counted into a separate warning.
        long withoutUnitPrice = document.getPositions().stream().filter(position -> position.getUnitPriceTotal() == null).count();
        if (withoutUnitPrice > 0) {
            document.getLogs().add(new K7LogEntry(K7LogLevel.WARN, "Parser", "Positionen ohne Einheitspreis: " + withoutUnitPrice));
        }
    }

    private K7Document newDocument(String sourceFileName, List<String> rawLines) {
        K7Document document = new K7Document();
        document.setSourceFileName(sourceFileName);
        // parse passes the normalised lines here, so the document stores a copy of those, not the
        // untouched input.
        document.setRawLines(new ArrayList<>(rawLines));
        return document;
    }

    private List<String> normalizeLines(List<String> rawLines) {
        List<String> result = new ArrayList<>();
        for (String line : rawLines == null ? List.<String>of() : rawLines) {
            if (line == null) {
                continue;
            }
            // Turns non-breaking spaces into spaces, trims, and collapses runs of two or more
            // whitespace characters to one space; null and blank lines are dropped.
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
        // Section numbers and fixed project heading prefixes that must never become titles or
        // position text.
        return SECTION_NUMBER.matcher(line).matches()
                || line.startsWith("PA ")
                || line.equals("Fahrwegsanierungen und Fahrwegprojekte 2021 -2025")
                || line.startsWith("MKA-NT")
                || line.startsWith("Bahnsteig ")
                || line.startsWith("EK ");
    }

    private boolean isLvHeaderNoise(String line) {
        // Page header, footer and column labels of the price-list pages, partly project-specific.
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
        // Page and column labels of the K7 area; bare "Lohn" and "Sonstiges" only reach this check
        // when no trailing cost label matched first.
        return line == null
                || line.isBlank()
                || line.startsWith("K7 Darstellung der Preisermittlung")
                || line.startsWith("Projekt:")
                || line.startsWith("Unternehmen:")
                || line.startsWith("HeldFrancke")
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
        String cleaned = unit.trim();
        // "m2" and "m?" become "m²", and "m3" becomes "m³"; other units are only trimmed.
        if (cleaned.equals("m?") || cleaned.equals("m2")) {
            return "m²";
        }
        if (cleaned.equals("m3")) {
            return "m³";
        }
        return cleaned;
    }

    private String normalizePositionNumber(String number) {
        return number == null ? null : number.replaceFirst("\\.$", "");
    }

    private String cleanTitle(String title) {
        if (title == null) {
            return "";
        }
        // Null becomes an empty string, and inner whitespace runs become single spaces.
        return title.trim().replaceAll("\\s+", " ");
    }

    private double round(double value, int decimals) {
        double factor = Math.pow(10, decimals);
        // Rounds half up to the given decimals, e.g. 1250 / 12.5 with 3 decimals gives 100.0.
        return Math.round(value * factor) / factor;
    }

    /**
     * A quantity and its unit as taken from one price-list line.
     */
    private static final class QuantityUnit {
        private final Double quantity;
        private final String unit;

        private QuantityUnit(Double quantity, String unit) {
            this.quantity = quantity;
            this.unit = unit;
        }
    }

    /**
     * Collects one price-list position while its lines are read; the money values arrive as a list
     * and are mapped when the fourth one arrives.
     */
    private static final class ParsedLvPosition {
        private final String number;
        private String title;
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

        /**
         * Order on the page: unit wage, unit other, unit total, position total; position wage and
         * other amounts are never filled here.
         */
        private void applyMoneyValues() {
            if (moneyValues.size() >= 4) {
                unitPriceWage = moneyValues.get(0);
                unitPriceOther = moneyValues.get(1);
                unitPriceTotal = moneyValues.get(2);
                positionPriceTotal = moneyValues.get(3);
            }
        }

        /**
         * A quantity is not required; it can be derived from the amounts later.
         */
        private boolean isCompleteEnough() {
            return title != null && !title.isBlank() && unitPriceTotal != null;
        }
    }

    /**
     * Immutable result of a recognised position header line, shared by the inline and the
     * multi-line path.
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
     * Joins a position number line with the following lines, one space each, until the combined
     * text holds quantity and unit.
     */
    private static final class PendingPosition {
        private final StringBuilder buffer = new StringBuilder();

        private PendingPosition(String firstLine) {
            buffer.append(firstLine.trim());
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
     * Like PendingPosition, but returns the joined text on every append so that each step can be
     * parsed right away.
     */
    private static final class PendingDetail {
        private final StringBuilder buffer = new StringBuilder();

        private PendingDetail(String firstLine) {
            buffer.append(firstLine.trim());
        }

        private String appendAndGet(String nextLine) {
            if (buffer.length() > 0) {
                buffer.append(' ');
            }
            buffer.append(nextLine.trim());
            return buffer.toString();
        }
    }

    /**
     * The two buckets a detail amount can be assigned to: wage or other.
     */
    private enum HeldFranckeCostType {
        LOHN,
        OTHER
    }
}
