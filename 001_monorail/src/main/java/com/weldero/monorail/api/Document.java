/*
 * A SysObject whose default type is dm_document.
 */
package com.weldero.monorail.api;

public class Document extends SysObject {

	protected Document(EMAFactory mhlpr) {
		super(mhlpr);
	}
	
	@Override
	public String getDefaultType() {
		return "dm_document";
	}

}
