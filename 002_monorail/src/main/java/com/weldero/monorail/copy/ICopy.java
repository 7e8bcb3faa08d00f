/*
 * Defines the contract for copying a batch of payload entries from a source store to a target
 * store. The result is the list of entries that failed, and the implementations here also queue
 * results for the database update thread in full mode.
 */
package com.weldero.monorail.copy;

import com.filepool.fplibrary.FPLibraryException;
import com.weldero.monorail.common.CopiedValues;
import com.weldero.monorail.common.CopyParams;
import com.weldero.monorail.common.InputParameters;
import com.weldero.monorail.storage.IStorage;

import java.util.ArrayList;
import java.util.List;

public interface ICopy {
	public List<CopiedValues> copy(IStorage sourceStorage, IStorage targetStorage, ArrayList<CopyParams> payload, InputParameters params) throws FPLibraryException, Exception;
}
