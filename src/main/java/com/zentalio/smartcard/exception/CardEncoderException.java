/*
 * Checked exception for card encoding failures that can carry a numeric reason code.
 */
package com.zentalio.smartcard.exception;

public class CardEncoderException extends Exception
{
	private static final long serialVersionUID = 4534769852754553652L;
	/**
	 * Stays 0 unless the message-and-code constructor is used, so a 0 from getReasonCode cannot be
	 * told apart from an explicit code of 0.
	 */
	private int reasonCode = 0;

	public CardEncoderException(String message)
	{
		super(message);
	}

	public CardEncoderException(String message, int code)
	{
		super(message);
		reasonCode = code;
	}

	public CardEncoderException(Throwable cause)
	{
		super(cause);
	}

	public CardEncoderException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	public int getReasonCode()
	{
		return reasonCode;
	}

}
