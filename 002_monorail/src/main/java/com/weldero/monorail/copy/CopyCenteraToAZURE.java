package com.weldero.monorail.copy;

import com.filepool.fplibrary.FPLibraryException;
import com.weldero.monorail.common.CopiedValues;
import com.weldero.monorail.common.CopyParams;
import com.weldero.monorail.common.InputParameters;
import com.weldero.monorail.storage.IStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * ICopy implementation for a Centera source and an Azure target.
 */
public class CopyCenteraToAZURE implements ICopy{

	@Override
	public List<CopiedValues> copy(IStorage sourceStorage, IStorage targetStorage, ArrayList<CopyParams> payload, InputParameters params) throws FPLibraryException, Exception {
		return null;
	}

}
