/*
 * Example transform that works only in combo mode: applyTypeTransform always throws, and the work
 * happens in applyComboTransform, which edits the current object's attributes through the
 * inherited helpers. init must run first, since it reads the old and new type names from javaParam
 * and builds findParentFolders, the SQL lookup mapper that applyComboTransform applies last. Both
 * type names start as "undefined", and hasNameChange and the two name getters read them. deInit
 * only logs.
 */
package com.weldero.monorail.tools.transform.javasample;

import com.mongodb.DB;
import com.mongodb.DBObject;
import com.weldero.monorail.api.EMAFactory;
import com.weldero.monorail.tools.transform.ConditionalMultiDBLookupWithCacheMapper;
import com.weldero.monorail.tools.transform.IComboDBMapper;
import com.weldero.monorail.tools.transform.JavaTypeTransform;
import com.weldero.monorail.tools.transform.TransformException;
import com.weldero.monorail.tools.transform.ValueMapperException;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SampleJavaTypeTransform is an example class
 * showing Java usage of the JavaTypeTransform 
 */
public class SampleJavaTypeTransform extends JavaTypeTransform 
	{
	Logger logger = LogManager.getLogger(this.getClass());
	String oldType = "undefined";
	String newType = "undefined";	
	
	/**
	 * Created in init and null until then, so applyComboTransform relies on init having run.
	 */
	ConditionalMultiDBLookupWithCacheMapper findParentFolders;	

	@Override
	public String getOldTypeName()
	    {
	    return oldType;
	    }

	@Override
	public String getNewTypeName()
	    {
	    return newType;
	    }


	@Override
	public boolean applyTypeTransform(DB db, DBObject dbo, boolean bRepeating) throws TransformException
		{
		// Always throws, so a caller using type mode gets a TransformException naming this class.
		throw new TransformException("Only combo transform mode is supported by " + this.getClass().getName());		
		}

    @Override
    public boolean applyComboTransform()
        {
        // Stays true unless the final mapper step fails; every attribute edit before it is kept
        // either way.
        boolean retcode = true;
        
        logger.info("Processing object: " + getString("r_object_id"));

        setString("title", "Transformed by EMA");
        
        setDate("r_modify_date", getDate("r_creation_date"));

        copy("r_object_id", "dummy_id");
        
        if(isNull("r_object_id"))
        	{
        	logger.error("record dont have r_object_id");
        	}
        
        if(containsField("r_lock_owner") && isNullDateValue("0001/01/01 00:00:00"))
        	{
        	logger.info("Date is null");
        	}
        
        if(equals("r_object_id", "0900138a80006d0c"))
        	{
        	logger.info("fewww.., we found the object");
        	}
        
        singleToRepeating("title","divided_title" , ",");
        singleToRepeating("title","divided_title");

        repeatingToSingle("r_version_label","complete_version_labels", true, ",");
        repeatingToSingle("r_version_label","complete_version_labels");        
        
        truncate("authors");
		appendString("authors", "Jane Example");
		appendString("authors", "John Sample");
		appendString("authors", "Alex Placeholder");
				
		//Add keywords
		appendString("keywords", "Added by EMA-Transform");
		
		appendString("all_object_names", getString("object_name"));
		
		createRelation("dm_bof_dependencies", "0b0013898000078d", "0b00138980000787", true);

		createDocument("testDoc");
		
		// Joins the version labels with ", ", so ["1.0", "CURRENT"] becomes "1.0, CURRENT" and an
		// empty list gives an empty string.
		StringBuffer all_labels = new StringBuffer();
		ArrayList<String> labelList = getValues("r_version_label");
		for (int i = 0; i < labelList.size(); i++) {		
			if (i != 0) {
				all_labels.append(", ");
			}
			all_labels.append(labelList.get(i));

		}
		
		setString("all_labels", all_labels.toString());
    
		//Finally enrich the object with list of parent folder names
		try
			{
			mapCombo((IComboDBMapper)findParentFolders);
			}
		catch(ValueMapperException vme)
			{
			logger.error("Error mapping DB values", vme);
			// The earlier edits are already on the object, so only this return value reports the
			// failed lookup.
			retcode = false;
			}
        return retcode;
        }


	@Override
	public boolean hasNameChange()
	    {
	    // True only after init has read two different names; before init both are "undefined", so
	    // this is false.
	    return !oldType.equals(newType);
	    }

	@Override
	public boolean hasMultipleTargets()
	    {
	    return false;
	    }
	
	
    @Override
    public void deInit()
        {
    	logger.info("All done!");
        }

	@Override
	public void init(EMAFactory f, String javaParam)
	    {
		String[] types;
		// javaParam holds "oldType,newType"
		types = javaParam.split(",");
		// split gives one element when javaParam has no comma, so reading types[1] then throws
		// ArrayIndexOutOfBoundsException; extra comma-separated parts are ignored.
		oldType = types[0];
		newType = types[1];
		
		//Initialize findParentFolders mapper DB settings
		findParentFolders = new ConditionalMultiDBLookupWithCacheMapper();
		
		try
			{
			findParentFolders.init("com.microsoft.sqlserver.jdbc.SQLServerDriver", "jdbc:sqlserver://127.0.0.1:1433;" + "databaseName=DM_test1_docbase", "sa", "<password>", 
					oldType, 
		            "SELECT object_name, object_name FROM dm_folder_sp WHERE r_object_id IN (SELECT i_folder_id FROM dm_document_rp WHERE r_object_id = ?)", "r_object_id", 
		            "dummy", "parent_folder_names", "NULL");
			
			}
		catch(ValueMapperException vme)
			{
			// A failed mapper setup is only logged, so init still returns normally.
			logger.error("Error initializing DB mapper", vme);						
			}
	    }
	}
