/*
 * Prints an identity card through the Java Print Service. Setter methods store image paths, the
 * portrait source, text, positions and fonts in static fields; doPrint then sends a Printable job
 * and polls the printer's queue. The inner IdPrinter reads those statics while the job renders
 * page 0, loads the images, rotates them and scales them to a 152.16 by 242.64 point page. Because
 * all state is static, every instance shares it. Setup calls must come before doPrint, and values
 * set for one card stay until they are overwritten.
 */
package com.zentalio.smartcard;

import com.zentalio.names.NamesOfThings;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.Attribute;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.Sides;
import javax.swing.JFrame;

import org.apache.commons.codec.binary.Base64;

public class PrintCards extends JFrame {

	private static final long serialVersionUID = -8422273815241230859L;

	/** Width of page **/
	private static final double pageWidth = 152.16d;
	/** Height of page **/
	private static final double pageHeight = 242.64d;
	
	/**
	 * File paths for the front template and back images, a portrait file path, and inline portrait
	 * data as an optional prefix, a comma, then Base64; they are read only when a page is
	 * rendered.
	 */
	protected static String templateImage = null;
	protected static String backImage = null;
	protected static String portraitLink = null;
	protected static String imgData = null;
	/**
	 * Portrait position and target size in the drawing units left after the template scale; all
	 * default to zero.
	 */
	protected static int portraitX = 0;
	protected static int portraitY = 0;
	protected static int portraitWidth = 0;
	protected static int portraitHeight = 0;

	/**
	 * Each text element has a Field and a Value variant, drawn separately with its own x and
	 * baseline y, point size, font name and Font style constant.
	 */
	protected static int nameXField = 0;
	protected static int nameYField = 0;
	protected static int nameXValue = 0;
	protected static int nameYValue = 0;
	protected static int nameFontSizeField = 0;
	protected static int nameFontWeightField = 0;
	protected static int nameFontSizeValue = 0;
	protected static int nameFontWeightValue = 0;

	protected static int empIdXField = 0;
	protected static int empIdYField = 0;
	protected static int empIdXValue = 0;
	protected static int empIdYValue = 0;
	protected static int empIdFontSizeField = 0;
	protected static int empIdFontWeightField = 0;
	protected static int empIdFontSizeValue = 0;
	protected static int empIdFontWeightValue = 0;

	protected static int issXField = 0;
	protected static int issXValue = 0;
	protected static int issYField = 0;
	protected static int issYValue = 0;
	protected static int issFontSizeField = 0;
	protected static int issFontSizeValue = 0;
	protected static int issFontWeightField = 0;
	protected static int issFontWeightValue = 0;

	protected static int expXField = 0;
	protected static int expXValue = 0;
	protected static int expYField = 0;
	protected static int expYValue = 0;
	protected static int expFontSizeField = 0;
	protected static int expFontSizeValue = 0;
	protected static int expFontWeightField = 0;
	protected static int expFontWeightValue = 0;

	/**
	 * A null text here means that element is skipped when the card is drawn.
	 */
	protected static String nameField = null;
	protected static String nameFontField = null;
	protected static String nameValue = null;
	protected static String nameFontValue = null;
	protected static String empIdField = null;
	protected static String empIdValue = null;
	protected static String empIdFontField = null;
	protected static String empIdFontValue = null;
	protected static String issField = null;
	protected static String issValue = null;
	protected static String issFontField = null;
	protected static String issFontValue = null;
	protected static String expField = null;
	protected static String expValue = null;
	protected static String expFontField = null;
	protected static String expFontValue = null;
	
	protected static boolean completed = false;
	protected static boolean failed = false;
	/**
	 * When true, doLandscapePrint draws only the back image and returns before the portrait and
	 * text.
	 */
	protected static boolean isBack = false;

