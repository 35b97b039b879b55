/*
 * Runs one PDF-to-Excel conversion from start to finish. convert checks the paths and extracts the
 * PDF text as lines. It then picks a parser profile by asking each company parser's supports() in
 * a fixed order, falling back to a default profile when none matches. That parser runs next to the
 * generic K7 text parser, and the better result is chosen. A document without positions is
 * rejected before anything is written; otherwise the document is checked by
 * ParserValidationService, exported through the template-based exporter and returned.
 */
package at.appmobile.k7converter.service;

import at.appmobile.k7converter.excel.template.TemplateBasedExcelExportService;
import at.appmobile.k7converter.model.K7Document;
import at.appmobile.k7converter.model.K7LogEntry;
import at.appmobile.k7converter.model.K7LogLevel;
import at.appmobile.k7converter.parser.common.GenericK7TextParserSupport;
import at.appmobile.k7converter.parser.heldfrancke.HeldFranckeParserService;
import at.appmobile.k7converter.parser.porr.PorrParserService;
import at.appmobile.k7converter.parser.strabag.StrabagParserService;
import at.appmobile.k7converter.parser.swietelsky.SwietelskyParserService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class ConverterService {

    private final PdfTextExtractorService pdfTextExtractorService = new PdfTextExtractorService();
    private final PorrParserService porrParserService = new PorrParserService();
    private final StrabagParserService strabagParserService = new StrabagParserService();
    private final HeldFranckeParserService heldFranckeParserService = new HeldFranckeParserService();
    private final SwietelskyParserService swietelskyParserService = new SwietelskyParserService();
    private final ParserValidationService parserValidationService = new ParserValidationService();
    private final ExcelExportService excelExportService = new ExcelExportService();
    private final TemplateBasedExcelExportService templateBasedExcelExportService = new TemplateBasedExcelExportService();

    private static final boolean BETA_TEMPLATE_EXPORT_ENABLED = true;

    private static final boolean KEEP_INTERNAL_IMPORT_SHEETS = false;

    public K7Document convert(Path pdfPath, Path templatePath, Path outputPath) throws IOException {
        validate(pdfPath, templatePath, outputPath);
        // The exporter receives absolute, normalized paths, while the checks in validate run on
        // the paths as given.
        Path effectiveOutputPath = outputPath.toAbsolutePath().normalize();
        Path effectiveTemplatePath = templatePath == null ? null : templatePath.toAbsolutePath().normalize();

        List<String> lines = pdfTextExtractorService.extractCleanLines(pdfPath);
        String sourceFileName = pdfPath.getFileName().toString();

        // Fuer Swietelsky und Held+Francke werden die Zeilen nach PDF-Position sortiert neu extrahiert.
        if (swietelskyParserService.supports(sourceFileName, lines) || heldFranckeParserService.supports(sourceFileName, lines)) {
            // parseByDetectedCompany calls supports() again on these re-extracted lines, so
            // detection there sees the position-sorted text.
            lines = pdfTextExtractorService.extractCleanLinesSortedByPosition(pdfPath);
        }

        // The returned parser name is the detected profile even when the generic fallback document
        // was chosen, so validation always runs under the profile name.
        ParsedDocument parsedDocument = parseByDetectedCompany(sourceFileName, lines);
        K7Document document = parsedDocument.document;
        // Throws before export when no positions were found, so no Excel file is written for that
        // PDF.
        validateParsedDocument(sourceFileName, document);

        parserValidationService.validate(parsedDocument.parserName, sourceFileName, lines, document);

        templateBasedExcelExportService.export(
                document,
                effectiveTemplatePath,
                effectiveOutputPath
        );
        return document;
    }

    /**
     * First match wins: when several supports() checks would accept the same file, the earlier
     * branch decides, so reordering these blocks changes which parser runs.
     */
    private ParsedDocument parseByDetectedCompany(String sourceFileName, List<String> lines) {
        if (strabagParserService.supports(sourceFileName, lines)) {
            System.out.println("Parserprofil erkannt: STRABAG");
            return parseWithFallback("STRABAG", sourceFileName, lines,
                    () -> strabagParserService.parse(sourceFileName, lines));
        }

        if (heldFranckeParserService.supports(sourceFileName, lines)) {
            System.out.println("Parserprofil erkannt: HELD_FRANCKE");
            return parseWithFallback("HELD_FRANCKE", sourceFileName, lines,
                    () -> heldFranckeParserService.parse(sourceFileName, lines));
        }

        if (swietelskyParserService.supports(sourceFileName, lines)) {
            System.out.println("Parserprofil erkannt: SWIETELSKY");
            return parseWithFallback("SWIETELSKY", sourceFileName, lines,
                    () -> swietelskyParserService.parse(sourceFileName, lines));
        }

        System.out.println("Parserprofil erkannt: PORR/Standard");
        ParsedDocument parsed = parseWithFallback("PORR", sourceFileName, lines,
                () -> porrParserService.parse(sourceFileName, lines));
        // The default branch also lists the extracted positions and prints their count and at most
        // the first five to standard output; this output does not affect the returned document.
        List<String> positions = porrParserService.extractPositions(lines);
        System.out.println("Positionen erkannt: " + positions.size());
        for (int i = 0; i < Math.min(5, positions.size()); i++) {
            System.out.println("Position: " + positions.get(i));
        }
        return parsed;
    }

    /**
     * Chooses between the company parser's result and the generic K7 parse. The parser runs
     * through ParserCall, so any RuntimeException it throws is caught and recorded rather than
     * ending the conversion. The generic parse is always computed because the rules below compare
     * against it. The rules are checked in order, and the first one that applies returns.
     */
    private ParsedDocument parseWithFallback(String parserName, String sourceFileName, List<String> lines, ParserCall parserCall) {
        K7Document primary = null;
        RuntimeException primaryException = null;
        try {
            primary = parserCall.parse();
        } catch (RuntimeException ex) {
            primaryException = ex;
        }

        K7Document fallback = GenericK7TextParserSupport.parse(sourceFileName, lines, parserName);

        // Fuer Held+Francke immer den spezialisierten Parser nehmen,
        // sofern er ohne Exception ein Ergebnis geliefert hat.
        if ("HELD_FRANCKE".equalsIgnoreCase(parserName) && primaryException == null && primary != null) {
            // For this profile the company result wins outright whenever it exists and no
            // exception occurred, without any comparison against the generic parse.
            return new ParsedDocument(parserName, primary);
        }

        // Swietelsky: der spezialisierte Parser hat Vorrang, wenn er mehr
        // Zeilen mit Mengenformel liefert als der generische K7-Fallback.
        if ("SWIETELSKY".equalsIgnoreCase(parserName)
                && countQuantityFormulaRows(primary) > countQuantityFormulaRows(fallback)) {
            // After an exception, primary is null and counts as zero formula rows, so this rule
            // cannot pick it and the general rule applies. Example: 3 formula rows against 1 in
            // the fallback keeps the company result.
            return new ParsedDocument(parserName, primary);
        }

        boolean useFallback = primaryException != null || GenericK7TextParserSupport.isBetterThan(fallback, primary);
        if (useFallback) {
            // The WARN entry is added to the fallback document's own log list, so it stays with
            // the returned document; the message names either the exception or the fuller
            // recognition as the reason.
            if (primaryException != null) {
                fallback.getLogs().add(new K7LogEntry(K7LogLevel.WARN, "Parser", "Firmenparser warf Exception; generischer K7-Fallback wurde verwendet: " + primaryException.getMessage()));
            } else {
                fallback.getLogs().add(new K7LogEntry(K7LogLevel.WARN, "Parser", "Generischer K7-Fallback wurde verwendet, weil er mehr/vollstaendigere Positionen erkannt hat."));
            }
            return new ParsedDocument(parserName, fallback);
        }
        return new ParsedDocument(parserName, primary);
    }

    /**
     * Counts detail rows with a non-blank quantity formula across all positions, skipping null
     * positions, rows and row lists. A position whose rows have the formulas "2*3", blank and null
     * contributes 1.
     */
    private long countQuantityFormulaRows(K7Document document) {
        if (document == null || document.getPositions() == null) {
            return 0L;
        }
        return document.getPositions().stream()
                .filter(position -> position != null && position.getDetailRows() != null)
                .flatMap(position -> position.getDetailRows().stream())
                .filter(row -> row != null && row.getQuantityFormula() != null && !row.getQuantityFormula().isBlank())
                .count();
    }

    /**
     * Lets a parser call be passed in without running it, so parseWithFallback decides when it
     * runs and catches its RuntimeException.
     */
    @FunctionalInterface
    private interface ParserCall {
        K7Document parse();
    }

    /**
     * Pairs the chosen document with the detected profile name, which convert passes to
     * ParserValidationService.
     */
    private static class ParsedDocument {
        private final String parserName;
        private final K7Document document;

        private ParsedDocument(String parserName, K7Document document) {
            this.parserName = parserName;
            this.document = document;
        }
    }

    private void validateParsedDocument(String sourceFileName, K7Document document) {
        // A null document, a null position list and an empty one are all rejected with
        // IllegalStateException.
        if (document == null || document.getPositions() == null || document.getPositions().isEmpty()) {
            throw new IllegalStateException("Keine LV-Positionen im PDF erkannt. Excel wird nicht erzeugt, damit keine alten Template-/PORR-Daten ausgegeben werden. Datei: " + sourceFileName);
        }
    }

    /**
     * The template is optional and the output file need not exist, but its parent folder must. A
     * bare file name has no parent and passes, and toAbsolutePath later resolves it against the
     * working directory.
     */
    private void validate(Path pdfPath, Path templatePath, Path outputPath) {
        if (pdfPath == null || !Files.exists(pdfPath)) {
            throw new IllegalArgumentException("PDF-Datei wurde nicht gefunden: " + pdfPath);
        }
        if (templatePath != null && !Files.exists(templatePath)) {
            throw new IllegalArgumentException("Template-Datei wurde nicht gefunden: " + templatePath);
        }
        if (outputPath == null) {
            throw new IllegalArgumentException("Ausgabepfad fehlt.");
        }

        Path parent = outputPath.getParent();
        if (parent != null && !Files.exists(parent)) {
            throw new IllegalArgumentException("Ausgabeordner existiert nicht: " + parent);
        }
    }

}
