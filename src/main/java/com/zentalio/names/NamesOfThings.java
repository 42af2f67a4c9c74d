package com.zentalio.names;

/**
 *
 * Container for names of things that are system specific.
 * These variables are STATIC, they will not save Object State.
 *
 */
public class NamesOfThings {

    /**
     * Static and mutable: a setter on any instance changes the name for the whole process.
     */
    public static String PRINTER_NAME = "DTC4500e";

    // Tap and Go Card Readers
    public static String ENC_5427 = "HID OMNIKEY 5427 CK"; // Omnikey 5427
    public static String ENC_5321 = "OMNIKEY CardMan 5x21-CL 0"; // Omnikey 5321
    public static String ENC_1252 = "ACS ACR1252 1S CL Reader PICC 0"; // ACR1252

   /**
    * Changes the name used by later lookups, but CardTerminalFacade.bulkPrinterNames keeps the
    * value captured when that class was loaded.
    */
   public void setPrinterName(String name){
      PRINTER_NAME = name;
    }

   public void setPrinterDTC4500() {
      PRINTER_NAME = "DTC4500e";
    }
   public void setPrinterHDP5000() {
      PRINTER_NAME = "HDP5000";
    }

}
