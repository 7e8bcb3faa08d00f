package com.weldero.monorail.tools.transform;

import com.mongodb.DB;
import com.mongodb.DBObject;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract Value transformer
 */
public abstract class AbstractPropertyValueMapper {
  /**
   * Initialize this mapper
   * @param props
   * @throws ValueMapperException 
   */
  public abstract void init(Properties props, String propertyPrefix)throws ValueMapperException;

  /**
   * Map a property value
   * @param db
   * @param dbo
   * @param propName
   * @return
   * @throws ValueMapperException
   */
  public abstract String mapValue(DB db, DBObject dbo, String propName)throws ValueMapperException;
  
  
  /**
   * The default only logs that no cleanup is defined; subclasses needing cleanup override it.
   */
  public void deInit()
  {
    Logger log=LogManager.getLogger(this.getClass());
    log.info("No specific deInit() defined for: " + this.getClass().getName());
  }
}