	/**
	 * Maps "bold" to Font.BOLD; "normal" and any other string map to Font.PLAIN. Matching is case
	 * sensitive, so "Bold" gives PLAIN, and a null weight throws NullPointerException.
	 */
	public int fontWeight(String weight) {
		if(weight.equals("normal")) {
			return Font.PLAIN;
		} else if(weight.equals("bold")) {
			return Font.BOLD;
		} else {
			return Font.PLAIN;
		}

	}
	
	/**
	 * Also resets portraitLink and imgData, so later calls to setPortraitLink or setImgData must
	 * come after this one.
	 */
	public void setupTemplateImages(String templateImage, String backImage, String portraitLink, String imgData) {
		PrintCards.templateImage = templateImage;
		PrintCards.backImage = backImage;
		PrintCards.portraitLink = portraitLink;
		PrintCards.imgData = imgData;
		System.out.println("PrintCards.templateImage: " + PrintCards.templateImage);

	}
	/**
	 * Same pattern as the other text setters: the weight string is turned into a Font style once
	 * for storage and again for the log line.
	 */
	public void setupNameField(String text, int x, int y, int fontSize, String font, String weight) {
		PrintCards.nameField = text;
		PrintCards.nameXField = x;
		PrintCards.nameYField = y;
		PrintCards.nameFontField = font;
		PrintCards.nameFontSizeField = fontSize;
		PrintCards.nameFontWeightField = fontWeight(weight);	
		System.out.println("setupNameField: " + text + " " + x + " " + y + " " + fontSize + " " + font + " " + fontWeight(weight));
	}
	public void setupNameValue(String text, int x, int y, int fontSize, String font, String weight) {
		PrintCards.nameValue = text;
		PrintCards.nameXValue = x;
		PrintCards.nameYValue = y;
		PrintCards.nameFontValue = font;
		PrintCards.nameFontSizeValue = fontSize;
		PrintCards.nameFontWeightValue = fontWeight(weight);
		System.out.println("setupNameValue: " + text + " " + x + " " + y + " " + fontSize + " " + font + " " + fontWeight(weight));
	}
	public void setEmpIdField(String text, int x, int y, int fontSize, String font, String weight) {
		PrintCards.empIdField = text;
		PrintCards.empIdXField = x;
		PrintCards.empIdYField = y;
		PrintCards.empIdFontField = font;
		PrintCards.empIdFontSizeField = fontSize;
		PrintCards.empIdFontWeightField = fontWeight(weight);
		System.out.println("setEmpIdField: " + text + " " + x + " " + y + " " + fontSize + " " + font + " " + fontWeight(weight));
	}
	public void setEmpIdValue(String text, int x, int y, int fontSize, String font, String weight) {
		PrintCards.empIdValue = text;
		PrintCards.empIdXValue = x;
		PrintCards.empIdYValue = y;
		PrintCards.empIdFontValue = font;
		PrintCards.empIdFontSizeValue = fontSize;
		PrintCards.empIdFontWeightValue = fontWeight(weight);
		System.out.println("setEmpIdValue: " + text + " " + x + " " + y + " " + fontSize + " " + font + " " + fontWeight(weight));
	}
	public void setIssField(String text, int x, int y, int fontSize, String font, String weight) {
		PrintCards.issField = text;
		PrintCards.issXField = x;
		PrintCards.issYField = y;
		PrintCards.issFontField = font;
		PrintCards.issFontSizeField = fontSize;
		PrintCards.issFontWeightField = fontWeight(weight);
		System.out.println("setIssField: " + text + " " + x + " " + y + " " + fontSize + " " + font + " " + fontWeight(weight));
	}
	public void setIssValue(String text, int x, int y, int fontSize, String font, String weight) {
		PrintCards.issValue = text;
		PrintCards.issXValue = x;
		PrintCards.issYValue = y;
		PrintCards.issFontValue = font;
		PrintCards.issFontSizeValue = fontSize;
		PrintCards.issFontWeightValue = fontWeight(weight);
		System.out.println("setIssValue: " + text + " " + x + " " + y + " " + fontSize + " " + font + " " + fontWeight(weight));
	}
	public void setExpField(String text, int x, int y, int fontSize, String font, String weight) {
		PrintCards.expField = text;
		PrintCards.expXField = x;
		PrintCards.expYField = y;
		PrintCards.expFontField = font;
		PrintCards.expFontSizeField = fontSize;
		PrintCards.expFontWeightField = fontWeight(weight);
		System.out.println("setExpField: " + text + " " + x + " " + y + " " + fontSize + " " + font + " " + fontWeight(weight));
	}
	public void setExpValue(String text, int x, int y, int fontSize, String font, String weight) {
		PrintCards.expValue = text;
		PrintCards.expXValue = x;
		PrintCards.expYValue = y;
		PrintCards.expFontValue = font;
		PrintCards.expFontSizeValue = fontSize;
		PrintCards.expFontWeightValue = fontWeight(weight);
		System.out.println("setExpValue: " + text + " " + x + " " + y + " " + fontSize + " " + font + " " + fontWeight(weight));
	}

