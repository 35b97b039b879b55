/*
 * Drives the real window end to end on the JavaFX thread. It starts the toolkit and builds the
 * stage, then presses convert twice: first with empty fields, then with a generated PDF and an
 * output path. It checks the error text, the result text, one row of the written workbook and the
 * archive table. For each test, user.home is pointed at the temp folder and restored afterwards,
 * so the archive is created under the test's own folder.
 */
package at.appmobile.k7converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.appmobile.k7converter.model.ConversionArchiveEntry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs a display; without one, run under xvfb-run as the README says.
 */
class K7ConverterUiTest {

    @TempDir
    Path dir;

    private String userHome;

    @BeforeEach
    void pointHomeAtTempFolder() {
        // Saved before it is changed so that restoreHome can put the original value back.
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", dir.resolve("home").toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    @Test
    void convertsArchivesAndListsTheRun() throws Exception {
        Path pdf = TestFiles.writePdf(dir.resolve("lv.pdf"),
                TestFiles.k7Lines("STRABAG AG", "01.02.0101.", "01.02.0102.", "für"));
        Path out = dir.resolve("lv.xlsx");
        // Platform.startup may be called only once per JVM, and Platform.exit at the end ends the
        // toolkit, so this class can start JavaFX in just one test.
        Platform.startup(() -> {
        });

        // The stage and scene must be created on the FX thread. onFxThread also passes assertion
        // errors raised inside the block back to the test.
        Scene scene = onFxThread(() -> {
            Stage stage = new Stage();
            new K7ConverterUi().start(stage);
            assertTrue(stage.getTitle().startsWith(AppInfo.PRODUCT_NAME + " "), stage.getTitle());
            return stage.getScene();
        });
        TextArea result = (TextArea) scene.lookup("#resultArea");

        String error = onFxThread(() -> {
            ((Button) scene.lookup("#convertButton")).fire();
            return result.getText();
        });
        // With every field empty, all three paths are null, and this message shows the converter
        // rejected the missing PDF.
        assertEquals("PDF-Datei wurde nicht gefunden: null", error);

        @SuppressWarnings("unchecked")
        List<ConversionArchiveEntry> rows = onFxThread(() -> {
            ((TextField) scene.lookup("#pdfField")).setText(pdf.toString());
            ((TextField) scene.lookup("#outputField")).setText(out.toString());
            ((Button) scene.lookup("#convertButton")).fire();
            // The items are copied inside the FX block, so the assertions below read a snapshot
            // instead of the live list.
            return List.copyOf(((TableView<ConversionArchiveEntry>) scene.lookup("#archiveTable")).getItems());
        });

        assertTrue(result.getText().startsWith("Positionen erkannt: 2\n"), result.getText());
        assertTrue(TestFiles.readSheet(out, "Zusammenstellung").contains(
                "01.02.0102. | Schachtabdeckung versetzen | 4.00 | Stück | 21.00 | 180.00 | 201.00 | 804.00"));
        // Only one row exists because the first, failed attempt threw before archiveRun was
        // reached.
        assertEquals(1, rows.size());
        assertEquals("lv.pdf", rows.get(0).getSourceFileName());
        assertEquals(2, rows.get(0).getPositionCount());
        assertTrue(Files.exists(rows.get(0).getFolder().resolve("lv.xlsx")));
        assertTrue(rows.get(0).getFolder().startsWith(dir.resolve("home").resolve(".k7converter").resolve("archive")));
        onFxThread(() -> {
            // Ends the toolkit on its own thread once the checks are done.
            Platform.exit();
            return null;
        });
    }

    private <T> T onFxThread(Supplier<T> action) throws Exception {
        CompletableFuture<T> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                future.complete(action.get());
            } catch (Throwable ex) {
                future.completeExceptionally(ex);
            }
        });
        // Waits at most 60 seconds. A timeout throws TimeoutException, and an exception from the
        // action arrives wrapped in an ExecutionException.
        return future.get(60, TimeUnit.SECONDS);
    }
}
