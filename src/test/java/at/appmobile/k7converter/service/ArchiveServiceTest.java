/*
 * Exercises the archive of conversion runs with user.home pointed into the temp folder. It
 * archives runs with and without a template and a parsed document, and it lists entries from their
 * metadata files, including folders that have no metadata or unreadable numbers. The property is
 * replaced before each test and put back after each one.
 */
package at.appmobile.k7converter.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.appmobile.k7converter.model.ConversionArchiveEntry;
import at.appmobile.k7converter.model.K7DetailRow;
import at.appmobile.k7converter.model.K7Document;
import at.appmobile.k7converter.model.K7Position;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveServiceTest {

    @TempDir
    Path dir;

    /**
     * The real home directory, kept so restoreHome can put it back.
     */
    private String userHome;
    private final ArchiveService service = new ArchiveService();

    @BeforeEach
    void pointHomeAtTempFolder() {
        userHome = System.getProperty("user.home");
        // Only the path is set; the "home" folder itself is not created here.
        System.setProperty("user.home", dir.resolve("home").toString());
    }

    @AfterEach
    void restoreHome() {
        // @AfterEach also runs after a failed test, so later tests in the same JVM see the real
        // home directory again.
        System.setProperty("user.home", userHome);
    }

    @Test
    void listsRunsNewestFirstWithTheirCounts() throws Exception {
        // One position with two detail rows, which should be stored as positionCount 1 and
        // detailRowCount 2.
        K7Position position = new K7Position();
        position.getDetailRows().add(new K7DetailRow());
        position.getDetailRows().add(new K7DetailRow());
        K7Document document = new K7Document();
        document.setSourceFileName("erste.pdf");
        document.getPositions().add(position);

        service.archiveRun(file("erste.pdf"), null, file("erste.xlsx"), document);
        // The second run has a template but no parsed document; the template is kept in the run
        // folder as "template_" plus its file name.
        ConversionArchiveEntry second = service.archiveRun(file("zweite.pdf"), file("vorlage.xlsx"), file("zweite.xlsx"), null);

        assertTrue(Files.exists(second.getFolder().resolve("template_vorlage.xlsx")));
        List<ConversionArchiveEntry> entries = service.loadArchiveEntries();
        // Entries are listed newest first, so the second run comes before the first.
        assertEquals(List.of("zweite.pdf", "erste.pdf"), entries.stream().map(ConversionArchiveEntry::getSourceFileName).toList());
        assertEquals(1, entries.get(1).getPositionCount());
        assertEquals(2, entries.get(1).getDetailRowCount());
        assertEquals("ARCHIVIERT", entries.get(1).getStatus());
    }

    @Test
    void skipsFoldersWithoutMetadataAndKeepsUnreadableCountsAtZero() throws Exception {
        Path base = service.getArchiveBasePath();
        // A run folder without metadata.txt must be skipped entirely.
        Files.createDirectories(base.resolve("ohne_metadata"));
        Files.createDirectories(base.resolve("kaputt"));
        // "zwei" is not a number and "gestern" is not a timestamp, yet the entry must still load;
        // only positionCount falls back to 0, while detailRowCount 3 is read normally.
        Files.writeString(base.resolve("kaputt").resolve("metadata.txt"),
                "id=kaputt\ncreatedAt=gestern\nsourceFileName=lv.pdf\npositionCount=zwei\ndetailRowCount=3\n");

        List<ConversionArchiveEntry> entries = service.loadArchiveEntries();

        // One entry: the folder without metadata is dropped and the one with broken values is
        // kept.
        assertEquals(1, entries.size());
        assertEquals("lv.pdf", entries.get(0).getSourceFileName());
        assertEquals(0, entries.get(0).getPositionCount());
        assertEquals(3, entries.get(0).getDetailRowCount());
    }

    private Path file(String name) throws Exception {
        // Writes the name as the file content, so each file exists and is not empty, and returns
        // its path.
        return Files.writeString(dir.resolve(name), name);
    }
}
