/*
 * Mapper that ignores its configuration and returns null for every property, whatever the object
 * holds.
 */
package com.weldero.monorail.tools.transform;

import com.mongodb.DB;
import com.mongodb.DBObject;

import java.util.Properties;

public class NullValueMapper extends AbstractPropertyValueMapper {

	@Override
	public void init(Properties props, String propertyPrefix)
			throws ValueMapperException {

		//do nothing, we want nulls
	}

	@Override
	public String mapValue(DB db, DBObject dbo, String propName)
			throws ValueMapperException {

		return null;
	}
}
