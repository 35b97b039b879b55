/*
 * Mutable record of one archived conversion: where its folder, source PDF, generated Excel file
 * and template live, plus the source name, position and detail row counts, and a status. Setters
 * do no validation, so object fields stay null until set, and status is free text rather than an
 * enum.
 */
package at.appmobile.k7converter.model;

import java.nio.file.Path;
import java.time.LocalDateTime;

public class ConversionArchiveEntry {

    private String id;
    private LocalDateTime createdAt;
    /**
     * Paths are stored as given; nothing here resolves them or checks that they exist.
     */
    private Path folder;
    private Path originalPdf;
    private Path generatedExcel;
    private Path templateFile;
    private String sourceFileName;
    /**
     * Plain int counts default to 0, so an unset count cannot be told apart from a conversion with
     * no positions or detail rows.
     */
    private int positionCount;
    private int detailRowCount;
    private String status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }

    public Path getFolder() {
        return folder;
    }

    public void setFolder(Path folder) {
        this.folder = folder;
    }

    public Path getOriginalPdf() {
        return originalPdf;
    }

    public void setOriginalPdf(Path originalPdf) {
        this.originalPdf = originalPdf;
    }

    public Path getGeneratedExcel() {
        return generatedExcel;
    }

    public void setGeneratedExcel(Path generatedExcel) {
        this.generatedExcel = generatedExcel;
    }

    public Path getTemplateFile() {
        return templateFile;
    }

    public void setTemplateFile(Path templateFile) {
        this.templateFile = templateFile;
    }

    public String getSourceFileName() {
        return sourceFileName;
    }

    public void setSourceFileName(String sourceFileName) {
        this.sourceFileName = sourceFileName;
    }

    public int getPositionCount() {
        return positionCount;
    }

    public void setPositionCount(int positionCount) {
        this.positionCount = positionCount;
    }

    public int getDetailRowCount() {
        return detailRowCount;
    }

    public void setDetailRowCount(int detailRowCount) {
        this.detailRowCount = detailRowCount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
