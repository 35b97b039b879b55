package at.appmobile.k7converter;

/**
 * Eigener Startpunkt fuer die Desktop-Version.
 */
public class DesktopStarter {

    /**
     * Separate entry point that only forwards its arguments to the UI startup.
     */
    public static void main(String[] args) {
        K7ConverterUi.main(args);
    }
}
