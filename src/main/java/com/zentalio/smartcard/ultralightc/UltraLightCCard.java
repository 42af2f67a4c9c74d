/*
 * Groups the parsed files of one Ultralight C card (serial number, card properties, a list of
 * product files, journal and printed ID) so they travel as one object. Each field starts null and
 * changes only through its setter, which stores the value without checks.
 */
package com.zentalio.smartcard.ultralightc;

import com.zentalio.smartcard.ultralightc.file.CardPropertiesFile;
import com.zentalio.smartcard.ultralightc.file.JournalFile;
import com.zentalio.smartcard.ultralightc.file.ProductFile;
import com.zentalio.smartcard.ultralightc.file.SerialNumberFile;

import java.util.List;

public class UltraLightCCard
{
	private SerialNumberFile serialNumberFile;
	private CardPropertiesFile cardPropertiesFile;
	/**
	 * The list is stored and returned by reference, so a caller's changes through getProductFile
	 * show up in this card.
	 */
	private List<ProductFile> productListFile;
	private JournalFile journalFile;
	/**
	 * Fully qualified because this package declares its own PrintedIDFile interface, which a plain
	 * name would resolve to instead.
	 */
	private com.zentalio.smartcard.ultralightc.file.PrintedIDFile printedIDFile;
	
	public SerialNumberFile getSerialNumberFile()
	{
		return serialNumberFile;
	}
	public void setSerialNumberFile(SerialNumberFile serialNumberFile)
	{
		this.serialNumberFile = serialNumberFile;
	}
	public CardPropertiesFile getCardPropertiesFile()
	{
		return cardPropertiesFile;
	}
	public void setCardPropertiesFile(CardPropertiesFile cardPropertiesFile)
	{
		this.cardPropertiesFile = cardPropertiesFile;
	}
	public List<ProductFile> getProductFile()
	{
		return productListFile;
	}
	public void setProductFile(List<ProductFile> productListFile)
	{
		this.productListFile = productListFile;
	}
	public JournalFile getJournalFile()
	{
		return journalFile;
	}
	public void setJournalFile(JournalFile journalFile)
	{
		this.journalFile = journalFile;
	}
	public com.zentalio.smartcard.ultralightc.file.PrintedIDFile printedIDFile()
	{
		return printedIDFile;
	}
	public void setPrintedIDFile(com.zentalio.smartcard.ultralightc.file.PrintedIDFile printedIDFile)
	{
		this.printedIDFile = printedIDFile;
	}
	
}
