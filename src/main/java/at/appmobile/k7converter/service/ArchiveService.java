/*
 * Keeps a folder-per-run archive of conversions under .k7converter/archive in the user's home
 * directory. archiveRun copies the source PDF, the generated Excel file and, if present, the
 * template into a fresh folder. It writes a key=value metadata.txt describing the run and returns
 * the same data as a ConversionArchiveEntry. loadArchiveEntries reads each subfolder's
 * metadata.txt back through readMetadata and sorts the entries newest first. The key names written
 * in archiveRun and matched in readMetadata must stay identical, or fields written by one side are
 * not read back by the other.
 */
package at.appmobile.k7converter.service;

import at.appmobile.k7converter.model.ConversionArchiveEntry;
import at.appmobile.k7converter.model.K7Document;
import at.appmobile.k7converter.model.K7Position;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public class ArchiveService {

    private static final DateTimeFormatter ID_FORMAT =
            DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    public ConversionArchiveEntry archiveRun(
            Path pdfPath,
            Path templatePath,
            Path outputPath,
            K7Document document
    ) throws IOException {
        Path archiveBase = getArchiveBasePath();
        Files.createDirectories(archiveBase);

        // Replaces every character other than letters, digits, dot, underscore and hyphen with an
        // underscore, so the name fits in a folder name. For example, "LV Nr 1.pdf" becomes
        // "LV_Nr_1.pdf", and then "LV_Nr_1" once the .pdf ending is removed.
        String sourceName = pdfPath.getFileName().toString()
                .replaceAll("[^a-zA-Z0-9._-]", "_");

        // The id is second-resolution, so a second run of the same file within one second gets a
        // numbered suffix instead of the first run's folder.
        String baseId = ID_FORMAT.format(LocalDateTime.now()) + "_" + sourceName.replaceAll("(?i)\\.pdf$", "");
        String id = baseId;
        // Tries baseId, then baseId_2, baseId_3 and so on, until no entry of that name exists.
        for (int suffix = 2; Files.exists(archiveBase.resolve(id)); suffix++) {
            id = baseId + "_" + suffix;
        }
        Path targetFolder = archiveBase.resolve(id);
        Files.createDirectories(targetFolder);

        Path archivedPdf = targetFolder.resolve(pdfPath.getFileName());
        Files.copy(pdfPath, archivedPdf);

        Path archivedExcel = targetFolder.resolve(outputPath.getFileName());
        Files.copy(outputPath, archivedExcel);

        Path archivedTemplate = null;
        if (templatePath != null && Files.exists(templatePath)) {
            // The prefix keeps the template copy from clashing with the Excel copy when both files
            // have the same name.
            archivedTemplate = targetFolder.resolve("template_" + templatePath.getFileName().toString());
            Files.copy(templatePath, archivedTemplate);
        }

        // Both counts stay 0 without a document; detail rows are summed over all positions, and
        // positions without a row list are skipped.
        int positionCount = 0;
        int detailRowCount = 0;
        if (document != null && document.getPositions() != null) {
            positionCount = document.getPositions().size();
            for (K7Position position : document.getPositions()) {
                if (position.getDetailRows() != null) {
                    detailRowCount += position.getDetailRows().size();
                }
            }
        }

        // Taken separately from the id timestamp, so this value can differ slightly from the
        // folder name; sorting in loadArchiveEntries uses this value.
        LocalDateTime createdAt = LocalDateTime.now();

        StringBuilder meta = new StringBuilder();
        meta.append("id=").append(id).append("\n");
        meta.append("createdAt=").append(createdAt).append("\n");
        meta.append("sourceFileName=").append(document != null ? document.getSourceFileName() : pdfPath.getFileName().toString()).append("\n");
        meta.append("positionCount=").append(positionCount).append("\n");
        meta.append("detailRowCount=").append(detailRowCount).append("\n");
        meta.append("status=ARCHIVIERT").append("\n");
        meta.append("originalPdf=").append(archivedPdf.toAbsolutePath()).append("\n");
        meta.append("generatedExcel=").append(archivedExcel.toAbsolutePath()).append("\n");
        // The templateFile line is written only when a template was copied, so readMetadata leaves
        // that field null otherwise.
        if (archivedTemplate != null) {
            meta.append("templateFile=").append(archivedTemplate.toAbsolutePath()).append("\n");
        }

        Files.writeString(targetFolder.resolve("metadata.txt"), meta.toString(), StandardCharsets.UTF_8);

        ConversionArchiveEntry entry = new ConversionArchiveEntry();
        entry.setId(id);
        entry.setCreatedAt(createdAt);
        entry.setFolder(targetFolder);
        entry.setOriginalPdf(archivedPdf);
        entry.setGeneratedExcel(archivedExcel);
        entry.setTemplateFile(archivedTemplate);
        // Uses the name stored in the document when one is given, otherwise the PDF's file name,
        // matching the sourceFileName line in the metadata.
        entry.setSourceFileName(document != null ? document.getSourceFileName() : pdfPath.getFileName().toString());
        entry.setPositionCount(positionCount);
        entry.setDetailRowCount(detailRowCount);
        entry.setStatus("ARCHIVIERT");

        return entry;
    }

    public List<ConversionArchiveEntry> loadArchiveEntries() {
        List<ConversionArchiveEntry> entries = new ArrayList<ConversionArchiveEntry>();
        Path archiveBase = getArchiveBasePath();

        // Returns an empty list, without creating anything, when the base folder is missing or is
        // not a directory.
        if (!Files.exists(archiveBase) || !Files.isDirectory(archiveBase)) {
            return entries;
        }

        // Only subfolders with a readable metadata.txt become entries; plain files and folders
        // without metadata are skipped. If the base folder cannot be listed, the empty list is
        // returned.
        try (Stream<Path> folders = Files.list(archiveBase)) {
            folders.filter(Files::isDirectory)
                    .forEach(folder -> {
                        ConversionArchiveEntry entry = readMetadata(folder);
                        if (entry != null) {
                            entries.add(entry);
                        }
                    });
        } catch (IOException ignored) {
        }

        // Sorts newest first and puts entries without a parsed createdAt at the end: times t1
        // before t2 plus one missing time sort as t2, t1, missing.
        entries.sort(new Comparator<ConversionArchiveEntry>() {
            @Override
            public int compare(ConversionArchiveEntry first, ConversionArchiveEntry second) {
                LocalDateTime firstTime = first.getCreatedAt();
                LocalDateTime secondTime = second.getCreatedAt();

                if (firstTime == null && secondTime == null) {
                    return 0;
                }
                if (firstTime == null) {
                    return 1;
                }
                if (secondTime == null) {
                    return -1;
                }

                return secondTime.compareTo(firstTime);
            }
        });

        return entries;
    }

    /**
     * Returns null when metadata.txt is missing or cannot be read, which makes the caller skip the
     * folder. The folder field comes from the actual path, not from the file's contents.
     */
    private ConversionArchiveEntry readMetadata(Path folder) {
        Path metaFile = folder.resolve("metadata.txt");
        if (!Files.exists(metaFile)) {
            return null;
        }

        ConversionArchiveEntry entry = new ConversionArchiveEntry();
        entry.setFolder(folder);

        try {
            List<String> lines = Files.readAllLines(metaFile, StandardCharsets.UTF_8);
            for (String line : lines) {
                int idx = line.indexOf('=');
                // Skips lines without '=' and lines that start with '='; splitting at the first
                // '=' keeps any further '=' inside the value.
                if (idx <= 0) {
                    continue;
                }

                String key = line.substring(0, idx).trim();
                String value = line.substring(idx + 1).trim();

                if ("id".equals(key)) {
                    entry.setId(value);
                } else if ("createdAt".equals(key)) {
                    // A malformed createdAt, positionCount or detailRowCount is ignored and that
                    // field keeps its default, so one bad value does not drop the whole entry.
                    try {
                        entry.setCreatedAt(LocalDateTime.parse(value));
                    } catch (Exception ignored) {
                    }
                } else if ("sourceFileName".equals(key)) {
                    entry.setSourceFileName(value);
                } else if ("positionCount".equals(key)) {
                    try {
                        entry.setPositionCount(Integer.parseInt(value));
                    } catch (Exception ignored) {
                    }
                } else if ("detailRowCount".equals(key)) {
                    try {
                        entry.setDetailRowCount(Integer.parseInt(value));
                    } catch (Exception ignored) {
                    }
                } else if ("status".equals(key)) {
                    entry.setStatus(value);
                } else if ("originalPdf".equals(key)) {
                    entry.setOriginalPdf(Path.of(value));
                } else if ("generatedExcel".equals(key)) {
                    entry.setGeneratedExcel(Path.of(value));
                } else if ("templateFile".equals(key)) {
                    entry.setTemplateFile(Path.of(value));
                }
            }
        } catch (IOException e) {
            return null;
        }

        return entry;
    }

    /**
     * Resolved from the user.home system property on each call, so archiveRun and
     * loadArchiveEntries use the same location for the same user.
     */
    public Path getArchiveBasePath() {
        return Path.of(System.getProperty("user.home"), ".k7converter", "archive");
    }
}
