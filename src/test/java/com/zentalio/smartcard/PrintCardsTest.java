/*
 * Drives PrintCards end to end: a portrait from a file or a data URI, an optional template and
 * name text, printed to whichever printer NamesOfThings has selected. The printer output folder is
 * taken from the stubs.printer.output property, which is set once to a shared temporary directory.
 * Each rendered page is written there as a PNG named by printer and page count, and the assertions
 * load these and sample fixed pixels. After each test the printer choice and the static template
 * image are reset, so no test sees another's state.
 */
package com.zentalio.smartcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentalio.names.NamesOfThings;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.Base64;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ID card printing through the printer stand-in; PrintCards is a JFrame, so this runs under Xvfb. */
class PrintCardsTest {

    /**
     * Static, so the folder exists before the BeforeAll hook runs and is shared by all tests. Page
     * counts therefore accumulate across tests.
     */
    @TempDir
    static Path output;

    @BeforeAll
    static void printerOutput() {
        System.setProperty("stubs.printer.output", output.toString());
    }

    @AfterEach
    void defaultPrinter() {
        new NamesOfThings().setPrinterDTC4500();
        // PrintCards.templateImage is static, so a template loaded in one test would otherwise be
        // printed in the next.
        PrintCards.templateImage = null;
    }

    /** An image of one colour; the portrait is red, 40 wide and 60 high. */
    static BufferedImage filled(Color color, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        return image;
    }

    /**
     * Fixed layout shared by all tests. 40 by 60 is the portrait size the red fills are made to.
     */
    static PrintCards printCards() {
        PrintCards printCards = new PrintCards();
        printCards.setupNameField("Name", 10, 20, 8, "SansSerif", "bold");
        printCards.setEmpIdValue("1234", 10, 40, 8, "SansSerif", "normal");
        printCards.setPortraitCoords(5, 5);
        printCards.setPortraitRequiredSize(40, 60);
        printCards.setPrintBackOnly(false);
        return printCards;
    }

    /** The pages a printer has rendered so far. */
    static int pages(String printer) {
        // Counts files starting with the printer name and a dash, so each printer's pages are
        // counted separately.
        return output.toFile().list((folder, name) -> name.startsWith(printer + "-")).length;
    }

    /** The portrait, turned on its side and scaled to the card's width, fills the top of the printer's last page. */
    static void assertPortraitPrinted(String printer) throws Exception {
        // The newest page's file carries the current count; for example, a printer's third page is
        // read from its "-3-page0.png".
        BufferedImage printed = ImageIO.read(output.resolve(printer + "-" + pages(printer) + "-page0.png").toFile());
        assertEquals(Color.RED.getRGB(), printed.getRGB(20, 20));
        assertEquals(Color.RED.getRGB(), printed.getRGB(140, 90));
        // A point outside the portrait that must stay white, which shows the portrait is not
        // stretched over the whole card.
        assertEquals(Color.WHITE.getRGB(), printed.getRGB(76, 200));
    }

    @Test
    void printsThePortraitFromAFile() throws Exception {
        File file = output.resolve("portrait.png").toFile();
        ImageIO.write(filled(Color.RED, 40, 60), "png", file);
        PrintCards printCards = printCards();
        printCards.setupTemplateImages(null, null, file.getPath(), null);
        printCards.doPrint();
        assertPortraitPrinted("DTC4500e");
    }

    @Test
    void printsTheTemplateAndTheNameValue() throws Exception {
        File templateFile = output.resolve("template.png").toFile();
        ImageIO.write(filled(Color.BLUE, 1012, 638), "png", templateFile);
        File portraitFile = output.resolve("portrait.png").toFile();
        ImageIO.write(filled(Color.RED, 40, 60), "png", portraitFile);
        PrintCards printCards = printCards();
        printCards.setupTemplateImages(templateFile.getPath(), null, portraitFile.getPath(), null);
        printCards.setupNameValue("JANE DOE", 100, 800, 120, "SansSerif", "bold");
        printCards.doPrint();
        BufferedImage printed = ImageIO.read(output.resolve("DTC4500e-" + pages("DTC4500e") + "-page0.png").toFile());
        // The 1012 by 638 template covers the card, so a point off the portrait shows blue.
        assertEquals(Color.BLUE.getRGB(), printed.getRGB(140, 60));
        assertEquals(Color.RED.getRGB(), printed.getRGB(72, 180));
        // Counts pure black pixels in the band around the name text position. More than 100 means
        // text was actually drawn there.
        int textPixels = 0;
        for (int x = 10; x < 140; x++) {
            for (int y = 100; y < 135; y++) {
                textPixels += printed.getRGB(x, y) == Color.BLACK.getRGB() ? 1 : 0;
            }
        }
        assertTrue(textPixels > 100, "text pixels: " + textPixels);
    }

    @Test
    void printsThePortraitFromADataUriToTheNamedPrinter() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(filled(Color.RED, 40, 60), "png", png);
        PrintCards printCards = printCards();
        // With no link set, the portrait can come only from the base64 data URI.
        printCards.setPortraitLink(null);
        printCards.setImgData("data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
        int dtcPages = pages("DTC4500e");
        // A fresh NamesOfThings changes the printer, so the choice outlives the object that made
        // it.
        new NamesOfThings().setPrinterHDP5000();
        printCards.doPrint();
        // The default printer must gain no page while the other printer is selected.
        assertEquals(dtcPages, pages("DTC4500e"));
        assertPortraitPrinted("HDP5000");

        // Selecting by name returns output to the default printer, which then gains exactly one
        // page.
        new NamesOfThings().setPrinterName("DTC4500e");
        printCards.doPrint();
        assertEquals(dtcPages + 1, pages("DTC4500e"));
    }
}
