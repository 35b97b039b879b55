/*
 * Holds the product name and reads the version from the package manifest, returning a fixed text
 * when none is set or it is blank.
 */
package at.appmobile.k7converter;

public final class AppInfo {

    public static final String PRODUCT_NAME = "Musterfirma K7 Konverter";

    private AppInfo() {
    }

    public static String version() {
        String version = AppInfo.class.getPackage().getImplementationVersion();
        if (version == null || version.isBlank()) {
            return "Unbekannt";
        }
        return version;
    }
}
