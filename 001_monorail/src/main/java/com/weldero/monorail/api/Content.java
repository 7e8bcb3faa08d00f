/*
 * Holds one content record as two attribute sets, single-valued (sngl) and repeating (rptg), which
 * the setters fill and write persists to MongoDB. Every constructor links the factory connection
 * and seeds both sets through initDefaults before applying its own values, so its later setters
 * override those defaults. write inserts a tracking row into the load collection, then one merged
 * row into dmr_content_sp, then one dmr_content_rp row per value index of the repeating attributes
 * and content attributes.
 */
package com.weldero.monorail.api;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.weldero.monorail.api.attributes.RepeatingAttributeSet;
import com.weldero.monorail.api.attributes.SingleAttributeSet;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class Content extends AbstractObject {
	
	/**
	 * Shared formatter that initDefaults uses to stamp set_time with the construction time.
	 */
	static SimpleDateFormat dctmFrmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	static final String DEFAULT_STORAGE_AREA = "default";
	
	static final String DEFAULT_PAGE_MODIFIER = " ";

	/**
	 * storage area id
	 */
	String storageArea = DEFAULT_STORAGE_AREA;
	
	String pageModifier = DEFAULT_PAGE_MODIFIER;

	/**
	 * Content attributes are written by index, so attribute i lands in the same repeating row as
	 * the i-th value of each repeating attribute.
	 */
	List<ContentAttribute> attr = new ArrayList<ContentAttribute>();
	
	SingleAttributeSet sngl = new SingleAttributeSet();
	RepeatingAttributeSet rptg = new RepeatingAttributeSet();
	
	public Content(EMAFactory emaf)
	{
		// parentConn must be assigned before initDefaults, which reads the factory's reusable
		// attribute maps through it.
		parentConn = emaf;
		setDBConnection(emaf._db);
		
		initDefaults();
	}
	
	
	protected Content(EMAFactory emaf, String fileName, long size)
	{
		parentConn = emaf;
		setDBConnection(emaf._db);
		initDefaults();
		setFileName(fileName);
		setSize(size);
		// Each construction draws a new object id from the factory.
		setObjectId(parentConn.getContentId());
		setStorageArea(DEFAULT_STORAGE_AREA);
		
	}

	protected Content(EMAFactory emaf, String fileName, long size, String storageArea) {
		parentConn = emaf;
		setDBConnection(emaf._db);
		initDefaults();
		setFileName(fileName);
		setSize(size);
		setObjectId(parentConn.getContentId());
		setStorageArea(storageArea);
	}
	
	/**
	 * Constructor when contents are already in DB
	 * @param emaf
	 * @param size
	 * @param contentAddress
	 * @param format
	 */
	public Content(EMAFactory emaf, long size, String contentAddress, String format)
	{
		parentConn = emaf;
		setDBConnection(emaf._db);
		initDefaults();
		setContents(contentAddress);
		setSize(size);
		setObjectId(parentConn.getContentId());
		setFormat(format);
		
	}
	
	/**
	 * Constructor when contents are already in DB
	 * @param emaf
	 * @param size
	 * @param contentAddress
	 * @param format
	 * @param storageArea
	 */
	public Content(EMAFactory emaf, long size, String contentAddress, String format, String storageArea)
	{
		parentConn = emaf;
		setDBConnection(emaf._db);
		initDefaults();
		setContents(contentAddress);
		setSize(size);
		setObjectId(parentConn.getContentId());
		setFormat(format);
		setStorageArea(storageArea);
		// Content already in the database gets data ticket "1", while the file-based constructors
		// set "unassigned".
		setDataTicket(1L);
		
	}

	public Content(EMAFactory emaf, File ofFile, String format) {
		parentConn = emaf;
		setDBConnection(emaf._db);
		initDefaults();
		setFileName(ofFile.getAbsolutePath());
		setSize(ofFile.length());		
		setObjectId(parentConn.getContentId());
		setFormat(format);
		setDataTicket("unassigned");  
	}

	public Content(EMAFactory emaf, File ofFile, String format, String storageArea) {
		parentConn = emaf;
		setDBConnection(emaf._db);
		initDefaults();
		setFileName(ofFile.getAbsolutePath());
		setSize(ofFile.length());		
		setObjectId(parentConn.getContentId());
		setFormat(format);
		setStorageArea(storageArea);
		setDataTicket("unassigned");
	}

	/**
	 * Copies the factory's reusable single and repeating values first, then overrides storage
	 * area, page modifier and page, and records the creation time as set_time.
	 */
	protected void initDefaults() {
		
		
		sngl.putAll(this.parentConn.getReusableSpDbo());
		rptg.putAll(this.parentConn.getReusableRpDbo());
		
		this.setStorageArea(DEFAULT_STORAGE_AREA);
		this.setPageModifier(DEFAULT_PAGE_MODIFIER);
		this.setPage(0);
		sngl.put("set_time",dctmFrmt.format(Calendar.getInstance().getTime()));
	}
	
	public long getSize() {
		// Parses the stored string, so it relies on setSize or a seeded value having put a number
		// under full_content_size.
		return Long.parseLong(sngl.get("full_content_size"));
	}
	public void setSize(long size) {
		// Both size attributes always get the same value, for example 2048 stores "2048" twice.
		sngl.put("full_content_size",""+size);
		sngl.put("content_size",""+size);
	}
	
	public String getFileName() {
		return sngl.get("contentFileName");
	}
	
	public void setFileName(String fileName) {
		sngl.put("contentFileName",fileName);
		sngl.put("set_file",fileName);
	}

	public String getStorageArea() {
		return sngl.get("storageArea");
	}

	public void setStorageArea(String storageArea) {
		// A null area falls back to "default".
		if (storageArea == null)
		{
			sngl.put("storageArea",DEFAULT_STORAGE_AREA);
		}
		else
		{	
			sngl.put("storageArea",storageArea);
		}
	}
	
	public ArrayList<String> getPageModifier() {
		return rptg.getValueList("page_modifier");
	}
	
	public void setPageModifier(String pageModifier) {
		if (pageModifier == null)
		{	
			rptg.put("page_modifier", DEFAULT_PAGE_MODIFIER);
		}
		else
		{
			rptg.put("page_modifier", pageModifier);
		}
	}
	public String getFormat() {
		return sngl.get("full_format");
	}

	public void setFormat(String format) {
		sngl.put("full_format",format);
		// The format name is kept both as the single value full_format and in the repeating
		// i_full_format list.
		rptg.put("i_full_format", format);
	}
	
	public String getDataTicket() {
		return sngl.get("data_ticket");
	}

	public void setDataTicket(String dataTicket) {
		sngl.put("data_ticket",dataTicket);
	}
	
	public void setDataTicket(long dataTicketLong) {
		setDataTicket(""+dataTicketLong);
	}

	public String getContents() {
		return sngl.get("i_contents");
	}
	
	public void setContents(String contents) {
		sngl.put("i_contents",contents);
	}
	

	public List<ContentAttribute> getAttr() {
		return attr;
	}

	public void setAttr(ContentAttribute[] arrayAttr) {
		// Arrays.asList gives a fixed-size list backed by the array, so later adds to the returned
		// list are not possible.
		attr =   Arrays.asList(arrayAttr);
	}
	public void setAttr(List<ContentAttribute> attr) {
		this.attr =  attr;
	}
	
	public boolean hasContentAttributes() {
		return attr.size()>0;
	}

	public boolean isRendition() {
		// Any stored value other than exactly "0" counts as a rendition.
		return !sngl.get("rendition").equals("0");
	}


	public void setRendition(int r) {
		sngl.put("rendition",""+r);
		rptg.put("i_rendition",""+r);
		
	}


	public int getRendition() {
		return Integer.parseInt(sngl.get("rendition"));
	}


	public void setParentId(String parentId)
	{
		rptg.put("parent_id",parentId);
	}
	
	public void setParentId(String[] parentId)
	{
		rptg.put("parent_id",parentId);
	}
	

	public void setParentId(ArrayList<String> parentId)
	{
		rptg.put("parent_id",parentId);
	}
	
	public ArrayList<String> getParentId()
	{
		return rptg.getValueList("parent_id");
	}
	
	private void setPage(int page) {
		rptg.put("page",page);
		
	}
	
	@Override
	public void write() {
		DB dbconn = getDBConnection();
		SimpleDateFormat dctmFrm2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		
		
		BasicDBObject contDbo = new BasicDBObject();

		contDbo.put("type","dmr_content");
		contDbo.put("objId",this.getObjectId());
		contDbo.put("status","extracted");
		contDbo.put("newObjId","unassigned");
		// Tracking record for the load collection, keyed by this object id, with a status of
		// extracted and no new id yet.
		dbconn.getCollection("load").insert(contDbo);

		//write the single-valued content row
		BasicDBObject contSpDbo=new	BasicDBObject();
		
		String format = null;
		// With no explicit format, the factory derives one from the file name, and that name is
		// also stored as full_format.
		if (getFormat()==null) {
			format = this.parentConn.getFormatForFileName(getFileName());
			contSpDbo.put("full_format",format);
		}
		else format = getFormat();
		
		// Storage area and format names are resolved to ids by the factory; i_format is added to
		// rptg here so the repeating rows below carry it.
		String saID=this.parentConn.getIDForStorageArea(getStorageArea());
		contSpDbo.put("storage_id",saID);
		String fID=this.parentConn.getIDForFormat(format);
		contSpDbo.put("format",fID);
		rptg.put("i_format",fID);
		
		// Later puts override earlier ones, so sngl values, put last, win over the reusable
		// factory values and the fixed keys above.
		contSpDbo.putAll(this.parentConn.getReusableSpDbo());
		contSpDbo.put("r_object_id",this.getObjectId());
		contSpDbo.put("i_partition","0");
		contSpDbo.put("contentFileName",this.getFileName());
        contSpDbo.putAll(sngl.asMap());
        // parent_count is the size of the parent_id list as returned with the true flag.
        contSpDbo.put("parent_count", ""+rptg.getValueList("parent_id", true).size());
		dbconn.getCollection("dmr_content_sp").insert(contSpDbo);	
			
		//Write repeating attributes, one row per value index
		int ix = 0;
		boolean rowHasEntries;
		int i_position = -1;
		DBCollection contRpColl = dbconn.getCollection("dmr_content_rp");	
		// Writes one row per value index: i_position runs -1, -2, … while ix runs 0, 1, …. With
		// two parent_id values and one page value, row -1 gets parent_id[0] and page[0], row -2
		// gets parent_id[1], and row -3 finds nothing, so it is neither inserted nor looped on.
		do {
			// The first row counts as having entries even when every list is empty, so at least
			// one repeating row is always inserted.
			rowHasEntries = (i_position == -1);
			BasicDBObject rpDbo= new BasicDBObject();
			rpDbo.put("r_object_id",this.getObjectId());
			rpDbo.put("__num_position",i_position);
			rpDbo.put("i_position",""+i_position);
		    i_position--;
		    rpDbo.put("i_partition","0");
		    
			for (String key : rptg.keySet()) {
				ArrayList<String> al = rptg.getValueList(key);
		        // Lists shorter than the current index simply contribute no key to this row.
		        if (ix >= al.size()) continue;
		        rpDbo.put(key,al.get(ix));
				rowHasEntries = true;
			}
			// Content attributes
			if (ix < attr.size()) {
				ContentAttribute cattr = attr.get(ix);
				rpDbo.put("content_attr_name", cattr.getName());
				rpDbo.put("content_attr_value",cattr.getStringValue());
				rpDbo.put("content_attr_num_value",""+cattr.getNumValue());
				// A missing date is written as the literal string NULLDATE.
				rpDbo.put("content_attr_date_value",cattr.getDateValue() == null?"NULLDATE":dtfmt.format(cattr.getDateValue()));
				rpDbo.put("content_attr_data_type",cattr.getDataType());
				rowHasEntries = true;
			}	
			// ix advances only when a row was inserted; an empty row ends the loop.
			if (rowHasEntries) {
		        contRpColl.insert(rpDbo);
				ix = ix + 1;
			}
		} while (rowHasEntries);
	}

	@Override
	public SingleAttributeSet getSingleAttrs() {
		return sngl;
	}



	@Override
	public RepeatingAttributeSet getRepeatingAttrs() {
		return rptg;
	}



	@Override
	public String getDefaultType() {
		return "dmr_content";
	}
}
