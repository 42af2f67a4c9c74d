/*
 * Writes each print job synchronously to files in the output folder and reports the job's events
 * to its listeners.
 */
package standin.print;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterName;
import javax.print.attribute.standard.QueuedJobCount;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/**
 * STAND-IN for a card printer. Raw printer commands (BYTE_ARRAY.AUTOSENSE) are written as received
 * to NAME-N.prn; each page a Printable gives (SERVICE_FORMATTED.PRINTABLE) is rendered at the
 * card's size, one pixel a point, into NAME-N-pageP.png, in the output folder.
 */
public class StandInPrinter implements PrintService {

    /** A CR80 card in points, portrait. */
    static final double CARD_WIDTH = 152.16, CARD_HEIGHT = 242.64;

    private static final DocFlavor[] FLAVORS = {DocFlavor.BYTE_ARRAY.AUTOSENSE, DocFlavor.SERVICE_FORMATTED.PRINTABLE};

    private final String name;
    private int jobs;
    private int queuedJobs;

    StandInPrinter(String name) {
        this.name = name;
    }

    /** The folder the printers write to. */
    private static File outputFolder() {
        return new File(System.getProperty("stubs.printer.output", "target/printer-output"));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DocPrintJob createPrintJob() {
        return new Job();
    }

    @Override
    public synchronized PrintServiceAttributeSet getAttributes() {
        PrintServiceAttributeSet attributes = new HashPrintServiceAttributeSet();
        attributes.add(new PrinterName(name, null));
        attributes.add(PrinterIsAcceptingJobs.ACCEPTING_JOBS);
        attributes.add(new QueuedJobCount(queuedJobs));
        return attributes;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
        return (T) getAttributes().get(category);
    }

    @Override
    public DocFlavor[] getSupportedDocFlavors() {
        return FLAVORS.clone();
    }

    @Override
    public boolean isDocFlavorSupported(DocFlavor flavor) {
        return List.of(FLAVORS).contains(flavor);
    }

    @Override
    public Class<?>[] getSupportedAttributeCategories() {
        return new Class<?>[0];
    }

    @Override
    public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
        return false;
    }

    @Override
    public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
        return null;
    }

    @Override
    public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
        return null;
    }

    @Override
    public boolean isAttributeValueSupported(Attribute attribute, DocFlavor flavor, AttributeSet attributes) {
        return false;
    }

    @Override
    public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
        // Returns null, which javax.print reads as every requested attribute being supported,
        // while the other attribute queries answer that none is.
        return null;
    }

    @Override
    public ServiceUIFactory getServiceUIFactory() {
        return null;
    }

    /**
     * Attribute listeners are accepted but never notified.
     */
    @Override
    public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
    }

    @Override
    public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
    }

    private class Job implements DocPrintJob {

        private final List<PrintJobListener> listeners = new ArrayList<>();

        @Override
        public PrintService getPrintService() {
            return StandInPrinter.this;
        }

        @Override
        public PrintJobAttributeSet getAttributes() {
            return new HashPrintJobAttributeSet();
        }

        @Override
        public void addPrintJobListener(PrintJobListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removePrintJobListener(PrintJobListener listener) {
            listeners.remove(listener);
        }

        /**
         * Job attribute listeners are ignored, and getAttributes returns an empty set.
         */
        @Override
        public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
        }

        @Override
        public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
        }

        @Override
        public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
            // Request attributes such as copies or orientation are ignored. Every job prints once,
            // on a portrait page the size of the card.
            if (!isDocFlavorSupported(doc.getDocFlavor())) {
                throw new PrintException("Unsupported flavor " + doc.getDocFlavor());
            }
            String output;
            synchronized (StandInPrinter.this) {
                queuedJobs++;
                output = name + "-" + ++jobs;
            }
            try {
                outputFolder().mkdirs();
                if (doc.getDocFlavor().equals(DocFlavor.BYTE_ARRAY.AUTOSENSE)) {
                    Files.write(new File(outputFolder(), output + ".prn").toPath(), (byte[]) doc.getPrintData());
                } else {
                    render((Printable) doc.getPrintData(), output);
                }
                notifyListeners(PrintJobEvent.DATA_TRANSFER_COMPLETE);
                notifyListeners(PrintJobEvent.JOB_COMPLETE);
            } catch (IOException | PrinterException ex) {
                notifyListeners(PrintJobEvent.JOB_FAILED);
                throw new PrintException(ex);
            } finally {
                synchronized (StandInPrinter.this) {
                    queuedJobs--;
                }
                notifyListeners(PrintJobEvent.NO_MORE_EVENTS);
            }
        }

        private void render(Printable printable, String output) throws IOException, PrinterException {
            Paper card = new Paper();
            card.setSize(CARD_WIDTH, CARD_HEIGHT);
            card.setImageableArea(0, 0, CARD_WIDTH, CARD_HEIGHT);
            PageFormat pageFormat = new PageFormat();
            pageFormat.setPaper(card);
            for (int page = 0; ; page++) {
                BufferedImage image = new BufferedImage((int) Math.ceil(CARD_WIDTH), (int) Math.ceil(CARD_HEIGHT), BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = image.createGraphics();
                graphics.setColor(Color.WHITE);
                graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
                graphics.setColor(Color.BLACK);
                int result = printable.print(graphics, pageFormat, page);
                graphics.dispose();
                if (result != Printable.PAGE_EXISTS) {
                    return;
                }
                ImageIO.write(image, "png", new File(outputFolder(), output + "-page" + page + ".png"));
            }
        }

        private void notifyListeners(int reason) {
            PrintJobEvent event = new PrintJobEvent(this, reason);
            for (PrintJobListener listener : new ArrayList<>(listeners)) {
                switch (reason) {
                    case PrintJobEvent.DATA_TRANSFER_COMPLETE: listener.printDataTransferCompleted(event); break;
                    case PrintJobEvent.JOB_COMPLETE: listener.printJobCompleted(event); break;
                    case PrintJobEvent.JOB_FAILED: listener.printJobFailed(event); break;
                    default: listener.printJobNoMoreEvents(event);
                }
            }
        }
    }
}