	/**
	 * Sets the portrait's position, which is applied after both the template scale and the
	 * portrait scale.
	 */
	public void setPortraitCoords(int portraitX, int portraitY) {
		PrintCards.portraitX = portraitX;
		PrintCards.portraitY = portraitY;
	}
	public void setPortraitRequiredSize(int portraitWidth, int portraitHeight) {
		PrintCards.portraitWidth = portraitWidth;
		PrintCards.portraitHeight = portraitHeight;
	}

	/**
	 * Switches every later print to the back side until it is reset.
	 */
	public void setPrintBackOnly(boolean isBack) {
		PrintCards.isBack = isBack;
	}
	public void setPortraitLink(String portraitLink) {
		PrintCards.portraitLink = portraitLink;
	}
	public void setImgData(String imgData) {
		PrintCards.imgData = imgData;
	}
	
	
	
	/**
	 * Blocks the caller until the printer reports no queued jobs or the polling limit is passed.
	 * Rendering happens on the print system's side, through IdPrinter's print callback.
	 */
	public void doPrint() throws PrintException, InterruptedException{

		// The printer is looked up by a fixed name; if the lookup yields null, createPrintJob
		// below throws NullPointerException.
		PrintService ps = PrintServiceMatcher.findPrinter(NamesOfThings.PRINTER_NAME);
		
		// SERVICE_FORMATTED.PRINTABLE lets the service call IdPrinter.print for each page instead
		// of receiving raw bytes, so no data stream is given.
		SimpleDoc doc = new SimpleDoc(new IdPrinter(), DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);

		DocPrintJob job = ps.createPrintJob();

		PrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
		attr.add(OrientationRequested.PORTRAIT);
		attr.add(MediaSizeName.A); //A = Letter 
		// Duplex is requested, but the Printable only returns content for page 0.
		attr.add(Sides.DUPLEX);
		
		// The queue is watched through the standard QueuedJobCount attribute, found by name among
		// all service attributes; its toString gives the integer text.
		String queuedJobCountName = "queued-job-count";
		int queuedJobCount = 0;
		int numTries = 0;

		int sleepTime = 5000;
		int timeout = 60000;

		
		job.print(doc, attr);

		PrintServiceAttributeSet set = job.getPrintService().getAttributes();
		Attribute[] attributeSet = set.toArray();
		// A first pass reads the current count; if it is already 0, the wait loop is skipped.
		for (Attribute attribute : attributeSet){
			System.out.println(attribute.getName() + ": " + attribute);
			if(attribute.getName().equals(queuedJobCountName)) {
				queuedJobCount = Integer.valueOf(attribute.toString());
			}
		}
		// The loop polls every 5 seconds. Because the check is strictly greater than the 60000 ms
		// timeout, it gives up after the 13th sleep (13 × 5000 = 65000).
		while(queuedJobCount > 0){
			set = job.getPrintService().getAttributes();
			attributeSet = set.toArray();
			for (Attribute attribute : attributeSet) {
				if(attribute.getName().equals(queuedJobCountName)) {
					queuedJobCount = Integer.valueOf(attribute.toString());
				}
			}
			if(queuedJobCount == 0){
				System.out.println("Print job finished");
				break;
			}
			System.out.println("Print job not finished yet");
			Thread.sleep(sleepTime);
			numTries++;
			if((numTries*sleepTime) > timeout){
				System.out.println("Timed out, there queuedJobs remain. break and return");
				break;
			}
		}
		System.out.println("Returning from print job");

		
	}	
	
