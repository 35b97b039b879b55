/*
 * Loads the .xlsx template workbook, saves finished workbooks and keeps a very hidden copy of a
 * sheet. loadTemplate picks the source: a null path means the bundled classpath resource named by
 * PruefexemplarTemplateDefinition.DEFAULT_TEMPLATE_RESOURCE, and any other path is read from disk.
 * Both loaders accept only XSSF workbooks and close any other kind before rejecting it. They
 * return an open workbook that the caller owns and must close, and the class itself keeps no
 * state.
 */
package at.appmobile.k7converter.excel.template;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.SheetVisibility;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class TemplateWorkbookService {

    public XSSFWorkbook loadTemplate(Path templatePath) throws IOException {
        if (templatePath == null) {
            return loadDefaultTemplateFromResources();
        }

        return loadTemplateFromPath(templatePath);
    }

    public XSSFWorkbook loadDefaultTemplateFromResources() throws IOException {
        try (InputStream inputStream = getClass().getResourceAsStream(PruefexemplarTemplateDefinition.DEFAULT_TEMPLATE_RESOURCE)) {
            // getResourceAsStream yields null when the resource is absent; the exception thrown
            // here is caught below and reaches the caller wrapped in an IOException, like every
            // other failure in this method.
            if (inputStream == null) {
                throw new IllegalArgumentException(
                        "Standard-Template wurde in resources nicht gefunden: "
                                + PruefexemplarTemplateDefinition.DEFAULT_TEMPLATE_RESOURCE
                );
            }
            Workbook workbook = WorkbookFactory.create(inputStream);
            if (workbook instanceof XSSFWorkbook xssfWorkbook) {
                return xssfWorkbook;
            }
            workbook.close();
            throw new IllegalArgumentException("Nur .xlsx Templates werden unterstützt.");
        } catch (Exception e) {
            throw new IOException("Standard-Template konnte nicht aus resources geladen werden.", e);
        }
    }

    public XSSFWorkbook loadTemplateFromPath(Path templatePath) throws IOException {
        // These checks sit outside the try, so a null or missing path surfaces as
        // IllegalArgumentException rather than the IOException used for read failures.
        if (templatePath == null) {
            throw new IllegalArgumentException("Template-Datei wurde nicht gefunden: null");
        }

        if (!Files.exists(templatePath)) {
            throw new IllegalArgumentException(
                    "Template-Datei wurde nicht gefunden: " + templatePath.toAbsolutePath()
            );
        }

        try (InputStream inputStream = Files.newInputStream(templatePath)) {
            Workbook workbook = WorkbookFactory.create(inputStream);
            if (workbook instanceof XSSFWorkbook xssfWorkbook) {
                return xssfWorkbook;
            }
            workbook.close();
            throw new IllegalArgumentException("Nur .xlsx Templates werden unterstützt.");
        } catch (Exception e) {
            throw new IOException("Template konnte nicht geladen werden: " + templatePath, e);
        }
    }

    public void saveWorkbook(XSSFWorkbook workbook, Path outputPath) throws IOException {
        if (outputPath == null) {
            throw new IllegalArgumentException("Ausgabedatei ist null.");
        }

        // getParent is null for a bare name such as out.xlsx, which is then written to the working
        // directory; Files.newOutputStream with no options creates or truncates the target.
        Path parent = outputPath.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }

        try (OutputStream outputStream = Files.newOutputStream(outputPath)) {
            workbook.write(outputStream);
        }
    }

    public void ensureHiddenTemplateSheet(XSSFWorkbook workbook, String sourceSheetName, String hiddenSheetName) {
        // Idempotent: if the hidden sheet already exists nothing happens, and the source sheet is
        // not even looked up.
        if (workbook.getSheet(hiddenSheetName) != null) {
            return;
        }

        int sourceIndex = workbook.getSheetIndex(sourceSheetName);
        if (sourceIndex < 0) {
            throw new IllegalArgumentException(
                    "Quellblatt nicht gefunden: " + sourceSheetName
            );
        }

        // The clone's index is read back rather than assumed before renaming it and setting
        // VERY_HIDDEN, which Excel's unhide dialog does not offer.
        XSSFSheet hiddenSheet = workbook.cloneSheet(sourceIndex);
        int hiddenIndex = workbook.getSheetIndex(hiddenSheet);
        workbook.setSheetName(hiddenIndex, hiddenSheetName);
        workbook.setSheetVisibility(hiddenIndex, SheetVisibility.VERY_HIDDEN);
    }
}
