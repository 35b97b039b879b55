/*
 * Source-specific parser: supports inspects the file name and lines, parse builds the K7Document.
 */
package at.appmobile.k7converter.parser.common;

import at.appmobile.k7converter.model.K7Document;

import java.util.List;

public interface K7Parser {

    String getParserName();

    boolean supports(String sourceFileName, List<String> lines);

    K7Document parse(String sourceFileName, List<String> lines);
}