	class IdPrinter implements Printable {
		@Override
		public int print(Graphics g, PageFormat pf, int pageIndex) {
			// Moves the origin to the imageable corner, so drawing at 0,0 lands inside the
			// printer's margins.
			g.translate((int) pf.getImageableX(), (int) pf.getImageableY());
			System.out.println("getImageableX: " + pf.getImageableX() + " y: " + pf.getImageableY());

			// Any page index other than 0 returns NO_SUCH_PAGE, which ends the document after one
			// page. The print system may call page 0 more than once, and each call reloads the
			// images.
			if (pageIndex == 0) {
				// Turns off ImageIO's disk cache, so streams are read in memory.
				ImageIO.setUseCache(false);
				try {
					BufferedImage template = null;
					BufferedImage bkgnd = null;
					System.out.println("templateImage: " + PrintCards.templateImage);
					if(PrintCards.backImage != null) {
						bkgnd = ImageIO.read(new File(PrintCards.backImage));
						System.out.println("backimage print");
					}
					BufferedImage pic;
					// A portrait file path takes priority over inline data. Otherwise the text
					// after the first comma is Base64 decoded; with no comma, indexOf gives -1, so
					// the whole string is decoded.
					if(PrintCards.portraitLink != null) {
						System.out.println("Setting portrait link to " + PrintCards.portraitLink);
						pic = ImageIO.read(new File(PrintCards.portraitLink));
					} else {
						String img = PrintCards.imgData;
						String imgDataPart = img.substring( img.indexOf(",") + 1 );
						byte[] imgBytes = imgDataPart.getBytes();
						byte[] bytes = Base64.decodeBase64(imgBytes);

						InputStream stream = new ByteArrayInputStream(bytes);
						pic = ImageIO.read(stream);
						stream.close();
					}
					
					System.out.println("Image set to " + pic);
					System.out.println("Pic width: " + pic.getWidth() +
							" and pic height: " + pic.getHeight());

					// With a template, the full layout is drawn. Without one, only the portrait is
					// printed, rotated and scaled to the page.
					if(PrintCards.templateImage != null) {
						template = ImageIO.read(new File(PrintCards.templateImage));
						return doLandscapePrint(g, template, bkgnd, pic);
					}
					System.out.println("Template was null");
					return doOnlyImage(g, pic);

				} catch (IOException e) {
					e.printStackTrace(System.out);
					return (NO_SUCH_PAGE);
				} catch (Exception e) {
					e.printStackTrace(System.out);
					return (NO_SUCH_PAGE);
				}


			}
			return (NO_SUCH_PAGE);
		}
		
		/**
		 * Rotates the image a quarter turn and scales it uniformly so it fits the page without
		 * distortion, anchored at the top left corner.
		 */
		private int doOnlyImage(Graphics g, BufferedImage front) {
			System.out.println("doOnlyImage");
			Graphics2D g2d = (Graphics2D) g;

			//Get the width/height of the target image for accurate resolution and
			//scaling
			double templateWidth = front.getHeight();
			// The width and height are taken crosswise because the image is rotated 90 degrees
			// before drawing.
			double templateHeight = front.getWidth();
			System.out.println("templateWidth: " + templateWidth + " templateHeight: " + templateHeight);

			//Rotate image 90 deg
			front = rotateImage(front);

			// For example, a 1012 by 638 source becomes 638 wide and 1012 tall: 152.16/638 ≈
			// 0.2385 and 242.64/1012 ≈ 0.2398. The smaller value, 0.2385, is used so both sides
			// fit.
			double templateScaleX = pageWidth / templateWidth;
			double templateScaleY = pageHeight / templateHeight;
			double scaleFactor = Math.min(templateScaleX, templateScaleY);
			g2d.scale(scaleFactor, scaleFactor);

			g2d.drawImage(front, 0, 0, null);

			return PAGE_EXISTS;
		}
		
