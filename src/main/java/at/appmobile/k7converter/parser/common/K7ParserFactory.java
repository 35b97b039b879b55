package at.appmobile.k7converter.parser.common;

import at.appmobile.k7converter.parser.heldfrancke.HeldFranckeParserService;
import at.appmobile.k7converter.parser.strabag.StrabagParserService;
import at.appmobile.k7converter.parser.swietelsky.SwietelskyParserService;
import at.appmobile.k7converter.service.K7ParserService;

import java.util.ArrayList;
import java.util.List;

/**
 * Order matters: resolve returns the first parser whose supports is true, so the generic
 * K7ParserService is last as the fallback.
 */
public class K7ParserFactory {

    private final List<K7Parser> parsers = new ArrayList<>();

    public K7ParserFactory() {
        parsers.add(new StrabagParserService());
        parsers.add(new HeldFranckeParserService());
        parsers.add(new SwietelskyParserService());
        parsers.add(new K7ParserService());
    }

    /**
     * Throws IllegalArgumentException when no parser accepts the input.
     */
    public K7Parser resolve(String sourceFileName, List<String> lines) {
        return parsers.stream()
                .filter(parser -> parser.supports(sourceFileName, lines))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Kein Parser für Datei gefunden: " + sourceFileName
                ));
    }
}
