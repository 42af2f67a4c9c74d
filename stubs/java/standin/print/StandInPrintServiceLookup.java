package standin.print;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;

/**
 * STAND-IN for the installed card printers (javax.print). Registered through
 * META-INF/services/javax.print.PrintServiceLookup on the test classpath. The printers are named by
 * the system property stubs.printers (comma-separated, default "DTC4500e,HDP5000"), read on every
 * lookup; their output goes to the folder named by stubs.printer.output (default
 * target/printer-output).
 */
public class StandInPrintServiceLookup extends PrintServiceLookup {

    private static final Map<String, StandInPrinter> PRINTERS = new LinkedHashMap<>();

    @Override
    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        List<PrintService> services = new ArrayList<>();
        for (PrintService service : getPrintServices()) {
            // The attribute set is ignored; only the flavor filters the printers here.
            if (flavor == null || service.isDocFlavorSupported(flavor)) {
                services.add(service);
            }
        }
        return services.toArray(new PrintService[0]);
    }

    @Override
    public PrintService[] getPrintServices() {
        List<PrintService> services = new ArrayList<>();
        synchronized (PRINTERS) {
            for (String name : System.getProperty("stubs.printers", "DTC4500e,HDP5000").split(",")) {
                if (!name.isBlank()) {
                    services.add(PRINTERS.computeIfAbsent(name.trim(), StandInPrinter::new));
                }
            }
        }
        return services.toArray(new PrintService[0]);
    }

    @Override
    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    @Override
    public PrintService getDefaultPrintService() {
        PrintService[] services = getPrintServices();
        return services.length == 0 ? null : services[0];
    }
}
