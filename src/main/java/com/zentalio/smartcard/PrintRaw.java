/*
 * Prints a byte array as one autosensed document on the given PrintService and blocks the caller
 * until the job ends. A one-count latch is released by whichever of the four listener callbacks
 * fires first. Any later callback counts down a latch already at zero, which does nothing.
 */
package com.zentalio.smartcard;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.CountDownLatch;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.event.PrintJobAdapter;
import javax.print.event.PrintJobEvent;

/**
 * Sends raw printer command bytes to a printer and waits until the printer is done with them.
 */
public class PrintRaw {

    public static void print(PrintService printService, byte[] commandBytes)
            throws PrintException, UnsupportedEncodingException, InterruptedException {
        DocPrintJob job = printService.createPrintJob();
        final CountDownLatch done = new CountDownLatch(1);
        job.addPrintJobListener(new PrintJobAdapter() {
            @Override
            public void printJobCompleted(PrintJobEvent pje) {
                done.countDown();
            }

            @Override
            public void printJobFailed(PrintJobEvent pje) {
                done.countDown();
            }

            @Override
            public void printJobCanceled(PrintJobEvent pje) {
                done.countDown();
            }

            @Override
            public void printJobNoMoreEvents(PrintJobEvent pje) {
                done.countDown();
            }
        });
        // The listener is attached before print is called, so an event raised during the call is
        // not lost. A failed or canceled job still returns normally.
        job.print(new SimpleDoc(commandBytes, DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null);
        done.await();
    }
}
