/*
 * Builds a Transfer bean from a TransferFile by copying twelve fields through matching getters and
 * setters. Nothing is converted, checked or defaulted along the way. The converter holds no state,
 * so one instance can serve any number of calls.
 */
package com.zentalio.smartcard.desfire.converter;

import com.zentalio.smartcard.bean.Transfer;
import com.zentalio.smartcard.desfire.file.TransferFile;

public class TransferConverter {

	/**
	 * A null transferFile fails at the first getter. The file's size, CRC, version and access
	 * rights are not copied into the bean.
	 */
	public Transfer createTransferBean(TransferFile transferFile) {
		
		Transfer transfer = new Transfer();
		
		transfer.setDesignator(transferFile.getDesignator());
		transfer.setSourceZone(transferFile.getSourceZone());
		transfer.setDestinationZone(transferFile.getDestinationZone());
		transfer.setExpirationTime(transferFile.getExpirationTime());
		transfer.setOriginatingRoute(transferFile.getOriginatingRoute());
		transfer.setOriginatingDirection(transferFile.getOriginatingDirection());
		transfer.setOriginatingFarePaid(transferFile.getOriginatingFarePaid());
		transfer.setLatestFarePaid(transferFile.getLatestFarePaid());
		transfer.setLatestRoute(transferFile.getLatestRoute());
		transfer.setLatestDirection(transferFile.getLatestDirection());
		transfer.setRideCount(transferFile.getRideCount());
		transfer.setStartTime(transferFile.getStartTime());
		
		return transfer;
	}
	
}
