/*
 * Queries the platform's PC/SC card terminals and the installed print services. Every terminal
 * method builds a fresh list from TerminalFactory.getDefault(), so no reader state is kept between
 * calls. Lookups go by exact terminal name, and a CardException is printed rather than rethrown,
 * leaving each method's default result. Printer discovery walks a static name array, asks
 * PrintServiceMatcher for a matching service, and keeps it only if it reports ACCEPTING_JOBS. The
 * matched name is recorded in the static bulkPrinterName.
 */
package com.zentalio.smartcard;

import com.zentalio.names.NamesOfThings;

import java.util.logging.Logger;

import javax.print.PrintService;
import javax.print.attribute.Attribute;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

public class CardTerminalFacade {

    private static final Logger log = Logger.getLogger(CardTerminalFacade.class.getName());

    public boolean IsIndividualReaderAttached() {
        return IsReaderAttached("individual_reader_name...");
    }

    private boolean IsReaderAttached(String readerName){
        // Get default terminal factory.
        TerminalFactory factory = TerminalFactory.getDefault();
        CardTerminals terminalList = factory.terminals();
        // getTerminal returns null when no attached terminal carries exactly that name, which is
        // the only case that yields false.
        CardTerminal myReader = terminalList.getTerminal(readerName);
        if (myReader != null) {
            // Reader found.
            return true;
        }
        return false;
    }

    /**
     * Returns the names of all attached card terminals as a JSON array.
     */
    public String getEncoderListJSON(){
        // Get default terminal factory.
        TerminalFactory factory = TerminalFactory.getDefault();
        CardTerminals terminalList = factory.terminals();
        log.info("terminalList " + terminalList.toString());
        String encoderList = "";
        try {
            for (CardTerminal cardTerminal : terminalList.list()) {
                // Each name is quoted and followed by a comma; for readers A and B this builds
                // "A","B", and the trailing comma is removed below.
                encoderList += "\""+cardTerminal.getName()+"\",";
            }
        } catch (CardException ex) {
            // list() fails before anything is appended, so a listing error still produces the
            // empty array [].
            ex.printStackTrace(System.out);
        }
        if (encoderList.endsWith(",")){
            encoderList = encoderList.substring(0, encoderList.length() - 1);
        }

        String encoderListJSON = "[" + encoderList + "]";

        return encoderListJSON;
    }

    public String getEncoderName(String name){

        // Get default terminal factory.
        TerminalFactory factory = TerminalFactory.getDefault();
        CardTerminals terminalList = factory.terminals();
        log.info("terminalList " + terminalList.toString());

        String encoderName = "";

        try
        {
            // An empty terminal list returns the marker text below instead of looking the name up.
            if (terminalList.list().size() > 0)
            {
               log.info("terminalList,size() > 0");
               // If no terminal matches, getTerminal returns null and the getName call throws; the
               // generic handler below catches that and the method returns "OH NO1".
               CardTerminal terminal = terminalList.getTerminal(name);
               log.info("Got terminal");
               encoderName = terminal.getName();
               log.info("Got name");
            }
            else
            {
               encoderName = "NO ENCODER FOUND";
            }

        }
        catch (CardException ex) {
            // A CardException from listing leaves encoderName as the empty string.
            ex.printStackTrace(System.out);
        }catch (Exception ex) {
           ex.printStackTrace();
           encoderName = "OH NO1";
         }
        return encoderName;
    }

     /**
      * Returns null when no terminals are listed, when none matches encoderName, or when listing
      * throws CardException.
      */
     public CardTerminal getEncoder(String encoderName) {

        CardTerminal encoder = null;

        // Get default terminal factory.
        TerminalFactory factory = TerminalFactory.getDefault();
        CardTerminals terminalList = factory.terminals();
        log.info("Here is the terminalList " + terminalList.toString());



        try
        {
            if (terminalList.list().size() > 0)
            {
               log.info("terminalList.list().size(): " + terminalList.list().size());
               encoder = terminalList.getTerminal(encoderName);
               if(encoder != null){
                  log.info("Got CurrentReader");
               }

            }

        }
        catch (CardException ex) {
            ex.printStackTrace(System.out);
         }
         return encoder;
    }

   /**
    * Written only on a successful lookup and never cleared, so it can still hold a name after that
    * printer stops accepting jobs.
    */
   public static String bulkPrinterName = null;
   /**
    * Filled once, when this class is initialised, from the then-current
    * NamesOfThings.PRINTER_NAME; later NamesOfThings setter calls do not change this array.
    */
   public static final String[] bulkPrinterNames = { NamesOfThings.PRINTER_NAME }; // Not an enum

   public PrintService findAvailableBulkPrinter(){
       log.info("Checking for bulk printer");
       PrintService ps = null;
       boolean isBulkPrinterAvailable = false;
       for (final String name : bulkPrinterNames) {
           log.info("Looking up [" + name + "]");
           // ps is overwritten on each pass, so the returned service reflects the last name
           // checked, not the first available one; the array above has one entry.
           ps = getBulkPrinter(name);
           if (ps != null) {
               log.info("Its available! [" + name + "]");
               bulkPrinterName = name;

               isBulkPrinterAvailable = true;
           }
       }
       log.info("isBulkPrinterAvailable [" + isBulkPrinterAvailable + "]");
       return ps;
   }

   private PrintService getBulkPrinter(String bulkPrinterName) {
       PrintService ps = PrintServiceMatcher.findPrinter(bulkPrinterName);
       if (ps == null) {
           log.warning("Bulk Printer not installed");

           return null;
       }

       // Every attribute is logged before the accepting-jobs check.
       Attribute[] attrs = ps.getAttributes().toArray();
        for (int i = 0; i < attrs.length; i++) {
           log.info("\t" + attrs[i].getName() + ": " + attrs[i]);
        }

       PrinterIsAcceptingJobs printerIsAcceptingJobs = ps.getAttribute(
               PrinterIsAcceptingJobs.class);
       // A service without this attribute is treated as offline and rejected.
       if (printerIsAcceptingJobs == null) {
           log.warning("Bulk Printer not online");
           return null;
       }

       if (printerIsAcceptingJobs == PrinterIsAcceptingJobs.ACCEPTING_JOBS) {
           return ps;
       } else {
           log.warning("Bulk Printer is not accepting jobs");
       }

       return null;
   }

   public boolean isAvailable(){
      boolean result = false;
      try {
        TerminalFactory factory = TerminalFactory.getDefault();
        CardTerminals terminalList = factory.terminals();
        // The result is true as soon as at least one terminal is listed, whatever its name.
        if(terminalList != null && terminalList.list() != null && terminalList.list().size() > 0){
              result = true;
        }

      } catch (CardException ex) {
         ex.printStackTrace(System.out);
      }
      return result;
   }


}
