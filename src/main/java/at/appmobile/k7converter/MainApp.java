/*
 * Command-line entry point: it reads --key=value arguments and passes the pdf, optional template
 * and out paths to ConverterService.convert. It then prints how many positions and log entries the
 * returned document holds. If pdf or out is missing, it prints usage and does nothing else. Any
 * exception is printed to stderr instead of propagating.
 */
package at.appmobile.k7converter;

import at.appmobile.k7converter.model.K7Document;
import at.appmobile.k7converter.service.ConverterService;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class MainApp {

    public static void main(String[] args) {
        try {
            Map<String, String> params = parseArgs(args);

            String pdf = params.get("pdf");
            String out = params.get("out");
            String template = params.get("template");

            if (pdf == null || out == null) {
                printUsage();
                return;
            }

            ConverterService service = new ConverterService();
            // A missing or blank template argument is passed as null rather than as an empty path.
            K7Document document = service.convert(
                    Path.of(pdf),
                    template == null || template.isBlank() ? null : Path.of(template),
                    Path.of(out)
            );

            System.out.println("Fertig. Positionen erkannt: " + document.getPositions().size());
            System.out.println("Warnungen/Infos: " + document.getLogs().size());
            System.out.println("Datei geschrieben nach: " + out);
        } catch (Exception ex) {
            System.err.println("Fehler bei der Konvertierung:");
            ex.printStackTrace();
        }
    }

    /**
     * Only arguments that start with -- and contain = are kept, and they are split at the first =
     * so values may contain further = signs. Keys are trimmed and lower-cased, and values are
     * trimmed; for example --OUT= a=b.xlsx gives out -> a=b.xlsx. A later duplicate key overwrites
     * an earlier one.
     */
    private static Map<String, String> parseArgs(String[] args) {
        Map<String, String> result = new HashMap<>();
        for (String arg : args) {
            if (arg.startsWith("--") && arg.contains("=")) {
                String clean = arg.substring(2);
                String[] parts = clean.split("=", 2);
                result.put(parts[0].trim().toLowerCase(), parts[1].trim());
            }
        }
        return result;
    }

    private static void printUsage() {
        System.out.println("Verwendung:");
        System.out.println("--pdf=<pfad zur pdf> --out=<pfad zur ausgabe.xlsx> [--template=<pfad zur vorlage.xlsx>]");
    }
}
