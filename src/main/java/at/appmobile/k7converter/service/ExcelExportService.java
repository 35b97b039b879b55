package at.appmobile.k7converter.service;

/**
 * Former direct Excel export. ConverterService still creates it, but writes through
 * TemplateBasedExcelExportService while BETA_TEMPLATE_EXPORT_ENABLED is set.
 */
public class ExcelExportService {
}
