/*
 * Plain version-1 journal record that uses the shared layout with no transaction type preset.
 */
package com.zentalio.accountbased.desfire.file.v1;

public class CommonJournalFileV1 extends JournalFileBaseV1 {

	public CommonJournalFileV1() {
	}

	public CommonJournalFileV1(final byte[] bytes) {
		super(bytes);
	}
}
