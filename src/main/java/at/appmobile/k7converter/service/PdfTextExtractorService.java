package at.appmobile.k7converter.service;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the text of a K7 PDF with PDFBox, one entry per line: trimmed, runs of white space
 * (no-break space too) folded to one space, blank lines dropped.
 */
public class PdfTextExtractorService {

    public List<String> extractCleanLines(Path pdfPath) throws IOException {
        return extract(pdfPath, false);
    }

    /**
     * Orders the text by its place on the page instead of the order in the content stream.
     */
    public List<String> extractCleanLinesSortedByPosition(Path pdfPath) throws IOException {
        return extract(pdfPath, true);
    }

    private List<String> extract(Path pdfPath, boolean sortByPosition) throws IOException {
        String text;
        // try-with-resources closes the PDF even when getText throws.
        try (PDDocument document = Loader.loadPDF(pdfPath.toFile())) {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setSortByPosition(sortByPosition);
            text = stripper.getText(document);
        }

        List<String> lines = new ArrayList<>();
        // \R matches every line break, including \r\n, so Windows line ends leave no stray \r.
        for (String line : text.split("\\R")) {
            String clean = line.replaceAll("[\\s\\u00a0]+", " ").trim();
            if (!clean.isEmpty()) {
                lines.add(clean);
            }
        }
        return lines;
    }
}