		/**
		 * Lays out the template, portrait and text fields for one card side.
		 */
		private int doLandscapePrint(Graphics printerGraphics, BufferedImage template, BufferedImage bkgnd, BufferedImage pic) throws InterruptedException {
			System.out.println("Performing landscape print");
			//Get print graphics
			Graphics2D g2d = (Graphics2D) printerGraphics;

			// On the back side, the back image replaces the template, so backImage must be set or
			// template.getHeight below throws.
			if(isBack) {
				template = bkgnd;
			}

			//Get the width/height of the target image for accurate resolution and
			//scaling
			double templateWidth = template.getHeight();
			// The dimensions are swapped because the template is rotated a quarter turn before it
			// is scaled.
			double templateHeight = template.getWidth();

			//Rotate image 90 deg
			template = rotateImage(template);
			
			// Two quarter turns make the portrait a half turn relative to its source, which leaves
			// its width and height unchanged for the scale below.
			if(pic != null) {
				pic = rotateImage(pic);
				pic = rotateImage(pic);
			}
			
			// Same fit-to-page rule as in doOnlyImage: the smaller ratio wins, so the rotated
			// template keeps its aspect ratio.
			double templateScaleX = pageWidth / templateWidth;
			double templateScaleY = pageHeight / templateHeight;
			double scaleFactor = Math.min(templateScaleX, templateScaleY);
			g2d.scale(scaleFactor, scaleFactor);
			g2d.drawImage(template, 0, 0, null);
			
			// The back side stops here, with no portrait or text.
			if(isBack) return PAGE_EXISTS;
			
			//Portrait
			double givenPortraitHeight = pic.getHeight();
			double givenPortraitWidth = pic.getWidth();

            //Scale the portrait image to fit the required portrait size
           	double portraitScaleX = PrintCards.portraitHeight / givenPortraitWidth;
            // The required height is divided by the source width and the required width by the
            // source height; the smaller result keeps the portrait's aspect ratio.
            double portraitScaleY = PrintCards.portraitWidth / givenPortraitHeight;
            scaleFactor = Math.min(portraitScaleX, portraitScaleY);
            // Graphics2D.scale multiplies onto the template scale already in place, so the
            // portrait and every text position and font size below are in the combined units.
            g2d.scale(scaleFactor, scaleFactor);

			g2d.drawImage(pic, 435, 1100, null);

			if(pic != null) printerGraphics.drawImage(pic, PrintCards.portraitX, PrintCards.portraitY, null);

			pic.flush();
			pic.getGraphics().dispose();

			//Name field
			if(PrintCards.nameField != null) {
				// printerGraphics and g2d are the same object, so the font set here applies to the
				// following drawString.
				printerGraphics.setFont(new Font(PrintCards.nameFontField, PrintCards.nameFontWeightField, PrintCards.nameFontSizeField));
				g2d.drawString(PrintCards.nameField, PrintCards.nameXField, PrintCards.nameYField);
				System.out.println("nameFieldp: " + PrintCards.nameField);
			} else System.out.println("nameField: " + PrintCards.nameField);

			//Name value
			if(PrintCards.nameValue != null) {
				printerGraphics.setFont(new Font(PrintCards.nameFontValue, PrintCards.nameFontWeightValue, PrintCards.nameFontSizeValue));
				g2d.drawString(PrintCards.nameValue, PrintCards.nameXValue, PrintCards.nameYValue);
				System.out.println("nameValuep: " + PrintCards.nameValue);
			} else System.out.println("nameValue: " + PrintCards.nameValue);

			//empId
			if(PrintCards.empIdField != null) {
				printerGraphics.setFont(new Font(PrintCards.empIdFontField, PrintCards.empIdFontWeightField, PrintCards.empIdFontSizeField));
				// Both the Field and Value forms of the ID, issue and expiry texts get a fixed
				// prefix before drawing.
				g2d.drawString("Employee ID: " + PrintCards.empIdField, PrintCards.empIdXField, PrintCards.empIdYField);
				System.out.println("empIdp: " + PrintCards.empIdField);
			} else System.out.println("empId: " + PrintCards.empIdField);

			//empId
			if(PrintCards.empIdValue != null) {
				printerGraphics.setFont(new Font(PrintCards.empIdFontValue, PrintCards.empIdFontWeightValue, PrintCards.empIdFontSizeValue));
				g2d.drawString("Employee ID: " + PrintCards.empIdValue, PrintCards.empIdXValue, PrintCards.empIdYValue);
				System.out.println("empIdp: " + PrintCards.empIdValue);
			} else System.out.println("empId: " + PrintCards.empIdValue);

			//iss
			if(PrintCards.issField != null) {
				printerGraphics.setFont(new Font(PrintCards.issFontField, PrintCards.issFontWeightField, PrintCards.issFontSizeField));
				g2d.drawString("ISS: " + PrintCards.issField, PrintCards.issXField, PrintCards.issYField);
				System.out.println("issp: " + PrintCards.issField);
			} else System.out.println("iss: " + PrintCards.issField);

			//iss
			if(PrintCards.issValue != null) {
				printerGraphics.setFont(new Font(PrintCards.issFontValue, PrintCards.issFontWeightValue, PrintCards.issFontSizeValue));
				g2d.drawString("ISS: " + PrintCards.issValue, PrintCards.issXValue, PrintCards.issYValue);
				System.out.println("issp: " + PrintCards.issValue);
			} else System.out.println("iss: " + PrintCards.issValue);

			//exp
			if(PrintCards.expField != null) {
				printerGraphics.setFont(new Font(PrintCards.expFontField, PrintCards.expFontWeightField, PrintCards.expFontSizeField));
				g2d.drawString("EXP: " + PrintCards.expField, PrintCards.expXField, PrintCards.expYField);
				System.out.println("expp: " + PrintCards.expField);
			} else System.out.println("exp: " + PrintCards.expField);

			//exp
			if(PrintCards.expValue != null) {
				printerGraphics.setFont(new Font(PrintCards.expFontValue, PrintCards.expFontWeightValue, PrintCards.expFontSizeValue));
				g2d.drawString("EXP: " + PrintCards.expValue, PrintCards.expXValue, PrintCards.expYValue);
				System.out.println("expp: " + PrintCards.expValue);
			} else System.out.println("exp: " + PrintCards.expValue);

			return PAGE_EXISTS;
		}

		/**
		 * Returns a new image turned 90 degrees about the point (h/2, h/2), where h is the source
		 * height, and never modifies the source.
		 */
		private BufferedImage rotateImage(BufferedImage template) {
			System.out.println("rotating image");
			double rotationRequired = Math.toRadians (90);

			System.out.println("template.getHeight(): " + template.getHeight());
			// Rotating about (h/2, h/2) maps a point (x, y) to (h − y, x). For a 600 by 400 image,
			// the corner (600, 0) goes to (400, 600), so the result fills 0..h by 0..w with no
			// negative offset. The division is integer division, so an odd height drops the half.
			double locationX = template.getHeight() / 2;
			double locationY = template.getHeight() / 2;
			AffineTransform tx = AffineTransform.getRotateInstance(rotationRequired, locationX, locationY);
			AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_BILINEAR);
			// With a null destination, filter creates a new image sized to the transformed bounds,
			// using bilinear interpolation.
			template = op.filter(template, null);
			return template;
		}
	}

}
