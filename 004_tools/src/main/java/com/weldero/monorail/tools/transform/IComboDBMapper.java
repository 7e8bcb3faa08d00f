package com.weldero.monorail.tools.transform;

import com.mongodb.DB;
import com.mongodb.DBObject;
import com.weldero.monorail.api.attributes.RepeatingAttributeSet;

/** Interface implemented in classes wishing to manipulate attribute values
 * contained in a DBObject, like changing the value.
 */
public interface IComboDBMapper {

    /**
     * Like the single-object mapValue, but the object's repeating attribute set is also passed in.
     * Returns the value for propName.
     */
    public String mapValue(DB db, DBObject dbo, String propName, RepeatingAttributeSet repeatingAttributes) 
    throws ValueMapperException;

}
