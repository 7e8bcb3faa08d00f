package com.weldero.monorail.tools.transform;

import com.mongodb.DB;
import com.mongodb.DBObject;
import com.weldero.monorail.api.attributes.RepeatingAttributeSet;
import com.weldero.monorail.api.util.PropertyUtility;

import java.util.ArrayList;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Transformation functions for old to new type. In addition to providing a new
 * name to a type, it allows for mapping of properties: - by name (renaming of
 * properties) - by value - by value (from a list of values) - by value (value
 * computed from a given (source) properties value by extracting a sub-string)
 * - by definition (if property does not exist)
 * 
 */
public class TypeMapping implements ITypeTransform
{
    Mapping typeName; // simple values only so Mapping is adequate

    ArrayList<PropertyMapping> propertyMap = new ArrayList<PropertyMapping>();

    Logger lgr = LogManager.getLogger(getClass());

    /**
     * Set by load when the new type name contains a comma.
     */
    boolean bHasMultipleTargets = false;

    /**
     * Initialize from propertyfile
     * 
     * @param propsFile
     * @throws ValueMapperException
     *             if the properties cannot be loaded
     */
    public void init(String propsFile) throws ValueMapperException
    {
        // typeName must exist before load, because load only calls setters on it; only this method
        // creates it.
        Properties props = PropertyUtility.readFromFile(propsFile);
        typeName = new Mapping(null, null);

        try
        {
            load(props);
        } catch (Exception exc)
        {
            exc.printStackTrace();
            throw new ValueMapperException(
                    "Could not initialize properties file: " + exc.getMessage());
        }
    }

    /* (non-Javadoc)
     * @see com.weldero.monorail.tools.transform.ITypeTransform#getNewTypeName()
     */
    @Override
    public String getNewTypeName()
    {
        return typeName.getNewValue();
    }

    /* (non-Javadoc)
     * @see com.weldero.monorail.tools.transform.ITypeTransform#getOldTypeName()
     */
    @Override
    public String getOldTypeName()
    {
        return typeName.getOldValue();
    }

    /* (non-Javadoc)
     * @see com.weldero.monorail.tools.transform.ITypeTransform#hasNameChange()
     */
    @Override
    public boolean hasNameChange()
    {
        return typeName.hasValueChange();
    }

    /* (non-Javadoc)
     * @see com.weldero.monorail.tools.transform.ITypeTransform#hasMultipleTargets()
     */
    @Override
    public boolean hasMultipleTargets()
    {
        return bHasMultipleTargets;
    }

    public void addPropertyMapping(PropertyMapping pm)
    {
        propertyMap.add(pm);
    }

    public boolean hasPropertyMappings()
    {
        return propertyMap.size() > 0;
    }

    /**
     * Linear search in load order. The first match wins, later duplicates are never returned, and
     * null means no mapping.
     */
    public PropertyMapping getMappingForOldPropertyName(String pname)
    {
        for (PropertyMapping pm : propertyMap)
        {
            if (pm.getOldPropertyName().equals(pname))
            {
                return pm;
            }
        }
        return null;
    }

    public PropertyMapping getMappingForNewPropertyName(String pname)
    {
        for (PropertyMapping pm : propertyMap)
        {
            if (pm.getNewPropertyName().equals(pname))
            {
                return pm;
            }
        }
        return null;
    }

    /**
     * Returns the live list, so changes made through it change this mapping.
     */
    public ArrayList<PropertyMapping> getPropertyMappings()
    {
        return propertyMap;
    }

    public void load(String fileName) throws Exception
    {
        load(PropertyUtility.readFromFile(fileName));
    }

