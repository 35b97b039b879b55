/*
 * Builds one instance of each of four parsers into a fixed list and picks the one for an input.
 * resolve offers the file name and lines to each in turn and throws IllegalArgumentException
 * naming the file when none accepts.
 */
package at.appmobile.k7converter.parser.common;

import at.appmobile.k7converter.parser.heldfrancke.HeldFranckeParserService;
import at.appmobile.k7converter.parser.porr.PorrParserService;
import at.appmobile.k7converter.parser.strabag.StrabagParserService;
import at.appmobile.k7converter.parser.swietelsky.SwietelskyParserService;

import java.util.ArrayList;
import java.util.List;

/**
 * Order matters: resolve returns the first parser whose supports is true, and the PORR/Standard
 * parser (PorrParserService) is asked last.
 */
public class K7ParserFactory {

    private final List<K7Parser> parsers = new ArrayList<>();

    public K7ParserFactory() {
        parsers.add(new StrabagParserService());
        parsers.add(new HeldFranckeParserService());
        parsers.add(new SwietelskyParserService());
        parsers.add(new PorrParserService());
    }

    /**
     * findFirst stops at the first match, so supports is not called on later parsers.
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
