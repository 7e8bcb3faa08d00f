package com.weldero.monorail.tools.transform;

import com.weldero.monorail.api.status.StatusSingleton;
import com.weldero.monorail.commons.EMAUIConstants;

/**
 * ValueMapperException to be thrown when errors occur
 * in transformation of property values
 * 
 */
public class ValueMapperException extends java.lang.Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Constructing this posts the message to the shared status object, if one was made, as an
     * error, even if the exception is never thrown.
     */
    public ValueMapperException(String s)
    {
        super(s);
        if (StatusSingleton.getStatusSingletonObject() != null) StatusSingleton.getStatusSingletonObject().updateStatus(EMAUIConstants.STATUS_ERROR, s);
    }

    
}
