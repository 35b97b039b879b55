/*
 * Turns the text lines of a K7 price-calculation printout into a K7Document made of positions, and
 * each position carries header data, detail rows, raw text rows, rounding, unit-price and
 * position-total figures. parse makes a single pass over the lines as a small state machine. Its
 * state is the current position, a pending position whose number came before its quantity/unit
 * line, a pending multi-line resource used only for the "PORR" parser name, and a short window of
 * title fragments seen before a number. Each detail line goes through parseDetailRow, which tries
 * a fixed chain of regex forms. After the pass, positions without cost data are dropped, quantity
 * formulas are evaluated, "PORR"-only checks add warnings and cost roles, and summary logs are
 * appended. documentScore and isBetterThan rank two parsed documents against each other.
 */
package at.appmobile.k7converter.parser.common;

import at.appmobile.k7converter.model.K7DetailRow;
import at.appmobile.k7converter.model.K7Document;
import at.appmobile.k7converter.model.K7LogEntry;
import at.appmobile.k7converter.model.K7LogLevel;
import at.appmobile.k7converter.model.K7Position;
import at.appmobile.k7converter.model.K7TextRow;
import at.appmobile.k7converter.parser.porr.PorrQuantityFormulaSupport;
import at.appmobile.k7converter.util.ArithmeticExpressionEvaluator;
import at.appmobile.k7converter.util.NumberUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GenericK7TextParserSupport {
    /**
     * One shared evaluator instance; matchesPrintedPorrQuantity uses it to compute the value of
     * each extracted formula.
     */
    private static final ArithmeticExpressionEvaluator PORR_FORMULA_EVALUATOR = new ArithmeticExpressionEvaluator();

    private static final Pattern STANDARD_POSITION_INLINE = Pattern.compile(
            "^([0-9]{2}(?:\\.[0-9A-Za-z]{1,4}){2,5}[A-Za-z]?\\.?)\\s+(.+?)\\s+([-]?\\d[\\d\\.,]*)\\s+([A-Za-zÄÖÜäöü²³/%]+)\\s*$");
    /**
     * Same layout with a number of six or more digits and an optional capital letter, for example
     * "123456A Beton 3 m3".
     */
    private static final Pattern AUER_POSITION_INLINE = Pattern.compile(
            "^([0-9]{6,}[A-Z]?)\\s+(.+?)\\s+([-]?\\d[\\d\\.,]*)\\s+([A-Za-zÄÖÜäöü²³/%]+)\\s*$");
    /**
     * A line that holds nothing but a position number in either of the two number forms.
     */
    private static final Pattern POSITION_NUMBER_ONLY = Pattern.compile(
            "^([0-9]{2}(?:\\.[0-9A-Za-z]{1,4}){2,5}[A-Za-z]?\\.?|[0-9]{6,}[A-Z]?)$");
    /**
     * A number followed by any text. parse separately rejects text that ends in a quantity and
     * unit, so this only covers titles whose quantity comes on a later line.
     */
    private static final Pattern POSITION_START_WITHOUT_QUANTITY = Pattern.compile(
            "^([0-9]{2}(?:\\.[0-9A-Za-z]{1,4}){2,5}[A-Za-z]?\\.?|[0-9]{6,}[A-Z]?)\\s+(.+)$");
    /**
     * Text that ends in a quantity and unit. It is used to complete pending positions and by
     * hasQuantityUnitTail.
     */
    private static final Pattern TITLE_QUANTITY_UNIT = Pattern.compile(
            "^(.+?)\\s+([-]?\\d[\\d\\.,]*)\\s+([A-Za-zÄÖÜäöü²³/%]+)\\s*$");
    private static final Pattern QUANTITY_UNIT_ONLY = Pattern.compile(
            "^([-]?\\d[\\d\\.,]*)\\s+([A-Za-zÄÖÜäöü²³/%]+)\\s*$");
    /**
     * A rounding line with exactly three numbers, which applyRounding reads as wage, other and
     * total.
     */
    private static final Pattern ROUNDING_PATTERN = Pattern.compile(
            "^Rundungsausgleich\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)\\s+([-]?\\d[\\d\\.,]*)$");
    /**
     * "Gesamtbetrag für" or "Gesamtbetrag je", then a quantity and unit. The three amounts are
     * taken from the end of the line by extractTrailingNumbers, not from this pattern.
     */
    private static final Pattern POSITION_TOTAL_PATTERN = Pattern.compile(
            "^Gesamtbetrag\\s+(?:für|je)\\s+([-]?\\d[\\d\\.,]*)\\s+([A-Za-zÄÖÜäöü²³/%]+)\\b.*$");
    /**
     * Any line that starts with a quantity and a unit. Because this matches so broadly,
     * applyPositionTotal only uses it for positions whose number has six or more digits.
     */
    private static final Pattern AUER_POSITION_TOTAL_PATTERN = Pattern.compile(
            "^([-]?\\d[\\d\\.,]*)\\s+([A-Za-zÄÖÜäöü²³/%]+)\\b.*$");
    /**
     * A section or group number with the word "Gesamtbetrag" somewhere after it.
     * isTechnicalSummary treats such a line as a group total, which ends the current position.
     */
    private static final Pattern SECTION_OR_GROUP_TOTAL = Pattern.compile(
            "^[0-9]{1,2}(?:\\.[0-9A-Za-z]{1,4}){0,3}\\.?\\s+.*\\bGesamtbetrag\\b.*$");
    /**
     * A line starting with a number of one or two digits plus at most two further groups, then
     * text; looksLikeSection uses it.
     */
    private static final Pattern SECTION_LINE = Pattern.compile(
            "^[0-9]{1,2}(?:\\.[0-9A-Za-z]{1,4}){0,2}\\.?\\s+.+$");
    /**
     * The first alternative accepts grouped thousands separated by space, dot or no-break space,
     * with optional comma decimals, such as "1.234,56" or "1 234". The second accepts plain
     * numbers with an optional dot decimal, such as "12.5".
     */
    private static final String NUM = "[-]?(?:\\d{1,3}(?:[ .\\u00A0]\\d{3})+|\\d+)(?:,\\d+)?|[-]?\\d+(?:\\.\\d+)?";
    private static final Pattern NUMBER_PATTERN = Pattern.compile(NUM);
    /**
     * The groups are type, article, description, an extra number (group 4), quantity (group 5),
     * unit, price per unit, up to two optional amounts and a final amount. parseDetailRow appends
     * group 4 to the description.
     */
    private static final Pattern RESOURCE_FORMULA_WITH_UNIT_PATTERN = Pattern.compile(
            "^([A-Za-z][A-Za-z0-9_#/-]*|UPos)\\s+(\\S+)\\s+(.+?)\\s+(" + NUM + ")\\s+(" + NUM + ")\\s+([A-Za-zÄÖÜäöü²³/%]+)\\s+(" + NUM + ")(?:\\s+(" + NUM + "))?(?:\\s+(" + NUM + "))?\\s+(" + NUM + ")$");
    /**
     * The same resource layout without the extra number, so group 4 is the quantity.
     */
    private static final Pattern RESOURCE_WITH_UNIT_PATTERN = Pattern.compile(
            "^([A-Za-z][A-Za-z0-9_#/-]*|UPos)\\s+(\\S+)\\s+(.+?)\\s+(" + NUM + ")\\s+([A-Za-zÄÖÜäöü²³/%]+)\\s+(" + NUM + ")(?:\\s+(" + NUM + "))?(?:\\s+(" + NUM + "))?\\s+(" + NUM + ")$");
    /**
     * Resource layout without a unit, so the price per unit follows the quantity directly.
     */
    private static final Pattern RESOURCE_WITHOUT_UNIT_PATTERN = Pattern.compile(
            "^([A-Za-z][A-Za-z0-9_#/-]*|UPos)\\s+(\\S+)\\s+(.+?)\\s+(" + NUM + ")\\s+(" + NUM + ")(?:\\s+(" + NUM + "))?(?:\\s+(" + NUM + "))?\\s+(" + NUM + ")$");
    /**
     * Resource layout that ends right after quantity and unit and carries no price columns.
     */
    private static final Pattern RESOURCE_QUANTITY_ONLY_PATTERN = Pattern.compile(
            "^([A-Za-z][A-Za-z0-9_#/-]*|UPos)\\s+(\\S+)\\s+(.+?)\\s+(" + NUM + ")\\s+([A-Za-zÄÖÜäöü²³/%]+)$");
    /**
     * Summary cost lines with three amounts, which parseDetailRow maps to wage, other and total.
     */
    private static final Pattern COST_TRIPLE_PATTERN = Pattern.compile(
            "^(Herstellkosten|Zuschlag|Rundungsausgleich)\\s+(" + NUM + ")\\s+(" + NUM + ")\\s+(" + NUM + ")$");
    /**
     * An aggregate row: "U" plus digits, a description, quantity, unit, then four numbers read as
     * price per unit, wage, other and total.
     */
    private static final Pattern PORR_UPOS_WITH_UNIT_PATTERN = Pattern.compile(
            "^(U\\d+)\\s+(.+?)\\s+(" + NUM + ")\\s+([A-Za-zÄÖÜäöü²³/%]+)\\s+(" + NUM + ")\\s+(" + NUM + ")\\s+(" + NUM + ")\\s+(" + NUM + ")$");
    /**
     * The aggregate row without description and unit: the id followed by quantity and the same
     * four amounts.
     */
    private static final Pattern PORR_UPOS_WITHOUT_UNIT_PATTERN = Pattern.compile(
            "^(U\\d+)\\s+(" + NUM + ")\\s+(" + NUM + ")\\s+(" + NUM + ")\\s+(" + NUM + ")\\s+(" + NUM + ")$");
    /**
     * An aggregate id such as "U12"; elsewhere the depth is the id length minus one, so it equals
     * the digit count.
     */
    private static final Pattern PORR_UPOS_PATTERN = Pattern.compile("^U(\\d+)$");

    private GenericK7TextParserSupport() {
    }

    /**
     * Each line is tested in a fixed priority order: stop marker, ignorable line, "***" reset,
     * inline position, pending-position completion, bare number, number with title, resource
     * continuation, resource start, rounding, unit price, position total, technical summary,
     * detail row, and last title fragment. A full inline position line is tested before pending
     * completion, so it always starts a new position.
     */
    public static K7Document parse(String sourceFileName, List<String> lines, String parserName) {
        List<String> safeLines = normalizeLines(lines);
        K7Document document = new K7Document();
        document.setSourceFileName(sourceFileName);
        // The stored raw lines are the normalized ones, and they include any lines after the stop
        // marker even though the loop never reads those.
        document.setRawLines(new ArrayList<>(safeLines));

        K7Position current = null;
        PendingPosition pending = null;
        PendingPorrResource pendingPorrResource = null;
        List<String> titleBeforeNumber = new ArrayList<>();

        for (String line : safeLines) {
            // A stop marker ends the pass at once; anything after it is ignored for positions.
            if (isStopAfterK7Line(line)) {
                break;
            }
            if (isIgnorableLine(line)) {
                continue;
            }
            // A "***" line resets all state. Any open resource is flushed first so its fragments
            // still land in the position that owns them.
            if (line.startsWith("***")) {
                flushPendingPorrResource(document, pendingPorrResource, parserName);
                pendingPorrResource = null;
                pending = null;
                current = null;
                titleBeforeNumber.clear();
                continue;
            }

            // titleBeforeNumber only matters for the form with no title, where the number is
            // followed directly by quantity and unit.
            ParsedPosition parsed = tryParseInlinePosition(line, titleBeforeNumber);
            // A pending position either completes on this line, collects the line as another title
            // part, or is dropped. When it is dropped, the earlier number produces no position and
            // this line is handled by the rules below.
            if (parsed == null && pending != null) {
                parsed = tryCompletePendingPosition(pending, line);
                if (parsed == null && isUsefulTitleFragment(line)) {
                    pending.addTitle(line);
                    continue;
                }
                pending = null;
            }

            // The flush goes into the position stored inside the pending resource, which is the
            // previous current position, before the new position replaces it.
            if (parsed != null) {
                flushPendingPorrResource(document, pendingPorrResource, parserName);
                pendingPorrResource = null;
                current = createPosition(parsed);
                document.getPositions().add(current);
                titleBeforeNumber.clear();
                continue;
            }

            if (POSITION_NUMBER_ONLY.matcher(line).matches()) {
                if (!isLikelySectionNumber(line)) {
                    flushPendingPorrResource(document, pendingPorrResource, parserName);
                    pendingPorrResource = null;
                    pending = new PendingPosition(line, titleBeforeNumber);
                    current = null;
                    titleBeforeNumber.clear();
                    continue;
                }
                flushPendingPorrResource(document, pendingPorrResource, parserName);
                pendingPorrResource = null;
                pending = null;
                current = null;
                titleBeforeNumber.clear();
                continue;
            }

            Matcher startMatcher = POSITION_START_WITHOUT_QUANTITY.matcher(line);
            // A line starting with "Gesamtbetrag" or "Rundungsausgleich", or containing
            // "Einheitspreis je", is kept for the cost rules further down instead of being read as
            // a new number with a title.
            if (startMatcher.matches()
                    && !line.contains("Einheitspreis je")
                    && !line.startsWith("Gesamtbetrag")
                    && !line.startsWith("Rundungsausgleich")
                    && !looksLikeSection(line)
                    && !hasQuantityUnitTail(startMatcher.group(2))) {
                // The same section rule as for a bare number, applied to the number group: a
                // section-like number resets state instead of opening a pending position.
                if (!isLikelySectionNumber(startMatcher.group(1))) {
                    flushPendingPorrResource(document, pendingPorrResource, parserName);
                    pendingPorrResource = null;
                    // The text after the number becomes the first title part; later lines may add
                    // more before the quantity line arrives.
                    pending = new PendingPosition(startMatcher.group(1), List.of(startMatcher.group(2)));
                    current = null;
                    titleBeforeNumber.clear();
                    continue;
                }
                flushPendingPorrResource(document, pendingPorrResource, parserName);
                pendingPorrResource = null;
                pending = null;
                current = null;
                titleBeforeNumber.clear();
                continue;
            }

            // First the joined fragments plus this line are tried as one complete K or B row whose
            // quantity times price agrees with its total. On success that single detail row and
            // the joined text replace all the fragments.
            if (pendingPorrResource != null) {
                K7DetailRow reconstructed = tryCompletePorrResource(pendingPorrResource, line, parserName);
                if (reconstructed != null) {
                    pendingPorrResource.position.getDetailRows().add(reconstructed);
                    pendingPorrResource.position.getTextRows().add(new K7TextRow(pendingPorrResource.joined()));
                    pendingPorrResource = null;
                    continue;
                }
                // With MAX_CONTINUATIONS of 2, the fragment list holds the start line plus at most
                // two continuations. After the second continuation the list size is 3, canContinue
                // returns false and the fragments are flushed.
                if (pendingPorrResource.acceptsContinuation(line)) {
                    pendingPorrResource.add(line);
                    if (!pendingPorrResource.canContinue()) {
                        // The flush keeps this line among the fragments; it is not handled again.
                        flushPendingPorrResource(document, pendingPorrResource, parserName);
                        pendingPorrResource = null;
                    }
                    continue;
                }
                // The line does not continue the resource, so the fragments become separate rows
                // with a warning. The line itself is not skipped and falls through to the rules
                // below.
                flushPendingPorrResource(document, pendingPorrResource, parserName);
                pendingPorrResource = null;
            }

            // A resource start is only held open when the line does not already parse as a detail
            // row by itself.
            if (current != null && isPorrResourceStart(line, parserName) && parseDetailRow(line, parserName) == null) {
                pendingPorrResource = new PendingPorrResource(current, line);
                continue;
            }

            // A rounding line fills the position's rounding fields and is also kept as a detail
            // row, which COST_TRIPLE_PATTERN maps to wage, other and total.
            if (current != null && applyRounding(current, line)) {
                addDetailOrText(current, line, parserName);
                continue;
            }
            // Unit-price lines are consumed here and never stored as detail or text rows.
            if (current != null && applyUnitPrice(current, line)) {
                continue;
            }
            // A position total closes the position. Lines after it, up to the next number, can
            // only be collected as title fragments.
            if (current != null && applyPositionTotal(current, line)) {
                flushPendingPorrResource(document, pendingPorrResource, parserName);
                pendingPorrResource = null;
                current = null;
                continue;
            }
            // Technical summaries also close the current position; they are never stored as rows.
            if (isTechnicalSummary(line)) {
                flushPendingPorrResource(document, pendingPorrResource, parserName);
                pendingPorrResource = null;
                current = null;
                continue;
            }
            // Every other line inside a position becomes a detail row, either parsed or holding
            // only its raw text.
            if (current != null) {
                addDetailOrText(current, line, parserName);
                continue;
            }
            // Outside a position only the last five title fragments are kept; a sixth fragment
            // pushes out the oldest.
            if (isUsefulTitleFragment(line)) {
                titleBeforeNumber.add(line);
                if (titleBeforeNumber.size() > 5) {
                    titleBeforeNumber.remove(0);
                }
            }
        }
        // A resource that is still open when the lines run out is flushed as separate rows with a
        // warning.
        flushPendingPorrResource(document, pendingPorrResource, parserName);
        // Noise positions are removed before formula evaluation and the "PORR" checks, so those
        // later steps only see positions that are kept.
        removeEmptyNoisePositions(document);
        QuantityFormulaSupport.evaluate(document);
        addRejectedPorrFormulaWarnings(document, parserName);
        applyValidatedPorrHierarchyRoles(document, parserName);
        // A null parser name is logged as "GENERIC"; the "PORR"-only steps above simply skip it.
        addSummaryLogs(document, parserName == null ? "GENERIC" : parserName);
        return document;
    }

    /**
     * A candidate with no positions never wins, and an equal score keeps the current document.
     */
    public static boolean isBetterThan(K7Document candidate, K7Document current) {
        if (candidate == null || candidate.getPositions() == null || candidate.getPositions().isEmpty()) {
            return false;
        }
        if (current == null || current.getPositions() == null || current.getPositions().isEmpty()) {
            return true;
        }
        int candidateScore = documentScore(candidate);
        int currentScore = documentScore(current);
        return candidateScore > currentScore;
    }

    /**
     * Example: a position with number, title, quantity, unit, unit price total and position price
     * total scores 10+8+8+8+4+18+25 = 81. Null positions add nothing.
     */
    public static int documentScore(K7Document document) {
        if (document == null || document.getPositions() == null) {
            return 0;
        }
        int score = 0;
        for (K7Position position : document.getPositions()) {
            if (position == null) {
                continue;
            }
            score += 10;
            if (!isBlank(position.getNumber())) {
                score += 8;
            }
            if (!isBlank(position.getTitle())) {
                score += 8;
            }
            if (position.getQuantity() != null) {
                score += 8;
            }
            if (!isBlank(position.getUnit())) {
                score += 4;
            }
            if (position.getUnitPriceTotal() != null) {
                score += 18;
            }
            if (position.getPositionPriceTotal() != null) {
                score += 25;
            }
            // Each detail row adds 2, plus 4 for a quantity, 4 for a price per unit and 8 if any
            // of total, wage or other is set, so at most 18 per row.
            if (position.getDetailRows() != null) {
                for (K7DetailRow row : position.getDetailRows()) {
                    if (row == null) {
                        continue;
                    }
                    score += 2;
                    if (row.getQuantity() != null) {
                        score += 4;
                    }
                    if (row.getPricePerUnit() != null) {
                        score += 4;
                    }
                    if (row.getTotal() != null || row.getWage() != null || row.getOther() != null) {
                        score += 8;
                    }
                }
            }
        }
        return score;
    }

    /**
     * Two kinds of position are dropped: those with no detail rows and neither a unit price total
     * nor a position price total, and those whose title contains "Gesamtbetrag" without either
     * total, even when they have detail rows.
     */
    private static void removeEmptyNoisePositions(K7Document document) {
        if (document == null || document.getPositions() == null) {
            return;
        }
        document.getPositions().removeIf(position -> position == null
                || ((position.getDetailRows() == null || position.getDetailRows().isEmpty())
                   && position.getUnitPriceTotal() == null
                   && position.getPositionPriceTotal() == null)
                || (position.getTitle() != null
                   && position.getTitle().contains("Gesamtbetrag")
                   && position.getUnitPriceTotal() == null
                   && position.getPositionPriceTotal() == null));
    }

    /**
     * Two passes are needed because a flat aggregate is only trusted once some position in the
     * document confirms a nested hierarchy. Example: one nested-confirmed and one flat-confirmed
     * position are both enabled, while a document with only flat-confirmed positions enables none
     * and logs nothing for them. A warning is logged only for a nested candidate that could not be
     * confirmed.
     */
    private static void applyValidatedPorrHierarchyRoles(K7Document document, String parserName) {
        if (document == null || parserName == null || !"PORR".equalsIgnoreCase(parserName) || document.getPositions() == null) {
            return;
        }
        List<PorrHierarchyValidation> validations = new ArrayList<>();
        boolean documentHasValidatedNestedHierarchy = false;
        for (K7Position position : document.getPositions()) {
            PorrHierarchyValidation validation = validatePorrHierarchy(position);
            validations.add(validation);
            documentHasValidatedNestedHierarchy |= validation.validatedNested;
        }
        for (PorrHierarchyValidation validation : validations) {
            boolean enabled = validation.validatedNested
                    || (documentHasValidatedNestedHierarchy && validation.validatedFlatAggregate);
            if (enabled) {
                applyPorrHierarchyRoles(validation);
                validation.position.setValidatedCostHierarchy(true);
                document.getLogs().add(new K7LogEntry(K7LogLevel.INFO, "Parser",
                        "PORR-UPos-Hierarchie bestaetigt: " + validation.position.getNumber()
                                + " – Herleitungszeilen bleiben sichtbar, sind aber nicht kostenwirksam."));
            } else if (validation.hasNestedCandidate) {
                document.getLogs().add(new K7LogEntry(K7LogLevel.WARN, "Parser",
                        "PORR-UPos-Hierarchie nicht numerisch bestaetigt: " + validation.position.getNumber()
                                + " – bestehende Kostenwirksamkeit bleibt unveraendert."));
            }
        }
    }


    /**
     * Absolute tolerance, in amount units, for comparing an aggregate row with the sum of the rows
     * beneath it.
     */
    private static final double PORR_HIERARCHY_TOLERANCE = 0.005d;

    // Checks whether UPos aggregate rows equal the sum of their direct sub-UPos rows and/or resource rows.
    private static PorrHierarchyValidation validatePorrHierarchy(K7Position position) {
        // Positions without aggregate rows return this object with every flag false and
        // shallowestDepth still at Integer.MAX_VALUE.
        PorrHierarchyValidation validation = new PorrHierarchyValidation(position);
        if (position == null || position.getDetailRows() == null) {
            return validation;
        }
        // Only aggregate rows become nodes, and each keeps its index in the detail-row list so
        // that resources and children can be located by order.
        List<UposNode> nodes = new ArrayList<>();
        for (int index = 0; index < position.getDetailRows().size(); index++) {
            K7DetailRow row = position.getDetailRows().get(index);
            String id = uPosId(row);
            if (id == null) {
                continue;
            }
            UposNode node = new UposNode(index, id, row);
            nodes.add(node);
            validation.shallowestDepth = Math.min(validation.shallowestDepth, node.depth);
        }
        if (nodes.isEmpty()) {
            return validation;
        }
        // Rows at the shallowest depth are top level; any deeper aggregate row makes the position
        // a nested candidate.
        for (UposNode node : nodes) {
            if (node.depth == validation.shallowestDepth) {
                validation.topLevelCount++;
            } else {
                validation.hasNestedCandidate = true;
            }
        }

        // Resource rows belong to the nearest preceding UPos row.
        UposNode currentOwner = null;
        for (int index = 0; index < position.getDetailRows().size(); index++) {
            K7DetailRow row = position.getDetailRows().get(index);
            UposNode node = nodeAt(nodes, index);
            if (node != null) {
                currentOwner = node;
                continue;
            }
            // Rows before the first aggregate row have no owner, and rounding rows are never
            // counted as resources.
            if (currentOwner == null || isRoundingDetail(row)) {
                continue;
            }
            Double amount = hierarchyAmount(row);
            if (amount != null) {
                currentOwner.directResourceTotal += amount;
                currentOwner.directResourceCount++;
            }
        }

        int validatedRelations = 0;
        boolean contradictoryRelation = false;
        // Direct children are later rows whose id extends the parent's id by exactly one digit.
        // Example: for parent "U1", the rows "U11" and "U12" are children and "U111" is not. Any
        // later row qualifies, not only rows before the next sibling.
        for (UposNode parent : nodes) {
            double directChildTotal = 0.0d;
            int directChildCount = 0;
            int directChildAmountCount = 0;
            for (UposNode child : nodes) {
                if (child.index > parent.index
                        && child.id.startsWith(parent.id)
                        && child.depth == parent.depth + 1) {
                    Double childAmount = hierarchyAmount(child.row);
                    if (childAmount != null) {
                        directChildTotal += childAmount;
                        directChildAmountCount++;
                    }
                    directChildCount++;
                }
            }
            // Parents with no direct children and no owned resources have nothing to compare and
            // are skipped.
            if (directChildCount == 0 && parent.directResourceCount == 0) {
                continue;
            }
            // A parent with neither a total nor a price per unit gives no amount to compare
            // against.
            if (parent.row.getTotal() == null && parent.row.getPricePerUnit() == null) {
                continue;
            }
            // Children exist but none has an amount, so no sum can be checked.
            if (directChildCount > 0 && directChildAmountCount == 0) {
                continue;
            }
            // The parent matches if its total or its price per unit is within 0.005 of children
            // plus resources, of the children alone or of the resources alone. Example: a parent
            // total of 100.00 with children 60.00 and 39.998 and resources of 5 fails on the
            // complete sum 104.998 but matches the children's sum 99.998.
            double completeTotal = directChildTotal + parent.directResourceTotal;
            boolean matches = matchesPorrAggregate(parent.row, completeTotal)
                    || (directChildCount > 0 && matchesPorrAggregate(parent.row, directChildTotal))
                    || (parent.directResourceCount > 0 && matchesPorrAggregate(parent.row, parent.directResourceTotal));
            if (matches) {
                validatedRelations++;
            } else if (directChildCount > 0) {
                contradictoryRelation = true;
                break;
            }
        }
        // A nested hierarchy counts as confirmed only if deeper rows exist, at least one relation
        // matched and none contradicted.
        validation.validatedNested = validation.hasNestedCandidate
                && validatedRelations > 0
                && !contradictoryRelation;

        // Flat case: one top-level aggregate and no deeper rows. Every non-aggregate, non-rounding
        // row that has an amount is summed, including rows before the aggregate row, and the sum
        // is compared with that single aggregate.
        if (!validation.hasNestedCandidate && validation.topLevelCount == 1) {
            double resources = 0.0d;
            boolean hasResource = false;
            for (K7DetailRow row : position.getDetailRows()) {
                Double amount = hierarchyAmount(row);
                if (uPosId(row) == null && !isRoundingDetail(row) && amount != null) {
                    resources += amount;
                    hasResource = true;
                }
            }
            K7DetailRow topLevel = nodes.stream()
                    .filter(node -> node.depth == validation.shallowestDepth)
                    .findFirst()
                    .map(node -> node.row)
                    .orElse(null);
            validation.validatedFlatAggregate = hasResource
                    && matchesPorrAggregate(topLevel, resources);
        }
        return validation;
    }

    /**
     * Only aggregate rows at the shallowest depth keep contributing to the position cost. Deeper
     * aggregate rows and resource rows, whose depth is -1 and so never equals a depth of at least
     * 1, are marked as not contributing; rounding rows are left unchanged.
     */
    private static void applyPorrHierarchyRoles(PorrHierarchyValidation validation) {
        if (validation == null || validation.position == null || validation.position.getDetailRows() == null) {
            return;
        }
        for (K7DetailRow row : validation.position.getDetailRows()) {
            if (isRoundingDetail(row)) {
                continue;
            }
            row.setContributesToPositionCost(uPosDepth(row) == validation.shallowestDepth);
        }
    }

    /**
     * A null parent never matches; otherwise either its total or its price per unit may equal the
     * sum.
     */
    private static boolean matchesPorrAggregate(K7DetailRow parent, double children) {
        if (parent == null) {
            return false;
        }
        return withinPorrHierarchyTolerance(parent.getTotal(), children)
                || withinPorrHierarchyTolerance(parent.getPricePerUnit(), children);
    }

    private static boolean withinPorrHierarchyTolerance(Double expected, double actual) {
        return expected != null && Math.abs(expected - actual) <= PORR_HIERARCHY_TOLERANCE;
    }

    /**
     * A type such as "U12" is used as it is. A type "UPos" with a purely numeric article "12"
     * becomes "U12". Anything else, including a lower-case "u12", is not an aggregate id.
     */
    private static String uPosId(K7DetailRow row) {
        if (row == null || row.getType() == null) {
            return null;
        }
        String id = row.getType().trim();
        if (PORR_UPOS_PATTERN.matcher(id).matches()) {
            return id;
        }
        if ("UPos".equalsIgnoreCase(id) && row.getArticleNumber() != null) {
            String articleNumber = row.getArticleNumber().trim();
            if (articleNumber.matches("\\d+")) {
                return "U" + articleNumber;
            }
        }
        return null;
    }

    /**
     * Non-aggregate rows get -1; aggregate ids always have at least one digit, so their depth is
     * at least 1.
     */
    private static int uPosDepth(K7DetailRow row) {
        String id = uPosId(row);
        return id == null ? -1 : id.length() - 1;
    }

    /**
     * The raw text is checked first; the description is used only when the raw text is null.
     */
    private static boolean isRoundingDetail(K7DetailRow row) {
        String text = row == null
                ? ""
                : (row.getRawText() == null ? row.getDescription() : row.getRawText());
        return text != null && text.trim().startsWith("Rundungsausgleich");
    }

    /**
     * A linear search on each call, so the ownership loop costs rows times nodes.
     */
    private static UposNode nodeAt(List<UposNode> nodes, int index) {
        for (UposNode node : nodes) {
            if (node.index == index) {
                return node;
            }
        }
        return null;
    }

    /**
     * Rows without a total fall back to the last number in their raw text, but only when the text
     * holds at least five numbers. Example: "U1 2 m 10 5 5 20" yields 20, while "K 100 Beton 3"
     * yields null.
     */
    private static Double hierarchyAmount(K7DetailRow row) {
        if (row == null) {
            return null;
        }
        if (row.getTotal() != null) {
            return row.getTotal();
        }
        List<Double> values = extractTrailingNumbers(row.getRawText(), 5);
        return values.size() == 5 ? values.get(4) : null;
    }

    private static double value(Double number) {
        return number == null ? 0.0d : number;
    }

    /**
     * A node for one aggregate row. validatePorrHierarchy accumulates directResourceTotal and
     * directResourceCount from the resource rows that follow it.
     */
    private static final class UposNode {
        private final int index;
        private final String id;
        private final int depth;
        private final K7DetailRow row;
        private double directResourceTotal;
        private int directResourceCount;

        private UposNode(int index, String id, K7DetailRow row) {
            this.index = index;
            this.id = id;
            this.depth = id.length() - 1;
            this.row = row;
        }
    }

    /**
     * Per-position result: shallowestDepth stays at Integer.MAX_VALUE until an aggregate row is
     * seen, and the three flags drive the two passes in applyValidatedPorrHierarchyRoles.
     */
    private static final class PorrHierarchyValidation {
        private final K7Position position;
        private int topLevelCount;
        private int shallowestDepth = Integer.MAX_VALUE;
        private boolean hasNestedCandidate;
        private boolean validatedNested;
        private boolean validatedFlatAggregate;

        private PorrHierarchyValidation(K7Position position) {
            this.position = position;
        }
    }

    /**
     * Null entries turn into empty strings and are dropped. A no-break space becomes a space, the
     * line is trimmed, and runs of two or more whitespace characters shrink to one space.
     */
    private static List<String> normalizeLines(List<String> lines) {
        List<String> result = new ArrayList<>();
        if (lines == null) {
            return result;
        }
        for (String raw : lines) {
            String line = raw == null ? "" : raw.replace('\u00A0', ' ').trim().replaceAll("\\s{2,}", " ");
            if (!line.isBlank()) {
                result.add(line);
            }
        }
        return result;
    }

    /**
     * The standard form is rejected for lines that start with a single resource letter and a
     * space, and for titles containing "Gesamtbetrag", so that cost rows are not taken for
     * positions. The six-digit form is only rejected for resource lines.
     */
    private static ParsedPosition tryParseInlinePosition(String line, List<String> titleBeforeNumber) {
        Matcher standard = STANDARD_POSITION_INLINE.matcher(line);
        if (standard.matches() && !isLikelyDetailResourceLine(line) && !looksLikeSection(line) && !standard.group(2).contains("Gesamtbetrag")) {
            return new ParsedPosition(
                    standard.group(1),
                    cleanTitle(standard.group(2)),
                    NumberUtils.parseFlexibleDecimal(standard.group(3)),
                    cleanUnit(standard.group(4)));
        }

        Matcher auer = AUER_POSITION_INLINE.matcher(line);
        if (auer.matches() && !isLikelyDetailResourceLine(line)) {
            return new ParsedPosition(
                    auer.group(1),
                    cleanTitle(auer.group(2)),
                    NumberUtils.parseFlexibleDecimal(auer.group(3)),
                    cleanUnit(auer.group(4)));
        }

        // The number directly followed by quantity and unit, with no title. It borrows the
        // collected fragments before the number, up to five of them, as the title, or uses the
        // placeholder title if there are none.
        Matcher noTitle = Pattern.compile("^([0-9]{2}(?:\\.[0-9A-Za-z]{1,4}){2,5}[A-Za-z]?\\.?|[0-9]{6,}[A-Z]?)\\s+([-]?\\d[\\d\\.,]*)\\s+([A-Za-zÄÖÜäöü²³/%]+)$").matcher(line);
        if (noTitle.matches()) {
            String title = titleBeforeNumber == null || titleBeforeNumber.isEmpty()
                    ? "Position nicht bekannt - bitte manuell prüfen"
                    : cleanTitle(String.join(" ", titleBeforeNumber));
            return new ParsedPosition(noTitle.group(1), title, NumberUtils.parseFlexibleDecimal(noTitle.group(2)), cleanUnit(noTitle.group(3)));
        }
        return null;
    }

    private static ParsedPosition tryCompletePendingPosition(PendingPosition pending, String line) {
        if (pending == null || line == null) {
            return null;
        }
        Matcher titleQuantity = TITLE_QUANTITY_UNIT.matcher(line);
        if (titleQuantity.matches() && !looksLikeFormula(titleQuantity.group(1))) {
            List<String> titles = new ArrayList<>(pending.titleParts);
            titles.add(titleQuantity.group(1));
            return new ParsedPosition(
                    pending.number,
                    cleanTitle(String.join(" ", titles)),
                    NumberUtils.parseFlexibleDecimal(titleQuantity.group(2)),
                    cleanUnit(titleQuantity.group(3)));
        }
        Matcher quantityOnly = QUANTITY_UNIT_ONLY.matcher(line);
        if (quantityOnly.matches()) {
            return new ParsedPosition(
                    pending.number,
                    pending.titleParts.isEmpty() ? "Position nicht bekannt - bitte manuell prüfen" : cleanTitle(String.join(" ", pending.titleParts)),
                    NumberUtils.parseFlexibleDecimal(quantityOnly.group(1)),
                    cleanUnit(quantityOnly.group(2)));
        }
        // The last attempt covers a quantity and unit split across lines. Example: title parts
        // ending in "12,5" plus the line "m3" combine into "... 12,5 m3".
        Matcher combined = TITLE_QUANTITY_UNIT.matcher(String.join(" ", pending.titleParts) + " " + line);
        if (combined.matches() && !looksLikeFormula(combined.group(1))) {
            return new ParsedPosition(
                    pending.number,
                    cleanTitle(combined.group(1)),
                    NumberUtils.parseFlexibleDecimal(combined.group(2)),
                    cleanUnit(combined.group(3)));
        }
        return null;
    }

    /**
     * A blank title becomes the placeholder text, so every created position has a title.
     */
    private static K7Position createPosition(ParsedPosition parsed) {
        K7Position position = new K7Position();
        position.setNumber(parsed.number);
        position.setTitle(isBlank(parsed.title) ? "Position nicht bekannt - bitte manuell prüfen" : parsed.title);
        position.setQuantity(parsed.quantity);
        position.setUnit(parsed.unit);
        return position;
    }

    private static boolean applyRounding(K7Position position, String line) {
        Matcher matcher = ROUNDING_PATTERN.matcher(line);
        if (!matcher.matches()) {
            return false;
        }
        position.setRoundingWage(NumberUtils.parseFlexibleDecimal(matcher.group(1)));
        position.setRoundingOther(NumberUtils.parseFlexibleDecimal(matcher.group(2)));
        position.setRoundingTotal(NumberUtils.parseFlexibleDecimal(matcher.group(3)));
        return true;
    }

    /**
     * Any line containing "Einheitspreis je" is consumed even if it has fewer than three numbers.
     * The first complete unit price wins, but a later position total overwrites these fields
     * through applyTotals.
     */
    private static boolean applyUnitPrice(K7Position position, String line) {
        if (line == null || !line.contains("Einheitspreis je")) {
            return false;
        }
        List<Double> values = extractTrailingNumbers(line, 3);
        if (values.size() == 3 && position.getUnitPriceTotal() == null) {
            position.setUnitPriceWage(values.get(0));
            position.setUnitPriceOther(values.get(1));
            position.setUnitPriceTotal(values.get(2));
        }
        return true;
    }

    /**
     * A "Gesamtbetrag für" line ends the position even when it holds fewer than three numbers. The
     * six-digit form needs at least five numbers and only ends the position when it applies.
     */
    private static boolean applyPositionTotal(K7Position position, String line) {
        if (line == null) {
            return false;
        }

        Matcher matcher = POSITION_TOTAL_PATTERN.matcher(line);
        if (matcher.matches()) {
            List<Double> values = extractTrailingNumbers(line, 3);
            if (values.size() == 3) {
                applyTotals(position, NumberUtils.parseFlexibleDecimal(matcher.group(1)), matcher.group(2), values);
            }
            return true;
        }

        Matcher auer = AUER_POSITION_TOTAL_PATTERN.matcher(line);
        if (auer.matches() && position != null && position.getNumber() != null && position.getNumber().matches("[0-9]{6,}[A-Z]?")) {
            List<Double> values = extractTrailingNumbers(line, 5);
            if (values.size() >= 5) {
                List<Double> totals = values.subList(values.size() - 3, values.size());
                applyTotals(position, NumberUtils.parseFlexibleDecimal(auer.group(1)), auer.group(2), totals);
                return true;
            }
        }
        return false;
    }

    /**
     * Quantity and unit are filled from the total line only when the position lacks them. Unit
     * prices are recomputed by division and replace any values set earlier. Example: a total of
     * 1250 for quantity 12.5 gives a unit price total of 100. The 1e-7 threshold prevents division
     * by zero, and a zero quantity on the line falls back to the position's quantity.
     */
    private static void applyTotals(K7Position position, Double quantity, String unit, List<Double> values) {
        if (position == null || values == null || values.size() < 3) {
            return;
        }
        position.setPositionPriceWage(values.get(0));
        position.setPositionPriceOther(values.get(1));
        position.setPositionPriceTotal(values.get(2));
        if (position.getQuantity() == null && quantity != null) {
            position.setQuantity(quantity);
        }
        if (isBlank(position.getUnit()) && !isBlank(unit)) {
            position.setUnit(cleanUnit(unit));
        }
        Double divisor = quantity != null && Math.abs(quantity) > 0.0000001 ? quantity : position.getQuantity();
        if (divisor != null && Math.abs(divisor) > 0.0000001) {
            position.setUnitPriceWage(values.get(0) / divisor);
            position.setUnitPriceOther(values.get(1) / divisor);
            position.setUnitPriceTotal(values.get(2) / divisor);
        }
    }

    /**
     * Each accepted line is stored twice, as a detail row and as a text row. A line that does not
     * parse becomes a row holding only its raw text and description. Summary lines can arrive here
     * through flushed fragments and are dropped.
     */
    private static void addDetailOrText(K7Position position, String line, String parserName) {
        if (position == null || line == null || line.isBlank()) {
            return;
        }
        if (line.startsWith("Gesamt Herstellkosten") || line.startsWith("Zuschlag (inkl.")) {
            return;
        }
        K7DetailRow detail = parseDetailRow(line, parserName);
        if (detail == null) {
            detail = new K7DetailRow();
            detail.setRawText(line);
            detail.setDescription(line);
        }
        position.getDetailRows().add(detail);
        position.getTextRows().add(new K7TextRow(line));
    }

    /**
     * The joined text must parse as a row of type K or B, and its quantity times price must agree
     * with its total; otherwise the fragments stay open.
     */
    private static K7DetailRow tryCompletePorrResource(PendingPorrResource pending, String continuation, String parserName) {
        if (pending == null || !pending.acceptsContinuation(continuation)) {
            return null;
        }
        K7DetailRow row = parseDetailRow(pending.joinedWith(continuation), parserName);
        if (row == null || (!"K".equals(row.getType()) && !"B".equals(row.getType()))) {
            return null;
        }
        configurePorrContinuationFormula(row, pending.position);
        return isValidatedPorrContinuation(row) ? row : null;
    }

    /**
     * A formula set earlier is kept. Quoted text is blanked and "Kd" is replaced by the quantity
     * of the position's "Kd" row. The extracted formula is set only if it reproduces the printed
     * quantity.
     */
    private static void configurePorrContinuationFormula(K7DetailRow row, K7Position position) {
        if (row == null || row.getQuantityFormula() != null && !row.getQuantityFormula().isBlank()) {
            return;
        }
        String source = row.getDescription() == null ? "" : row.getDescription();
        source = source.replaceAll("'[^']*'", " ");
        source = replacePositionVariable(source, "Kd", position);
        String formula = PorrQuantityFormulaSupport.extract(source);
        if (formula == null || row.getQuantity() == null || !matchesPrintedPorrQuantity(formula, row.getQuantity())) {
            return;
        }
        QuantityFormulaSupport.configure(row, formula, BigDecimal.valueOf(row.getQuantity()).stripTrailingZeros().toPlainString());
    }

    private static boolean matchesPrintedPorrQuantity(String formula, Double printedQuantity) {
        if (formula == null || printedQuantity == null || !Double.isFinite(printedQuantity)) {
            return false;
        }
        try {
            // The tolerance follows the printed scale: 12.35 allows ±0.005, and
            // BigDecimal.valueOf(12.0) has scale 1, so a whole-number quantity allows ±0.05. A
            // formula the evaluator rejects with IllegalArgumentException simply does not match.
            double calculated = PORR_FORMULA_EVALUATOR.evaluate(formula).doubleValue();
            // Accept deviations up to half a unit of the last printed decimal place.
            int decimals = Math.max(0, BigDecimal.valueOf(printedQuantity).scale());
            double tolerance = (0.5d * Math.pow(10d, -decimals)) + 1e-9d;
            return Math.abs(calculated - printedQuantity) <= tolerance;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * If several rows have the variable's type, the last one with a quantity wins. Example: a "Kd"
     * row with quantity 2.50 turns "Kd*3" into "2.5*3"; the match is a whole word and ignores
     * case.
     */
    private static String replacePositionVariable(String source, String variable, K7Position position) {
        if (source == null || variable == null || position == null || position.getDetailRows() == null) {
            return source;
        }
        Double value = null;
        for (K7DetailRow row : position.getDetailRows()) {
            if (row == null || !variable.equalsIgnoreCase(row.getType())) {
                continue;
            }
            if (row.getQuantity() != null) {
                value = row.getQuantity();
            }
        }
        if (value == null) {
            return source;
        }
        String replacement = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        return source.replaceAll("(?i)\\b" + Pattern.quote(variable) + "\\b", replacement);
    }

    /**
     * Example: a total of 1234.56 gives the tolerance max(0.01, 0.123456) = 0.123456, so quantity
     * 10 at price 123.45, which is 1234.50, is accepted. A missing quantity, unit, price or total
     * always fails.
     */
    private static boolean isValidatedPorrContinuation(K7DetailRow row) {
        if (row == null || row.getQuantity() == null || isBlank(row.getUnit()) || row.getPricePerUnit() == null || row.getTotal() == null) {
            return false;
        }
        double amountFromQuantity = row.getQuantity() * row.getPricePerUnit();
        double tolerance = Math.max(0.01, Math.abs(row.getTotal()) * 0.0001);
        return Math.abs(amountFromQuantity - row.getTotal()) <= tolerance;
    }

    /**
     * Only "K" or "B" followed by a token qualifies. "B" lines always start a candidate, while "K"
     * lines need "(", "*" or "/" in them.
     */
    private static boolean isPorrResourceStart(String line, String parserName) {
        if (parserName == null || !"PORR".equalsIgnoreCase(parserName) || line == null) {
            return false;
        }
        String normalized = line.trim();
        if (!normalized.matches("^[KB]\\s+\\S+.*")) {
            return false;
        }
        return normalized.startsWith("B ") || normalized.contains("(") || normalized.contains("*") || normalized.contains("/");
    }

    /**
     * Each fragment is added as its own row, and a warning shows at most the first 160 characters
     * of the joined text.
     */
    private static void flushPendingPorrResource(K7Document document, PendingPorrResource pending, String parserName) {
        if (pending == null || pending.position == null) {
            return;
        }
        for (String fragment : pending.fragments) {
            addDetailOrText(pending.position, fragment, parserName);
        }
        if (document != null) {
            document.getLogs().add(new K7LogEntry(K7LogLevel.WARN, "Parser",
                    "Mehrzeilige PORR-Ressource nicht sicher rekonstruiert: " + shorten(pending.joined())));
        }
    }

    /**
     * The forms are tried from most specific to most general, since a broader pattern would also
     * match lines of the narrower forms. The aggregate form is tried first and only for the "PORR"
     * parser name.
     */
    private static K7DetailRow parseDetailRow(String line, String parserName) {
        String compact = line == null ? "" : line.trim().replaceAll("\\s+", " ");
        K7DetailRow porrUpos = parsePorrUposAggregateRow(compact, parserName);
        if (porrUpos != null) {
            return porrUpos;
        }

        // Formula parts are taken from the compact text; every regex below matches the
        // thousands-joined text.
        FormulaParts formulaParts = extractFormulaParts(compact);
        String normalized = normalizeThousands(compact);
        if (normalized.isBlank()) {
            return null;
        }

        // Example: "Zuschlag 10,00 5,00 15,00" fills wage, other and total with no quantity or
        // unit.
        Matcher costTriple = COST_TRIPLE_PATTERN.matcher(normalized);
        if (costTriple.matches()) {
            K7DetailRow row = new K7DetailRow();
            row.setDescription(costTriple.group(1));
            row.setRawText(normalized);
            row.setWage(NumberUtils.parseFlexibleDecimal(costTriple.group(2)));
            row.setOther(NumberUtils.parseFlexibleDecimal(costTriple.group(3)));
            row.setTotal(NumberUtils.parseFlexibleDecimal(costTriple.group(4)));
            return row;
        }

        // A formula row is used only when its tail yields numbers. Otherwise a later pattern
        // matches and applyFormulaParts overrides its identity fields.
        if (formulaParts != null) {
            K7DetailRow formulaRow = parseFormulaResourceRow(normalized, formulaParts);
            if (formulaRow != null) {
                return formulaRow;
            }
        }

        Matcher formulaWithUnit = RESOURCE_FORMULA_WITH_UNIT_PATTERN.matcher(normalized);
        if (formulaWithUnit.matches()) {
            String description = formulaWithUnit.group(3);
            String formula = formulaWithUnit.group(4);
            if (!isBlank(formula)) {
                description = description + " " + formula;
            }
            K7DetailRow row = mapResourceRow(
                    normalized,
                    formulaWithUnit.group(1),
                    formulaWithUnit.group(2),
                    description,
                    formulaWithUnit.group(5),
                    formulaWithUnit.group(6),
                    formulaWithUnit.group(7),
                    formulaWithUnit.group(8),
                    formulaWithUnit.group(9),
                    formulaWithUnit.group(10));
            // Formula parts replace type, article, description, unit and quantity settings, while
            // the price, wage, other and total found by the regex stay.
            row = applyFormulaParts(row, formulaParts);
            return applyPorrQuantityFormulaIfNeeded(row, parserName, formulaWithUnit.group(5));
        }

        Matcher withUnit = RESOURCE_WITH_UNIT_PATTERN.matcher(normalized);
        if (withUnit.matches()) {
            K7DetailRow row = mapResourceRow(
                    normalized,
                    withUnit.group(1),
                    withUnit.group(2),
                    withUnit.group(3),
                    withUnit.group(4),
                    withUnit.group(5),
                    withUnit.group(6),
                    withUnit.group(7),
                    withUnit.group(8),
                    withUnit.group(9));
            row = applyFormulaParts(row, formulaParts);
            return applyPorrQuantityFormulaIfNeeded(row, parserName, withUnit.group(4));
        }

        Matcher withoutUnit = RESOURCE_WITHOUT_UNIT_PATTERN.matcher(normalized);
        if (withoutUnit.matches()) {
            K7DetailRow row = mapResourceRow(
                    normalized,
                    withoutUnit.group(1),
                    withoutUnit.group(2),
                    withoutUnit.group(3),
                    withoutUnit.group(4),
                    null,
                    withoutUnit.group(5),
                    withoutUnit.group(6),
                    withoutUnit.group(7),
                    withoutUnit.group(8));
            row = applyFormulaParts(row, formulaParts);
            return applyPorrQuantityFormulaIfNeeded(row, parserName, withoutUnit.group(4));
        }

        // If the text before ";" looks like a formula, the first token is a BM number. Example:
        // "A100 2*3 ;Schalung 6 m2" gives article "A100", formula "2*3", designation "Schalung",
        // quantity "6" and unit "m2", with no type. Otherwise the parts fill type, article and
        // description.
        Matcher quantityOnly = RESOURCE_QUANTITY_ONLY_PATTERN.matcher(normalized);
        if (quantityOnly.matches()) {
            String formulaAndDescription = quantityOnly.group(2) + " " + quantityOnly.group(3);
            int separator = formulaAndDescription.indexOf(';');
            String formula = separator < 0 ? "" : formulaAndDescription.substring(0, separator).trim();
            String designation = separator < 0 ? "" : formulaAndDescription.substring(separator + 1).trim();

            K7DetailRow row = new K7DetailRow();
            if (separator >= 0 && looksLikeQuantityFormula(formula)) {
                row.setArticleNumber(quantityOnly.group(1));
                row.setDescription(buildDisplayDescription(null, quantityOnly.group(1), formula + " ;" + designation));
                QuantityFormulaSupport.configure(row, formula, quantityOnly.group(4));
            } else {
                row.setType(quantityOnly.group(1));
                row.setArticleNumber(quantityOnly.group(2));
                row.setDescription(buildDisplayDescription(quantityOnly.group(1), quantityOnly.group(2), quantityOnly.group(3)));
                row.setQuantity(NumberUtils.parseFlexibleDecimal(quantityOnly.group(4)));
            }
            row.setUnit(quantityOnly.group(5));
            row.setRawText(normalized);
            return applyPorrQuantityFormulaIfNeeded(row, parserName, quantityOnly.group(4));
        }
        return null;
    }

    /**
     * Matching runs on the thousands-joined text, while the row keeps the line it was given as raw
     * text.
     */
    private static K7DetailRow parsePorrUposAggregateRow(String line, String parserName) {
        if (parserName == null || !"PORR".equalsIgnoreCase(parserName) || line == null) {
            return null;
        }
        Matcher withUnit = PORR_UPOS_WITH_UNIT_PATTERN.matcher(normalizeThousands(line));
        if (withUnit.matches()) {
            K7DetailRow row = createPorrUposAggregate(withUnit.group(1), withUnit.group(2), withUnit.group(3), withUnit.group(4),
                    withUnit.group(5), withUnit.group(6), withUnit.group(7), withUnit.group(8), line);
            configureValidatedPorrUposFormula(row, line, withUnit.group(3));
            return row;
        }
        Matcher withoutUnit = PORR_UPOS_WITHOUT_UNIT_PATTERN.matcher(normalizeThousands(line));
        if (withoutUnit.matches()) {
            K7DetailRow row = createPorrUposAggregate(withoutUnit.group(1), "", withoutUnit.group(2), null,
                    withoutUnit.group(3), withoutUnit.group(4), withoutUnit.group(5), withoutUnit.group(6), line);
            configureValidatedPorrUposFormula(row, line, withoutUnit.group(2));
            return row;
        }
        return null;
    }

    private static K7DetailRow createPorrUposAggregate(String type, String description, String quantity, String unit,
                                                       String pricePerUnit, String wage, String other, String total,
                                                       String rawText) {
        K7DetailRow row = new K7DetailRow();
        row.setType(type);
        row.setDescription((type + " " + (description == null ? "" : description)).trim());
        row.setRawText(rawText);
        row.setQuantity(NumberUtils.parseFlexibleDecimal(quantity));
        row.setUnit(cleanUnit(unit));
        row.setPricePerUnit(NumberUtils.parseFlexibleDecimal(pricePerUnit));
        row.setWage(NumberUtils.parseFlexibleDecimal(wage));
        row.setOther(NumberUtils.parseFlexibleDecimal(other));
        row.setTotal(NumberUtils.parseFlexibleDecimal(total));
        return row;
    }

    /**
     * The formula is attached only when the line has the "BM formula ;" layout and the formula
     * reproduces the printed quantity.
     */
    private static void configureValidatedPorrUposFormula(K7DetailRow row, String source, String printedQuantity) {
        FormulaParts parts = extractFormulaParts(source);
        if (parts == null || parts.formula == null
                || !matchesPrintedPorrQuantity(parts.formula, NumberUtils.parseFlexibleDecimal(printedQuantity))) {
            return;
        }
        QuantityFormulaSupport.configure(row, parts.formula, printedQuantity);
    }

    /**
     * Applies only to the "PORR" parser name and to rows without a formula yet. A mismatching
     * formula leaves the row untouched here; addRejectedPorrFormulaWarnings reports it later.
     */
    private static K7DetailRow applyPorrQuantityFormulaIfNeeded(K7DetailRow row, String parserName, String quantityRaw) {
        if (row == null || parserName == null || !"PORR".equalsIgnoreCase(parserName)) {
            return row;
        }
        if (row.getQuantityFormula() != null && !row.getQuantityFormula().isBlank()) {
            return row;
        }
        String formula = PorrQuantityFormulaSupport.extract(row.getDescription());
        if (formula != null && matchesPrintedPorrQuantity(formula, NumberUtils.parseFlexibleDecimal(quantityRaw))) {
            QuantityFormulaSupport.configure(row, formula, quantityRaw);
        }
        return row;
    }

    /**
     * Runs after QuantityFormulaSupport.evaluate and warns for each row whose description holds a
     * formula that disagrees with its numeric quantity; the printed quantity is kept.
     */
    private static void addRejectedPorrFormulaWarnings(K7Document document, String parserName) {
        if (document == null || parserName == null || !"PORR".equalsIgnoreCase(parserName)
                || document.getPositions() == null) {
            return;
        }
        for (K7Position position : document.getPositions()) {
            if (position == null || position.getDetailRows() == null) {
                continue;
            }
            for (K7DetailRow row : position.getDetailRows()) {
                if (row == null || row.getQuantity() == null
                        || (row.getQuantityFormula() != null && !row.getQuantityFormula().isBlank())) {
                    continue;
                }
                String formula = PorrQuantityFormulaSupport.extract(row.getDescription());
                if (formula != null && !matchesPrintedPorrQuantity(formula, row.getQuantity())) {
                    document.getLogs().add(new K7LogEntry(K7LogLevel.WARN, "Ansatzformel",
                            "Position " + position.getNumber() + ", BM "
                                    + firstNonBlank(row.getArticleNumber(), row.getType(), "unbekannt")
                                    + ": Formel " + formula + " passt nicht zur PDF-Menge "
                                    + row.getQuantity() + "; numerischer PDF-Wert bleibt erhalten."));
                }
            }
        }
    }

    /**
     * Returns an empty string when every value is null or blank; the caller passes "unbekannt"
     * last so a label is always present.
     */
    private static String firstNonBlank(String... values) {
        if (values != null) {
            for (String value : values) {
                if (value != null && !value.isBlank()) {
                    return value;
                }
            }
        }
        return "";
    }

    // Splits "BM formula ; designation quantity unit tail" into its parts; the last quantity/unit pair wins.
    private static FormulaParts extractFormulaParts(String normalized) {
        // The first token must come before the ";", look like a BM number, and be followed by text
        // that starts with a digit or a sign. Example: "A100 2*3,5 ;Beton C25 12,5 m3 10,00
        // 125,00" gives formula "2*3,5", designation "Beton C25", quantity "12,5", unit "m3" and
        // tail "10,00 125,00".
        int semicolon = normalized == null ? -1 : normalized.indexOf(';');
        int firstSpace = normalized == null ? -1 : normalized.indexOf(' ');
        if (semicolon >= 0 && firstSpace > 0 && firstSpace < semicolon) {
            String bmNumber = normalized.substring(0, firstSpace).trim();
            String formula = normalized.substring(firstSpace + 1, semicolon).trim();
            if (bmNumber.matches("[A-Za-z][A-Za-z0-9_#/-]*") && looksLikeQuantityFormula(formula)) {
                String remainder = normalized.substring(semicolon + 1).trim();
                Matcher quantityUnit = Pattern
                        .compile("(?<![\\d,.])([-]?\\d[\\d.,]*)\\s+([\\p{L}][\\p{L}\\d²³/%]*)(?=\\s|$)")
                        .matcher(remainder);
                String quantity = null;
                String unit = null;
                int quantityStart = -1;
                int quantityEnd = -1;
                // Only the last number/unit pair is kept, so "Rohr 100 mm 12 m" gives quantity
                // "12" and unit "m", and "100 mm" stays in the designation.
                while (quantityUnit.find()) {
                    quantity = quantityUnit.group(1);
                    unit = quantityUnit.group(2);
                    quantityStart = quantityUnit.start();
                    quantityEnd = quantityUnit.end();
                }
                // With no number/unit pair the line is not in the formula layout, and
                // parseDetailRow tries its other patterns.
                if (quantity == null) {
                    return null;
                }
                String designation = remainder.substring(0, quantityStart).trim();
                String tail = quantityEnd >= 0 && quantityEnd < remainder.length()
                        ? normalizeThousands(remainder.substring(quantityEnd).trim())
                        : "";
                return new FormulaParts(bmNumber, formula, designation, quantity, unit, tail);
            }
        }
        return null;
    }

    /**
     * Clears the type and replaces article, description, unit and quantity formula; the amounts
     * already on the row are kept.
     */
    private static K7DetailRow applyFormulaParts(K7DetailRow row, FormulaParts parts) {
        if (row == null || parts == null) {
            return row;
        }
        row.setType(null);
        row.setArticleNumber(parts.bmNumber);
        row.setDescription(buildDisplayDescription(null, parts.bmNumber, parts.formula + " ;" + parts.designation));
        row.setUnit(parts.unit);
        QuantityFormulaSupport.configure(row, parts.formula, parts.quantity);
        return row;
    }

    /**
     * The last tail value is the total and the one before it the price per unit; earlier values
     * are wage and other. Example: "50,00 75,00 10,00 125,00" gives wage 50, other 75, price 10
     * and total 125. A single earlier value goes to wage for wage rows and to other for all
     * others. Any token that yields null rejects the whole row.
     */
    private static K7DetailRow parseFormulaResourceRow(String normalized, FormulaParts parts) {
        if (parts == null) {
            return null;
        }
        List<String> numericTokens = tokenizeFormulaTail(parts.tail);
        if (numericTokens.isEmpty()) {
            return null;
        }
        List<Double> values = new ArrayList<>();
        for (String token : numericTokens) {
            Double parsed = NumberUtils.parseFlexibleDecimal(token);
            if (parsed == null) {
                return null;
            }
            values.add(roundFourDecimals(parsed));
        }
        K7DetailRow row = new K7DetailRow();
        row.setType(null);
        row.setArticleNumber(parts.bmNumber);
        row.setDescription(buildDisplayDescription(null, parts.bmNumber, parts.formula + " ;" + parts.designation));
        row.setUnit(parts.unit);
        row.setRawText(normalized);
        QuantityFormulaSupport.configure(row, parts.formula, parts.quantity);
        Double total = values.size() >= 1 ? values.get(values.size() - 1) : null;
        Double pricePerUnit = values.size() >= 2 ? values.get(values.size() - 2) : null;
        row.setPricePerUnit(pricePerUnit);
        row.setTotal(total);
        List<Double> contributions = values.size() > 2 ? values.subList(0, values.size() - 2) : List.of();
        if (contributions.size() >= 2) {
            row.setWage(contributions.get(0));
            row.setOther(contributions.get(1));
        } else if (contributions.size() == 1) {
            Double amount = contributions.get(0);
            if (isLohnRow(null, parts.designation, parts.bmNumber)) {
                row.setWage(amount);
                row.setOther(0d);
            } else {
                row.setWage(0d);
                row.setOther(amount);
            }
        }
        return row;
    }

    /**
     * Tokens are split on whitespace. When splitTailToken cuts a glued value, the rest is carried
     * over: it is joined to the next token with a space, or added alone at the end. Example:
     * "10,000025,5000" becomes "10,0000" and "25,5000".
     */
    private static List<String> tokenizeFormulaTail(String tail) {
        List<String> tokens = new ArrayList<>();
        if (tail == null || tail.isBlank()) {
            return tokens;
        }
        String pendingPrefix = null;
        Matcher matcher = Pattern.compile("\\S+").matcher(tail.trim());
        while (matcher.find()) {
            String token = matcher.group();
            if (pendingPrefix != null) {
                token = pendingPrefix + " " + token;
                pendingPrefix = null;
            }
            String splitHead = splitTailToken(token);
            if (splitHead == null) {
                tokens.add(token);
                continue;
            }
            tokens.add(splitHead);
            String remainder = token.substring(splitHead.length()).trim();
            if (!remainder.isBlank()) {
                pendingPrefix = remainder;
            }
        }
        if (pendingPrefix != null && !pendingPrefix.isBlank()) {
            tokens.add(pendingPrefix);
        }
        return tokens;
    }

    // Returns the leading value with four decimals when further characters are glued to it, otherwise null.
    private static String splitTailToken(String token) {
        if (token == null) {
            return null;
        }
        int comma = token.indexOf(',');
        if (comma < 0) {
            return null;
        }
        String fractionalAndRest = token.substring(comma + 1);
        // Example: "3,5000" has nothing glued after four decimals and returns null, while
        // "3,50001,00" returns "3,5000".
        if (fractionalAndRest.length() > 4 && fractionalAndRest.substring(0, 4).chars().allMatch(Character::isDigit)) {
            return token.substring(0, comma + 5);
        }
        return null;
    }

    /**
     * Rounds HALF_UP on the decimal form given by BigDecimal.valueOf, so 2.00005 becomes 2.0001.
     */
    private static Double roundFourDecimals(Double value) {
        if (value == null) {
            return null;
        }
        return BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP).doubleValue();
    }

    private static Double derivePricePerUnit(Double quantity, Double total) {
        if (quantity == null || total == null || Math.abs(quantity) < 0.0000001) {
            return null;
        }
        return roundFourDecimals(total / quantity);
    }

    /**
     * An optional sign, optional spaces, then a digit: "2*3" qualifies and "Kd*3" does not.
     */
    private static boolean looksLikeQuantityFormula(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        return value.trim().matches("[-+]?\\s*\\d.*");
    }

    /**
     * Holds the parts as printed strings; only the tail has its space-grouped thousands joined.
     */
    private static final class FormulaParts {
        private final String bmNumber;
        private final String formula;
        private final String designation;
        private final String quantity;
        private final String unit;
        private final String tail;

        private FormulaParts(String bmNumber, String formula, String designation, String quantity, String unit, String tail) {
            this.bmNumber = bmNumber;
            this.formula = formula;
            this.designation = designation;
            this.quantity = quantity;
            this.unit = unit;
            this.tail = tail;
        }
    }

    /**
     * valueA and valueB are the two optional amount groups and valueC is the required final one.
     * Example: "L 100 Facharbeiter 8 h 45,00 360,00 0,00 360,00" gives wage 360, other 0 and total
     * 360. With only one optional amount, it goes to wage for wage rows and to other for all
     * others. The later branches apply when the final value parses to null.
     */
    private static K7DetailRow mapResourceRow(String rawText, String type, String article, String description,
                                              String quantity, String unit, String pricePerUnit,
                                              String valueA, String valueB, String valueC) {
        K7DetailRow row = new K7DetailRow();
        row.setType(type);
        row.setArticleNumber(article);
        row.setDescription(buildDisplayDescription(type, article, description));
        row.setQuantity(NumberUtils.parseFlexibleDecimal(quantity));
        row.setUnit(unit);
        row.setPricePerUnit(NumberUtils.parseFlexibleDecimal(pricePerUnit));
        row.setRawText(rawText);

        Double a = NumberUtils.parseFlexibleDecimal(valueA);
        Double b = NumberUtils.parseFlexibleDecimal(valueB);
        Double c = NumberUtils.parseFlexibleDecimal(valueC);
        if (c != null && b != null) {
            row.setWage(a);
            row.setOther(b);
            row.setTotal(c);
        } else if (c != null) {
            if (isLohnRow(type, description, article)) {
                row.setWage(a);
                row.setOther(0d);
            } else {
                row.setWage(0d);
                row.setOther(a);
            }
            row.setTotal(c);
        } else if (b != null) {
            if (isLohnRow(type, description, article)) {
                row.setWage(a);
                row.setOther(0d);
            } else {
                row.setWage(0d);
                row.setOther(a);
            }
            row.setTotal(b);
        } else if (a != null) {
            if (isLohnRow(type, description, article)) {
                row.setWage(a);
                row.setOther(0d);
            } else {
                row.setWage(0d);
                row.setOther(a);
            }
            row.setTotal(a);
        }
        return row;
    }

    /**
     * Type, article and description are joined in lower case. The "l" prefix test only works when
     * a type is present: a null type makes the text start with a space, so such rows rely on the
     * listed words.
     */
    private static boolean isLohnRow(String type, String description, String article) {
        String value = ((type == null ? "" : type) + " " + (article == null ? "" : article) + " " + (description == null ? "" : description))
                .toLowerCase(Locale.ROOT);
        return value.startsWith("l")
                || value.contains("lohn")
                || value.contains("bruttomittellohn")
                || value.contains("bauleiter")
                || value.contains("polier")
                || value.contains("techniker")
                || value.contains("arbeiter")
                || value.contains("putzfrau");
    }

    /**
     * Non-blank parts are joined with single spaces, and inner whitespace runs are collapsed too.
     */
    private static String buildDisplayDescription(String type, String article, String description) {
        StringBuilder builder = new StringBuilder();
        if (!isBlank(type)) {
            builder.append(type.trim());
        }
        if (!isBlank(article)) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(article.trim());
        }
        if (!isBlank(description)) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(description.trim());
        }
        return builder.toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * Every number in the thousands-joined line is found, but only the last maxCount are parsed. A
     * line with fewer numbers gives an empty list. Example: "Gesamtbetrag für 12,5 m3 100,00 50,00
     * 150,00" with 3 gives the values of "100,00", "50,00" and "150,00".
     */
    private static List<Double> extractTrailingNumbers(String line, int maxCount) {
        List<String> numbers = new ArrayList<>();
        Matcher matcher = NUMBER_PATTERN.matcher(normalizeThousands(line == null ? "" : line));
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

    // Joins space-separated thousands groups, e.g. "1 234,56" becomes "1.234,56".
    private static String normalizeThousands(String value) {
        if (value == null || value.isBlank()) {
            return value == null ? "" : value;
        }
        String result = value;
        String previous;
        // Only a group directly in front of a decimal comma is joined, so "1 234 567,89" becomes
        // "1 234.567,89". The loop repeats until a pass changes nothing.
        do {
            previous = result;
            result = result.replaceAll("(^|[^,\\d])(\\d{1,3})\\s+(\\d{3},\\d+)", "$1$2.$3");
        } while (!previous.equals(result));
        return result;
    }

    /**
     * A position counts as incomplete when it lacks a unit price total or a quantity; the warning
     * appears only if at least one does.
     */
    private static void addSummaryLogs(K7Document document, String parserName) {
        document.getLogs().add(new K7LogEntry(K7LogLevel.INFO, "Parser", "Parserprofil: " + parserName + " / Generic-Fallback-faehig"));
        document.getLogs().add(new K7LogEntry(K7LogLevel.INFO, "Parser", "Positionen erkannt: " + document.getPositions().size()));
        long incomplete = document.getPositions().stream()
                .filter(p -> p.getUnitPriceTotal() == null || p.getQuantity() == null)
                .count();
        if (incomplete > 0) {
            document.getLogs().add(new K7LogEntry(K7LogLevel.WARN, "Parser",
                    "Unvollstaendige/unsichere Positionen uebernommen: " + incomplete));
        }
    }

    /**
     * Case-insensitive prefix check on the trimmed line.
     */
    private static boolean isStopAfterK7Line(String line) {
        if (line == null) {
            return false;
        }
        String upper = line.trim().toUpperCase(Locale.ROOT);
        return upper.startsWith("NACHTRAGSANGEBOT /")
                || upper.startsWith("VERTRAGS LV /");
    }

    /**
     * Page headers, footers, column captions and letterhead lines are matched by upper-case
     * prefix. The bare column captions must match the whole line.
     */
    private static boolean isIgnorableLine(String line) {
        if (line == null || line.isBlank()) {
            return true;
        }
        String upper = line.toUpperCase(Locale.ROOT);
        return upper.startsWith("K7 DARSTELLUNG DER PREISERMITTLUNG")
                || upper.startsWith("POSITIONENNUMMER ")
                || upper.startsWith("POSITIONSNUMMER ")
                || upper.startsWith("BM-NUMMER ")
                || upper.startsWith("DRUCKDATUM:")
                || upper.startsWith("KALKULATIONBLÄTTER")
                || upper.startsWith("ES BEDEUTEN:")
                || upper.equals("LOHN")
                || upper.equals("SONSTIGES")
                || upper.equals("EINHEITSPREIS")
                || upper.equals("PREIS")
                || upper.startsWith("WÄHRUNG:")
                || upper.startsWith("PREISBASIS")
                || upper.startsWith("ERSTELLT AM:")
                || upper.startsWith("NACH LV-MENGEN")
                || upper.startsWith("PORR BAU GMBH")
                || upper.startsWith("STRABAG AG")
                || upper.startsWith("HELD & FRANCKE")
                || upper.startsWith("ARGE RV SLB")
                || upper.startsWith("SWIETELSKY")
                || upper.startsWith("UNTERNEHMEN:")
                || upper.startsWith("PROJEKT:") || upper.startsWith("PRJ:") || upper.startsWith("PRJVAR:")
                || upper.startsWith("FIRMA:") || upper.startsWith("SEITE:")
                || upper.startsWith("WWW.") || upper.startsWith("UID-NUMMER")
                || upper.startsWith("TECHNISCHE GESCHÄFTSFÜHRUNG")
                || upper.startsWith("KAUFMÄNNISCHE GESCHÄFTSFÜHRUNG")
                || upper.contains("GEDRUCKT MIT AUER SUCCESS")
                || upper.startsWith("DIE IN DEN K-BLÄTTERN")
                || upper.startsWith("PUNKT 1.");
    }

    /**
     * A null line counts as a summary, so callers treat it as ending a position.
     */
    private static boolean isTechnicalSummary(String line) {
        return line == null
                || line.startsWith("Gesamt Herstellkosten")
                || line.startsWith("Zuschlag (inkl.")
                || SECTION_OR_GROUP_TOTAL.matcher(line).matches();
    }

    /**
     * Rejects cost lines, single-letter resource lines, bare numbers with an optional unit, and
     * section lines, so that only descriptive text is kept as a title fragment.
     */
    private static boolean isUsefulTitleFragment(String line) {
        if (isBlank(line) || isIgnorableLine(line) || isTechnicalSummary(line)) {
            return false;
        }
        String normalized = line.trim();
        return !normalized.startsWith("Rundungsausgleich")
                && !normalized.startsWith("Einheitspreis je")
                && !normalized.startsWith("Gesamtbetrag")
                && !normalized.matches("^[KABGTLUP]\\s+.*")
                && !normalized.matches("^[-]?\\d[\\d\\.,]*(\\s+[A-Za-zÄÖÜäöü²³/%]+)?$")
                && !looksLikeSection(normalized);
    }

    /**
     * Example: "01.02 Erdarbeiten" is a section. "01.02.03 Erdarbeiten" is not, because it also
     * fits the number-with-title pattern; parse then still treats "01.02.03" as a section number
     * through isLikelySectionNumber.
     */
    private static boolean looksLikeSection(String line) {
        if (line == null) {
            return false;
        }
        String normalized = line.trim();
        if (STANDARD_POSITION_INLINE.matcher(normalized).matches() || AUER_POSITION_INLINE.matcher(normalized).matches()) {
            return false;
        }
        return SECTION_LINE.matcher(normalized).matches()
                && !POSITION_NUMBER_ONLY.matcher(normalized).matches()
                && !POSITION_START_WITHOUT_QUANTITY.matcher(normalized).matches();
    }

    private static boolean isLikelySectionNumber(String number) {
        if (number == null) {
            return false;
        }
        String normalized = number.trim();
        if (normalized.endsWith(".")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized.matches("[0-9]{1,2}(\\.[0-9]{1,4}){0,2}");
    }

    private static boolean hasQuantityUnitTail(String value) {
        return TITLE_QUANTITY_UNIT.matcher(value == null ? "" : value.trim()).matches();
    }

    /**
     * Any "*", "/" or "(" marks the text as a formula.
     */
    private static boolean looksLikeFormula(String text) {
        String value = text == null ? "" : text;
        return value.contains("*") || value.contains("/") || value.contains("(");
    }

    /**
     * A single capital resource letter followed by a space and more text.
     */
    private static boolean isLikelyDetailResourceLine(String line) {
        return line != null && line.matches("^[KABGTULP]\\s+.+");
    }

    /**
     * Null or blank titles become the placeholder text; whitespace runs are collapsed to one
     * space.
     */
    private static String cleanTitle(String title) {
        String value = title == null ? "" : title.trim().replaceAll("\\s+", " ");
        return value.isBlank() ? "Position nicht bekannt - bitte manuell prüfen" : value;
    }

    private static String cleanUnit(String unit) {
        return unit == null ? null : unit.trim();
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Cuts text to its first 160 characters and appends "..." for log messages.
     */
    private static String shorten(String value) {
        if (value == null) {
            return "";
        }
        return value.length() > 160 ? value.substring(0, 160) + "..." : value;
    }

    /**
     * Collects the lines of one resource that spans several lines, together with the position that
     * will receive its row or its fragments.
     */
    private static final class PendingPorrResource {
        /**
         * Counts continuation lines after the start line, so at most three fragments are ever
         * held.
         */
        private static final int MAX_CONTINUATIONS = 2;

        private final K7Position position;
        private final List<String> fragments = new ArrayList<>();

        private PendingPorrResource(K7Position position, String firstLine) {
            this.position = position;
            add(firstLine);
        }

        private void add(String line) {
            if (!isBlank(line)) {
                fragments.add(line.trim());
            }
        }

        /**
         * No more lines are accepted once three fragments are held. Cost lines, column captions
         * and new K or B starts are refused; accepted lines contain a digit, start with "(" or
         * "-", or are a lone ")".
         */
        private boolean acceptsContinuation(String line) {
            if (isBlank(line) || fragments.size() > MAX_CONTINUATIONS) {
                return false;
            }
            String normalized = line.trim();
            if (isTechnicalSummary(normalized) || normalized.startsWith("Rundungsausgleich")
                    || normalized.startsWith("Einheitspreis") || normalized.startsWith("Gesamtbetrag")
                    || normalized.equalsIgnoreCase("Lohn") || normalized.equalsIgnoreCase("Sonstiges")
                    || normalized.matches("^[KB]\\s+\\S+.*")) {
                return false;
            }
            return normalized.equals(")")
                    || normalized.matches(".*\\d.*")
                    || normalized.startsWith("(")
                    || normalized.startsWith("-");
        }

        private boolean canContinue() {
            return fragments.size() <= MAX_CONTINUATIONS;
        }

        /**
         * Builds the candidate text without storing the new line, so a failed parse leaves the
         * fragments unchanged.
         */
        private String joinedWith(String line) {
            return (joined() + " " + line.trim()).replaceAll("\\s+", " ").trim();
        }

        private String joined() {
            return String.join(" ", fragments).replaceAll("\\s+", " ").trim();
        }
    }

    /**
     * A number still waiting for its quantity line; only the last eight title parts are kept and
     * blank parts are skipped.
     */
    private static final class PendingPosition {
        private final String number;
        private final List<String> titleParts = new ArrayList<>();

        private PendingPosition(String number, List<String> titleParts) {
            this.number = number == null ? "" : number.trim();
            if (titleParts != null) {
                for (String part : titleParts) {
                    addTitle(part);
                }
            }
        }

        private void addTitle(String title) {
            if (!isBlank(title)) {
                titleParts.add(title.trim());
                if (titleParts.size() > 8) {
                    titleParts.remove(0);
                }
            }
        }
    }

    /**
     * Values read from one position header before the K7Position itself is created.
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