    public void load(Properties props) throws Exception
    {
        typeName.setOldValue(props.getProperty("oldname"));
        typeName.setNewValue(props.getProperty("newname"));
        // Example: newname "a,b" counts as multiple targets. A missing newname makes this throw,
        // which init wraps.
        bHasMultipleTargets = getNewTypeName().contains(",");

        // Required. Indices 0 to propcount-1 are read and higher indices are ignored; a missing
        // old or new name aborts the load.
        int propCount = Integer.parseInt(props.getProperty("propcount"));

        // load properties
        for (int ix = 0; ix < propCount; ix++)
        {
            PropertyMapping pm = new PropertyMapping();

            pm.setOldPropertyName(props.getProperty("prop." + ix + ".oldname"));
            pm.setNewPropertyName(props.getProperty("prop." + ix + ".newname"));
            if (pm.getOldPropertyName() == null
                    || pm.getNewPropertyName() == null)
                throw new ValueMapperException(
                        "old/new property name invalid for property mapping:"
                                + ix);

            // Optional; without it the mapping keeps the default mode of PropertyMapping.
            String mode = props.getProperty("prop." + ix + ".mode");
            if (mode != null)
                pm.setMode(mode);

            String mapperClassName = props.getProperty("prop." + ix
                    + ".mapperclass");

            if (mapperClassName != null)
            {
                try
                {
                    // The class needs a public no-argument constructor and must extend
                    // AbstractPropertyValueMapper. Its keys are read under "prop.<ix>", e.g.
                    // "prop.0.function".
                    AbstractPropertyValueMapper mapper = (AbstractPropertyValueMapper) Class.forName(
                            mapperClassName).newInstance();
                    mapper.init(props, "prop." + ix);
                    pm.setMapper(mapper);
                } catch (Exception exc)
                {
                    exc.printStackTrace();
                    // The cause is only printed; the message carries just the index.
                    throw new Exception(
                            "Error parsing transform configuration file for index="
                                    + ix + "!");
                }
            }
            addPropertyMapping(pm);
        }
    }

    // process either single or repeating values
    /* (non-Javadoc)
     * @see com.weldero.monorail.tools.transform.ITypeTransform#applyTypeTransform(com.mongodb.DB, com.mongodb.DBObject, boolean)
     */
    @Override
    public boolean applyTypeTransform(DB db, DBObject spDboTr, boolean bRepeating)
            throws TransformException
    {
        boolean ok = true;
        String value;
        for (PropertyMapping pm : getPropertyMappings())
        {
            lgr.debug("Mapping property: " + pm.getNewPropertyName());
            // A field present in the document is mapped in both passes. A mapping whose mode
            // matches this pass runs even when the field is absent, yielding a null value unless
            // the mapper supplies one.
            if (spDboTr.containsField(pm.getOldPropertyName())
                    || pm.isModeRepeating() == bRepeating)
            {
                // Old values must be strings; any other type fails this cast.
                value = (String) spDboTr.get(pm.getOldPropertyName());
                lgr.debug("old value=" + value);

                if (pm.hasMapper())
                    value = pm.getValue(db, spDboTr, pm.getOldPropertyName());

                lgr.debug("mapped value=" + value);
                if (pm.hasPropertyNameChange())
                {
                    // property name needs to be changed so remove old property
                    lgr.debug("changing property name to "
                            + pm.getNewPropertyName());
                    // The old field is dropped and the value is stored under the new name, even
                    // when it is null.
                    spDboTr.removeField(pm.getOldPropertyName());
                    spDboTr.put(pm.getNewPropertyName(), value);
                }
                else // name does not change, value is overwritten
                {
                    if (lgr.isDebugEnabled())
                        lgr.debug("replacing existing value for " + pm.getOldPropertyName());
                    spDboTr.put(pm.getOldPropertyName(), value);
                }
            }
        }
        // Always true; failures surface only as exceptions.
        return ok;
    }

    /* (non-Javadoc)
     * @see com.weldero.monorail.tools.transform.ITypeTransform#deInit()
     */
    @Override
    public void deInit()
    {
        
        // Only mappings that have a mapper are de-initialized.
        for (PropertyMapping pm : propertyMap)
        {
            if (pm.hasMapper())
                pm.deInit();
        }
    }


    /* (non-Javadoc)
     * @see com.weldero.monorail.tools.transform.ITypeTransform#applyTypeTransform(com.mongodb.DB, com.mongodb.DBObject, com.weldero.monorail.api.attributes.RepeatingAttributeSet, boolean)
     */
    @Override
    public boolean applyTypeTransform(DB db, DBObject dbo,
            RepeatingAttributeSet rptg, boolean bRepeating) throws TransformException
    {
        // Property-file mappings change the single values; the repeating set is kept as it is.
        return applyTypeTransform(db, dbo, bRepeating);
    }
}
