/*
 * Copies a configured list of fields within each document. init reads propcount source/target name
 * pairs, and mapValue copies each source field's value to its target field, then returns the
 * requested property's value.
 */
package com.weldero.monorail.tools.transform;

import com.mongodb.DB;
import com.mongodb.DBObject;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;

public class CopyPropertyListMapper extends AbstractPropertyValueMapper {

	String [] _sourceProps = null;
	String [] _targetProps = null;
	
	@Override
	public void init(Properties props, String propertyPrefix) throws ValueMapperException {
		try {
			int count = Integer.parseInt(props.getProperty(propertyPrefix+".propcount"));
			_sourceProps = new String[count];
			_targetProps = new String[count];
			for (int i = 0; i < count; ++i) {
				_sourceProps[i] = props.getProperty(propertyPrefix+".name."+i+".source");
				_targetProps[i] = props.getProperty(propertyPrefix+".name."+i+".target");
				if (_sourceProps[i]==null|| _targetProps[i]==null) throw new Exception ("Source and/or Target property name undefined!");
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			throw new ValueMapperException("Copy Property Mapper config incomplete or incorrect!");
		}
	}	// end of init
	
	
	@Override
	public String mapValue(DB db, DBObject dbo, String propName) throws ValueMapperException {
		// Pairs run in index order, so with pair 0 a→b and pair 1 b→c, field c gets a's value.
		for (int i = 0; i < _sourceProps.length; ++i) {
			LogManager.getLogger(CopyPropertyListMapper.class).debug("Property["+i+"] copied from '"+_sourceProps[i]+"' to '"+_targetProps[i]+"', value="+dbo.get(_sourceProps[i]),null,null);
			dbo.put(_targetProps[i], dbo.get(_sourceProps[i]));
		}
		// Read after the copies, so a propName that is also a target returns the copied value.
		return (String)dbo.get(propName);
	}
	
	
}	// end of class
