/*
 * Builds a JavaFX window with three path fields, a convert button, a read-only result area and a
 * table of archived runs. Pressing convert reads the fields and passes the paths to the converter.
 * A successful run is then recorded in the archive, and the position count and the run's log lines
 * are printed; if an exception is thrown, only its message goes to the result area. After every
 * attempt, successful or not, the table is reloaded from the archive service. The control ids set
 * in start are what the UI test looks up, so renaming one breaks that test.
 */
package at.appmobile.k7converter;

import at.appmobile.k7converter.model.ConversionArchiveEntry;
import at.appmobile.k7converter.model.K7Document;
import at.appmobile.k7converter.model.K7LogEntry;
import at.appmobile.k7converter.service.ArchiveService;
import at.appmobile.k7converter.service.ConverterService;

import java.io.File;
import java.nio.file.Path;

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Desktop window: converts a K7 PDF through ConverterService, archives each run through
 * ArchiveService and lists the archive.
 */
public class K7ConverterUi extends Application {

    /**
     * Both services are created once per window and live as long as it. The archive label and
     * table read from the same archiveService that convert() writes through.
     */
    private final ConverterService converterService = new ConverterService();
    private final ArchiveService archiveService = new ArchiveService();

    private final TextField pdfField = new TextField();
    private final TextField templateField = new TextField();
    private final TextField outputField = new TextField();
    private final TextArea resultArea = new TextArea();
    private final TableView<ConversionArchiveEntry> archiveTable = new TableView<>();

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage stage) {
        // These ids are the selectors K7ConverterUiTest passes to scene.lookup("#..."), so they
        // must stay in step with the test.
        pdfField.setId("pdfField");
        templateField.setId("templateField");
        templateField.setPromptText("optional, sonst Standardvorlage");
        outputField.setId("outputField");
        resultArea.setId("resultArea");
        resultArea.setEditable(false);
        archiveTable.setId("archiveTable");
        archiveTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

        GridPane form = new GridPane();
        form.setHgap(8);
        form.setVgap(8);
        // The row index decides the grid row. Only the output row opens a save dialog; the PDF and
        // template rows open an open dialog.
        addPathRow(stage, form, 0, "PDF", pdfField, "pdfButton", "PDF-Dateien", "*.pdf", false);
        addPathRow(stage, form, 1, "Vorlage", templateField, "templateButton", "Excel-Vorlagen", "*.xlsx", false);
        addPathRow(stage, form, 2, "Ausgabe", outputField, "outputButton", "Excel-Dateien", "*.xlsx", true);

        Button convertButton = new Button("Konvertieren");
        convertButton.setId("convertButton");
        convertButton.setOnAction(event -> convert());

        // Each column reads its value through PropertyValueFactory by property name, so the second
        // argument must match a getter on ConversionArchiveEntry (createdAt needs getCreatedAt). A
        // name with no matching property shows empty cells instead of failing.
        archiveTable.getColumns().add(column("Erstellt", "createdAt"));
        archiveTable.getColumns().add(column("Datei", "sourceFileName"));
        archiveTable.getColumns().add(column("Positionen", "positionCount"));
        archiveTable.getColumns().add(column("Detailzeilen", "detailRowCount"));
        archiveTable.getColumns().add(column("Status", "status"));
        Label archiveLabel = new Label("Archiv: " + archiveService.getArchiveBasePath());
        archiveLabel.setId("archivePathLabel");
        // Fills the table once before the window is shown; every later fill comes from convert().
        refreshArchive();

        VBox root = new VBox(10, form, convertButton, resultArea, archiveLabel, archiveTable);
        root.setPadding(new Insets(12));
        VBox.setVgrow(archiveTable, Priority.ALWAYS);

        stage.setTitle(AppInfo.PRODUCT_NAME + " " + AppInfo.version());
        stage.setScene(new Scene(root, 900, 650));
        stage.show();
    }

    /**
     * Adds one labelled row: a text field that takes the spare width, and a button whose chooser
     * writes the chosen absolute path into that field. Cancelling the dialog gives null and leaves
     * the field as it was.
     */
    private void addPathRow(Stage stage, GridPane form, int row, String label, TextField field,
                            String buttonId, String filterName, String pattern, boolean save) {
        GridPane.setHgrow(field, Priority.ALWAYS);
        Button button = new Button("Auswählen…");
        // Keeps the button from shrinking below its text width when the growing field claims the
        // space.
        button.setMinWidth(Region.USE_PREF_SIZE);
        button.setId(buttonId);
        button.setOnAction(event -> {
            FileChooser chooser = new FileChooser();
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(filterName, pattern));
            File file = save ? chooser.showSaveDialog(stage) : chooser.showOpenDialog(stage);
            if (file != null) {
                field.setText(file.getAbsolutePath());
            }
        });
        form.addRow(row, new Label(label), field, button);
    }

    /**
     * The value type is Object so one helper serves text, number and status columns alike.
     */
    private TableColumn<ConversionArchiveEntry, Object> column(String title, String property) {
        TableColumn<ConversionArchiveEntry, Object> column = new TableColumn<>(title);
        column.setCellValueFactory(new PropertyValueFactory<>(property));
        return column;
    }

    /**
     * archiveRun is called only after convert returns, so a run whose conversion throws is never
     * archived. The refresh sits after the try, so it runs on both the success and the error path.
     */
    private void convert() {
        Path pdf = toPath(pdfField.getText());
        Path template = toPath(templateField.getText());
        Path output = toPath(outputField.getText());
        try {
            K7Document document = converterService.convert(pdf, template, output);
            archiveService.archiveRun(pdf, template, output, document);

            // Example: two positions and one log entry give "Positionen erkannt: 2" followed by
            // one line in the form level | step | message.
            StringBuilder text = new StringBuilder("Positionen erkannt: " + document.getPositions().size() + "\n");
            for (K7LogEntry log : document.getLogs()) {
                text.append(log.getLevel()).append(" | ").append(log.getStep()).append(" | ").append(log.getMessage()).append("\n");
            }
            resultArea.setText(text.toString());
        } catch (Exception ex) {
            // Only the message is shown, with no stack trace. The UI test expects exactly
            // "PDF-Datei wurde nicht gefunden: null" when the PDF field is empty.
            resultArea.setText(ex.getMessage());
        }
        refreshArchive();
    }

    /**
     * A blank field is passed as null, as MainApp does, so ConverterService reports what is missing.
     */
    private Path toPath(String text) {
        // Surrounding whitespace is trimmed, so " a.pdf " becomes the path a.pdf.
        return text == null || text.isBlank() ? null : Path.of(text.trim());
    }

    private void refreshArchive() {
        // Replaces the whole item list on each call instead of appending, so the table shows
        // exactly what loadArchiveEntries returns at that moment.
        archiveTable.setItems(FXCollections.observableArrayList(archiveService.loadArchiveEntries()));
    }
}
