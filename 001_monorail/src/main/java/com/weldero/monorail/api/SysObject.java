package com.weldero.monorail.api;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.weldero.monorail.api.attributes.RepeatingAttributeSet;
import com.weldero.monorail.api.attributes.SingleAttributeSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Repository object held in memory with single and repeating attributes, folder links, primary
 * content, renditions and aspects. write() stores it in the load, <type>_sp and <type>_rp
 * collections.
 */
public class SysObject extends AbstractObject
{
	protected Content primaryContent = null;
	protected SingleAttributeSet sngl = new SingleAttributeSet();
	protected RepeatingAttributeSet rptg = new RepeatingAttributeSet();
	ArrayList<Folder> parentFolders = new ArrayList<Folder>();
	protected long vdcOrderNo = 0;
	protected String chronicleId;
	protected String antecedentId;
	ArrayList<Content> renditions = new ArrayList<Content>();
	ArrayList<Aspect> attachedAspects = new ArrayList<Aspect>();

	/**
	 * Protected constructor.
	 * 
	 * @param mhlpr
	 *            Reference to EMAFactory
	 */
	protected SysObject(EMAFactory mhlpr)
	{
		parentConn = mhlpr;
	}

	/**
	 * Set object single attribute value
	 * 
	 * @param propertyName
	 *            Attribute name
	 * @param propertyValue
	 *            String containing attribute value
	 */
	public void setSingleAttribute(String propertyName, String propertyValue)
	{
		// These three names go to dedicated fields and never into sngl through this method.
		// applySingleAttributeSet bypasses this routing and puts them straight into sngl.
		if (propertyName.equals("r_object_type"))
			setObjectType(propertyValue);
		else if (propertyName.equals("i_chronicle_id"))
			setChronicleId(propertyValue);
		else if (propertyName.equals("i_antecedent_id"))
			setAntecedentId(propertyValue);
		else
			sngl.put(propertyName, propertyValue);
	}

	/**
	 * Set object single attribute value as Date
	 * 
	 * @param propertyName
	 *            Attribute name
	 * @param propertyDateValue
	 *            Java Date containing object attribute value
	 */
	public void setSingleAttribute(String propertyName, Date propertyDateValue)
	{
		setSingleAttribute(propertyName, dtfmt.format(propertyDateValue));
	}

	/**
	 * Get object single attribute value
	 * 
	 * @param propertyName
	 *            Attribute name
	 * @return String containing single object attribute value
	 */
	public String getSingleAttribute(String propertyName)
	{
		// r_object_type, r_object_id, i_chronicle_id and i_antecedent_id are read from their
		// fields.
		if (propertyName.equals("r_object_type"))
			return getObjectType();
		else if (propertyName.equals("r_object_id"))
			return getObjectId();
		else if (propertyName.equals("i_chronicle_id"))
			return getChronicleId();
		else if (propertyName.equals("i_antecedent_id"))
			return getAntecedentId();
		else
			return sngl.get(propertyName);
	}

	/**
	 * Add repeating attribute value
	 * 
	 * @param propertyName
	 *            Attribute name
	 * @param propertyValue
	 *            String containing repeating object attribute value
	 */
	public void setRepeatingAttribute(String propertyName, String propertyValue)
	{
		rptg.put(propertyName, propertyValue);
	}

	/**
	 * Add repeating attribute value as Date
	 * 
	 * @param propertyName
	 *            Attribute name
	 * @param propertyDateValue
	 *            JavaDate containing repeating object attribute value
	 */
	public void setRepeatingAttribute(String propertyName, Date propertyDateValue)
	{
		rptg.put(propertyName, dtfmt.format(propertyDateValue));
	}

	/**
	 * Add repeating attribute values in bulk
	 * 
	 * @param propertyName
	 *            Attribute name
	 * @param propertyValues
	 *            Array of String objects containing repeating object attribute
	 *            values
	 */
	public void setRepeatingAttribute(String propertyName, String[] propertyValues)
	{
		rptg.put(propertyName, propertyValues);
	}

	/**
	 * Clear attribute values
	 * 
	 * @param propertyName
	 *            Attribute name
	 * 
	 */
	public void clearRepeatingAttribute(String propertyName)
	{
		rptg.clear(propertyName);
	}

	/**
	 * Apply values using defined SingleAttributeSet
	 * 
	 * @param values
	 *            SingleAttributeSet with attribute values
	 */
	public void applySingleAttributeSet(SingleAttributeSet values)
	{
		sngl.putAll(values.asMap());
	}

	/**
	 * Apply values using defined RepeatingAttributeSet
	 * 
	 * @param values
	 *            RepeatingAttributeSet with attribute values
	 */
	public void applyRepeatingAttributeSet(RepeatingAttributeSet values)
	{
		rptg.putAll(values.asMap());
	}

	/**
	 * Get single-value attributes as SingleAttributeSet
	 * 
	 * @return SingleAttributeSet
	 */
	public SingleAttributeSet getSingleAttributeSet()
	{
		return sngl;
	}

	/**
	 * Get repeating attributes as RepeatingAttributeSet
	 * 
	 * @return RepeatingAttributeSet
	 */
	public RepeatingAttributeSet getRepeatingAttributeSet()
	{
		return rptg;
	}

	/**
	 * Set version labels. Overrides any existing version labels.
	 * 
	 * @param versionLabels
	 *            Comma-separated list of version labels
	 */
	public void setVersionLabels(String versionLabels)
	{
		rptg.truncateValueList("r_version_label");
		// Spaces around each label are dropped: "1.1, CURRENT" yields "1.1" and "CURRENT".
		setRepeatingAttribute("r_version_label", versionLabels.trim().split("\\s*,\\s*"));
	}

	/**
	 * Set parent Folder object
	 * 
	 * @param parent
	 *            Parent Folder, must have write() already called
	 */
	public void setParentFolder(Folder parent)
	{
		// A null parent is ignored.
		if (parent != null)
		{
			parentFolders.add(parent);
			parent.incrementLinkCount();
		}
	}

	/**
	 * Set parent Folder object
	 * 
	 * @param parent
	 *            Parent Folder, must have write() already called
	 * @param isCurrent
	 *            Set to false to denote deleted folder
	 */
	public void setParentFolder(Folder parent, boolean isCurrent)
	{
		if (parent != null)
			parentFolders.add(parent);
		// A non-current folder is listed but not counted as a link.
		if ((parent != null) && isCurrent)
			parent.incrementLinkCount();
	}

	/**
	 * Set array of parent folders
	 * 
	 * @param folders
	 *            ArrayList of Folders
	 */
	public void setParentFolders(ArrayList<Folder> folders)
	{
		parentFolders = folders;
	}

	/**
	 * Get all parent Folders
	 * 
	 * @return ArrayList of parent Folders
	 */
	public ArrayList<Folder> getParentFolders()
	{
		return parentFolders;
	}

	/**
	 * Set access control list for object
	 * 
	 * @param acl
	 *            AccessControlList object
	 */
	public void setACL(AccessControlList acl)
	{
		// The ACL owner name is stored as acl_domain.
		sngl.put("acl_name", acl.getObjectName());
		sngl.put("acl_domain", acl.getOwnerName());
	}

	/**
	 * Set ACL for object
	 * 
	 * @param aclName
	 *            Name of acl
	 * @param aclDomain
	 *            dm_user name of ACL creator / owner
	 */
	public void setACL(String aclName, String aclDomain)
	{
		sngl.put("acl_name", aclName);
		sngl.put("acl_domain", aclDomain);
	}

	/**
	 * Add "authors" value
	 * 
	 * @param author
	 *            String containing author
	 */
	public void setAuthors(String author)
	{
		rptg.put("authors", author);
	}

	/**
	 * Add "authors" value
	 * 
	 * @param authors
	 *            String[] containing authors
	 */
	public void setAuthors(String[] authors)
	{
		rptg.put("authors", authors);
	}
	
	/**
	 * Add "authors" value
	 * 
	 * @param authors
	 *            ArrayList&lt;String&gt; containing authors
	 */
	public void setAuthors(ArrayList<String> authors)
	{
		rptg.put("authors", authors);
	}

	/**
	 * Add "keywords" value
	 * 
	 * @param keyword
	 *            String containing keyword
	 */
	public void setKeywords(String keyword)
	{
		rptg.put("keywords", keyword);
	}

	/**
	 * Add "keywords" value in bulk
	 * 
	 * @param keywords
	 *            String[] containing keywords
	 */
	public void setKeywords(String[] keywords)
	{
		rptg.put("keywords", keywords);
	}
	
	/**
	 * Add "keywords" value in bulk
	 * 
	 * @param keywords
	 *            ArrayList&lt;String&gt; containing keywords
	 */
	public void setKeywords(ArrayList<String> keywords)
	{
		rptg.put("keywords", keywords);
	}
	
	/**
	 * Set "a_full_text" value
	 * 
	 * @param ft
	 *            <br/>
	 *            true stores "1" for full-text indexing<br/>
	 *            false stores "0" for metadata-only indexing
	 */
	public void setFullText(boolean ft)
	{
		// Stored as the string "1" or "0", not as a boolean.
		sngl.put("a_full_text", (ft ? "1" : "0"));
	}

	/**
	 * Set "object_name" value
	 * 
	 * @param name
	 *            object name
	 */
	public void setObjectName(String name)
	{
		sngl.put("object_name", name);
	}

	/**
	 * Set "owner_name" value
	 * 
	 * @param name
	 *            owner name
	 */
	public void setOwnerName(String name)
	{
		sngl.put("owner_name", name);
	}

	/**
	 * Set "a_status" value
	 * 
	 * @param status
	 *            object status (default = blank)
	 */
	public void setStatus(String status)
	{
		sngl.put("a_status", status);
	}

	/**
	 * Set "subject" value
	 * 
	 * @param subject
	 *            object subject (default = blank)
	 */
	public void setSubject(String subject)
	{
		sngl.put("subject", subject);
	}

	/**
	 * Set "title" value
	 * 
	 * @param title
	 *            object title (default = blank)
	 */
	public void setTitle(String title)
	{
		sngl.put("title", title);
	}

	/**
	 * Set "a_storage_type" value
	 * 
	 * @param sa
	 *            content storage (required)
	 */
	public void setStorageType(String sa)
	{
		sngl.put("a_storage_type", sa);
	}

	/**
	 * Set "r_creator_name" value
	 * 
	 * @param cr
	 *            creator name (required)
	 */
	public void setCreatorName(String cr)
	{
		sngl.put("r_creator_name", cr);
	}

	/**
	 * Set "r_creation_date" value
	 * 
	 * @param dt
	 *            creation date (required)
	 */
	public void setCreationDate(Date dt)
	{
		sngl.put("r_creation_date", dtfmt.format(dt));
	}

	/**
	 * Set "r_modify_date" value
	 * 
	 * @param dt
	 *            modification date (required)
	 */
	public void setModifyDate(Date dt)
	{
		sngl.put("r_modify_date", dtfmt.format(dt));
	}

	/**
	 * Get object cabinet id. If "i_cabinet_id" is set, it is returned. If the
	 * object has no parent folders, its own ID is returned. Otherwise the
	 * cabinet ID of the first parent folder is returned.
	 * 
	 * @return This object's cabinet ID (String)
	 */
	public String getCabinetId()
	{
		// Follows only the first parent folder; second and later parents do not affect the result.
		if (sngl.get("i_cabinet_id") != null)
			return sngl.get("i_cabinet_id");
		else if (parentFolders.size() == 0)
			return getObjectId();
		else
			return parentFolders.get(0).getCabinetId();
	}

	/**
	 * Set content file name
	 * 
	 * @param fileName
	 *            Absolute file name containing content
	 * @param size
	 *            File size in bytes
	 */
	public void setContent(String fileName, long size)
	{
		setContent2(fileName, size, "default");
	}

	/**
	 * Set content file name in specified storage area
	 * 
	 * @param fileName
	 *            Absolute file name containing content
	 * @param size
	 *            File size in bytes
	 */
	public void setContent(String fileName, long size, String storageArea)
	{
		setContent2(fileName, size, storageArea);
	}

	/**
	 * Set content file name
	 * 
	 * @param fileName
	 *            Absolute file name containing content
	 * @param size
	 *            File size in bytes
	 * @return newly created or replacement Content object
	 */
	public Content setContent2(String fileName, long size)
	{
		return setContent2(fileName, size, "default");
	}

	/**
	 * Set content file name in specified storage area
	 * 
	 * @param fileName
	 *            Absolute file name containing content
	 * @param size
	 *            File size in bytes
	 * @return newly created or replacement Content object
	 */
	public Content setContent2(String fileName, long size, String storageArea)
	{
		// Each call replaces primaryContent. The parent id is taken from the object id now, so the
		// object id must be set before this call.
		primaryContent = parentConn.newContent();
		primaryContent.setFileName(fileName);
		primaryContent.setSize(size);
		primaryContent.setStorageArea(storageArea);
		primaryContent.setRendition(0);
		primaryContent.setParentId(getObjectId());
		primaryContent.setDataTicket("unassigned");
		primaryContent.setFormat(parentConn.getFormatForFileName(fileName));
		return primaryContent;
	}

	/**
	 * Set content from java.io.File, and format
	 * 
	 * @param file
	 *            File object (size will be automatically set)
	 * @param format
	 *            dm_format name
	 */
	public void setContent(File file, String format)
	{
		setContent2(file, format);
	}

	/**
	 * Set content from file name, size (length), format, and current storage
	 * area
	 * 
	 * @param size
	 *            Length of content in bytes
	 * @param contentAddress
	 *            MongoDB ObjectId of content
	 * @param storageArea
	 *            Storage area id (e.g., 'default', 'imstore1', 'thumbstore1'
	 *            etc.)
	 * @param format
	 *            dm_format name (e.g., 'html', 'xml', etc.)
	 * @param cattrs
	 *            List&lt;ContentAttribute&gt; containing directory listing with
	 *            paths, mime_type and lengths
	 */
	public void setContent(long size, String contentAddress, String storageArea,
			String format, List<ContentAttribute> cattrs)
	{
		setContent2(size, contentAddress, storageArea, format, cattrs);
	}
	
	/**
	 * Set content from java.io.File, and format
	 * 
	 * @param file
	 *            File object (size will be automatically set)
	 * @param format
	 *            dm_format name
	 * @return newly created or replacement Content object
	 */
	public Content setContent2(File file, String format)
	{
		// Unlike the file-name variant, no storage area is set here.
		primaryContent = parentConn.newContent();
		primaryContent.setFileName(file.getAbsolutePath());
		primaryContent.setSize(file.length());
		primaryContent.setFormat(format);
		primaryContent.setRendition(0);
		primaryContent.setParentId(getObjectId());
		primaryContent.setDataTicket("unassigned");
		return primaryContent;
	}

	/**
	 * Set content from file name, size (length), format, and current storage
	 * area
	 * 
	 * @param size
	 *            Length of content in bytes
	 * @param contentAddress
	 *            MongoDB ObjectId of content
	 * @param storageArea
	 *            Storage area id (e.g., 'default', 'imstore1', 'thumbstore1'
	 *            etc.)
	 * @param format
	 *            dm_format name (e.g., 'html', 'xml', etc.)
	 * @param cattrs
	 *            List&lt;ContentAttribute&gt; containing directory listing with
	 *            paths, mime_type and lengths
	 */
	public Content setContent2(long size, String contentAddress, String storageArea,
			String format, List<ContentAttribute> cattrs)
	{
		primaryContent = parentConn.newContent();
		primaryContent.setContents(contentAddress);
		primaryContent.setStorageArea(storageArea);
		primaryContent.setFormat(format);
		primaryContent.setSize(size);
		primaryContent.setRendition(0);
		primaryContent.setAttr(cattrs);
		// This variant sets the data ticket to 1 instead of "unassigned".
		primaryContent.setDataTicket(1L);
		primaryContent.setParentId(getObjectId());
		return primaryContent;
	}

	/**
	 * Add virtual document component to object by Document object
	 * 
	 * @param component
	 *            Document, Folder or SysObject (or subclass thereof)
	 * @return newly added Containment object
	 */
	public Containment addVirtualDocumentComponent(SysObject component)
	{
		return addVirtualDocumentComponent(component.getObjectId(), null, 0);
	}

	/**
	 * Add virtual document component to object by Document object
	 * 
	 * @param component
	 *            Document, Folder or SysObject (or subclass thereof)
	 * @param versionLabel
	 *            Version label for new component
	 * @param copyBehavior
	 *            Containment behavior upon copy / clone / branch. Valid values:
	 *            <ul>
	 *            <li>0 - No special action (reference copied object)</li>
	 *            <li>1 - Copy object, create new chronicle id</li>
	 *            <li>2 - Copy object, use existing chronicle id (i.e. branch)</li>
	 *            </ul>
	 * @return newly added Containment object
	 */
	public Containment addVirtualDocumentComponent(SysObject component, String versionLabel,
			int copyBehavior)
	{
		return addVirtualDocumentComponent(component.getObjectId(), versionLabel, copyBehavior);
	}

	/**
	 * Add virtual document component to object by componentId
	 * 
	 * @param componentId
	 *            object reference (e.g., component.getObjectId())
	 * @return newly added Containment object
	 */
	public Containment addVirtualDocumentComponent(String componentId)
	{
		return addVirtualDocumentComponent(componentId, null, 0);
	}

	/**
	 * Add virtual document component to object by componentId
	 * 
	 * @param componentId
	 *            object reference (e.g., component.getObjectId())
	 * @param versionLabel
	 *            Version label for new component
	 * @param copyBehavior
	 *            Containment behavior upon copy / clone / branch. Valid values:
	 *            <ul>
	 *            <li>0 - No special action (reference copied object)</li>
	 *            <li>1 - Copy object, create new chronicle id</li>
	 *            <li>2 - Copy object, use existing chronicle id (i.e. branch)</li>
	 *            </ul>
	 * @return newly added Containment object
	 */
	public Containment addVirtualDocumentComponent(String componentId, String versionLabel,
			int copyBehavior)
	{
		// The first component also writes a self-referencing row at order 0 and starts numbering
		// at 1000. Later components step by 500 (1500, 2000, ...). vdcOrderNo lives only in this
		// instance, so a new instance starts again at 0.
		if (vdcOrderNo == 0)
		{
			Containment selfref = new Containment();
			selfref.setObjectId(parentConn.getContainmentId());
			selfref.setComponentId(getObjectId());
			selfref.setParentId(getObjectId());
			selfref.setDBConnection(getDBConnection());
			selfref.setVersionLabel("1.0");
			selfref.setOrderNo(0L);
			selfref.setObjectType(selfref.getDefaultType());
			selfref.setCopyChild(0);
			selfref.write();
			vdcOrderNo = 1000;
		}
		else
			vdcOrderNo += 500;

		// Unlike the self-reference, this Containment is only built and returned, not written.
		Containment vdc = new Containment();
		vdc.setObjectId(parentConn.getContainmentId());
		vdc.setComponentId(componentId);
		vdc.setDBConnection(getDBConnection());
		vdc.setObjectType(vdc.getDefaultType());
		vdc.setOrderNo(vdcOrderNo);
		vdc.setParentId(getObjectId());
		
		if (versionLabel != null)
		{
			vdc.setVersionLabel(versionLabel);
			vdc.setUseNodeVersionLabel(true);
		}
		vdc.setCopyChild(copyBehavior);

		return vdc;
	}

	/**
	 * Get object's content id. First checks primary content, and if
	 * unavailable, returns "0000000000000000".
	 * 
	 * @return Content id as string
	 */
	public String getContentId()
	{
		if (primaryContent != null)
			return primaryContent.getObjectId();
		// This is the same all-zero id that write() stores when there is no primary content.
		return "0000000000000000";
	}

	/**
	 * Add new audit event. Sets all relevant parameters from its parent SysObject.
	 * 
	 * @return AuditEvent object
	 */
	public AuditEvent addAuditEvent()
	{
		AuditEvent ae = new AuditEvent();
		ae.setDBConnection(getDBConnection());
		ae.setObjectId(parentConn.getAuditId());
		ae.setAuditedObjID(getObjectId());
		ae.setObjectName(getSingleAttribute("object_name"));
		ae.setObjectType(getObjectType());
		ae.setAclDomain(getSingleAttribute("acl_domain"));
		ae.setAclName(getSingleAttribute("acl_name"));
		ae.setChronicleID(getChronicleId());
		ae.setControllingApp(getSingleAttribute("a_controlling_app"));
		ae.setCurrentState(getSingleAttribute("a_status"));
		ae.setOwnerName(getSingleAttribute("owner_name"));
		// Only the first r_version_label value is used. Before write() adds its defaults there may
		// be none, and the label is then left unset, as EMAFactory does.
		ArrayList<String> labels = rptg.getValueList("r_version_label");
		if (labels != null && !labels.isEmpty())
			ae.setVersionLabel(labels.get(0));
		ae.parentConn = parentConn;
		return ae;
	}

	/**
	 * Save state of object to MongoDB LOAD collection; update attribute values
	 * in appropriate _sp and _rp collections, and write primary content and
	 * renditions
	 */
	@Override
	public void write()
	{
		String format = " ", contentId = "0000000000000000", storageArea;
		long size = 0, fullSize = 0;
		DB dbconn = getDBConnection();

		if (primaryContent != null)
		{
			// An explicit a_content_type attribute wins over the content's own format, which in
			// turn wins over a guess from the file name. Without primary content the format stays
			// " ", the content id stays all zeros and the size stays 0.
			if (getSingleAttribute("a_content_type") == null)
			{
				if (primaryContent.getFormat() != null)
					format = primaryContent.getFormat();
				else
					format = parentConn.getFormatForFileName(primaryContent.getFileName());
			}
			else
				format = getSingleAttribute("a_content_type");
			contentId = getContentId();
			size = primaryContent.getSize();
		}
		storageArea = getSingleAttribute("a_storage_type");
		if (storageArea == null)
			storageArea = "default";

		// The full size is always the primary content size here.
		fullSize = size;

		// Defaults to the labels 1.0 and CURRENT when none were set.
		if (rptg.getValueList("r_version_label") == null)
			rptg.put("r_version_label", new String[] { "1.0", "CURRENT" });

		// The match is exact, so a label such as " CURRENT" with a leading space counts as absent
		// and sets "0".
		if (rptg.getValueList("r_version_label").contains("CURRENT"))
			setSingleAttribute("i_has_folder", "1");
		else
			setSingleAttribute("i_has_folder", "0");

		// Folder ids are filled from parentFolders, in list order, only when none were set
		// explicitly.
		if ((rptg.getValueList("i_folder_id") == null) && (parentFolders.size() > 0))
			for (Folder thisParent : parentFolders)
				rptg.put("i_folder_id", thisParent.getObjectId());

		String typeName = getObjectType();

		// The load entry is written only while the object has no Mongo id, so writing a saved
		// object again does not add a second entry.
		if (!hasMongoObjectId())
		{
			BasicDBObject idDbo = new BasicDBObject();
			idDbo.put("type", typeName);
			idDbo.put("objId", getObjectId());
			idDbo.put("status", "extracted");
			idDbo.put("newObjId", "unassigned");

			dbconn.getCollection("load").insert(idDbo);
		}

		DBCollection docSp = dbconn.getCollection(typeName + "_sp");
		BasicDBObject spDbo = new BasicDBObject();

		// Order matters here. Type defaults go in first, this object's single attributes override
		// them, and the computed fields below override both, so values such as r_object_id,
		// i_contents_id or r_content_size placed in sngl are replaced.
		spDbo.putAll(parentConn.getDefaultsForType(typeName));
		spDbo.putAll(sngl.asMap());

		if (vdcOrderNo > 0)
		{
			// The first component sets 1000 and each later one adds 500, so this gives the
			// component count plus one for the self-reference: 1000/500 = 2 after one component,
			// 1500/500 = 3 after two.
			spDbo.put("r_link_cnt", "" + (vdcOrderNo / 500));
			spDbo.put("r_is_virtual_doc", "1");
		}
		spDbo.put("r_object_type", typeName);
		spDbo.put("r_object_id", getObjectId());
		spDbo.put("i_contents_id", contentId);
		spDbo.put("a_content_type", format);
		spDbo.put("a_storage_type", storageArea);
		spDbo.put("r_content_size", "" + size);
		spDbo.put("r_full_content_size", "" + fullSize);
		spDbo.put("i_antecedent_id", antecedentId);
		spDbo.put("i_chronicle_id", chronicleId);
		spDbo.put("i_cabinet_id", getCabinetId());

		// This check runs after the merge, so an i_vstamp from the type defaults or from sngl is
		// kept. "1" is used only when neither supplies one.
		if (spDbo.get("i_vstamp") == null)
			spDbo.put("i_vstamp", "1");
		// Without a known Mongo id, save() inserts a new document; with it, the existing document
		// is replaced.
		if (hasMongoObjectId())
			spDbo.put("_id", getMongoObjectId());
		docSp.save(spDbo);

		// Repeating values are stored one row per index. Row ix holds the ix-th value of every
		// list that has one, with i_position -1, -2, -3 for ix 0, 1, 2. The loop ends at the first
		// index that no list reaches, so the row count equals the longest list. r_version_label is
		// always present by now, so at least one row is written.
		int i, ix = 0, i_position = -1, existingIdCount = getMongoRepeatingIdCount();
		boolean rowHasEntries;
		ArrayList<String> al;
		DBCollection docRp = dbconn.getCollection(typeName + "_rp");
		do
		{
			rowHasEntries = false;
			BasicDBObject rpDbo = new BasicDBObject();
			rpDbo.put("r_object_id", getObjectId());
			rpDbo.put("__num_position", i_position);
			rpDbo.put("i_position", "" + i_position);
			for (String key : rptg.keySet())
			{
				al = rptg.getValueList(key);
				if (ix < al.size())
				{
					rpDbo.put(key, al.get(ix));
					rowHasEntries = true;
				}
			}
			// Rows that existed on an earlier write keep their Mongo _id by index, so save()
			// overwrites them instead of adding duplicates.
			if (ix < existingIdCount)
				rpDbo.put("_id", getMongoRepeatingId(ix));

			if (rowHasEntries)
			{
				docRp.save(rpDbo);
				ix++;
				i_position--;
			}
		} while (rowHasEntries);

		// Remove leftover repeating rows from a previous, longer write
		for (i = ix; i < existingIdCount; i++)
		{
			BasicDBObject rpDel = new BasicDBObject();
			rpDel.put("r_object_id", getObjectId());
			// i_position carries on from the first unused value. With 3 earlier rows and 2 now,
			// rows -1 and -2 are saved and the row at -3 is removed. The match is on the string
			// form of i_position, as it was written above.
			rpDel.put("i_position", "" + i_position--);
			docRp.remove(rpDel);
		}

		// Renditions are written only together with primary content; without it they are skipped.
		if (primaryContent != null)
		{
			primaryContent.write();
			for (Content rend : renditions)
				rend.write();
		}
	}

	/**
	 * Get default DocBase type for object
	 * 
	 * @return Type name as string
	 */
	@Override
	public String getDefaultType()
	{
		return "dm_sysobject";
	}

	/** Get Chronicle Id
	 *  @return Chronicle Id
	 * */
	
	public String getChronicleId()
	{
		return chronicleId;
	}

	/** Set Chronicle Id
	 *  @param chonicleId Chronicle Id
	 * */
	public void setChronicleId(String chonicleId)
	{
		this.chronicleId = chonicleId;
	}
	
	/** Get Antecedent Id
	 *  @return Antecedent Id
	 * */
	public String getAntecedentId()
	{
		return antecedentId;
	}

	/** Set Antecedent Id
	 *  @param antecedentId Antecedent Id
	 * */
	public void setAntecedentId(String antecedentId)
	{
		this.antecedentId = antecedentId;
	}

	/** Add content rendition using filename
	 * @param fileName Filename containing rendition
	 * @param fileLength Length of file
	 * */
	public void addRendition(String fileName, long fileLength)
	{
		Content rend = new Content(parentConn, fileName, fileLength);
		// Renditions use rendition number 2, while primary content uses 0.
		rend.setRendition(2);
		rend.setParentId(getObjectId());
		renditions.add(rend);
	}

	/** Add content rendition using filename and storage area
	 * @param fileName Filename containing rendition
	 * @param fileLength Length of file
	 * @param storageArea Target storage area name
	 * */
	public void addRendition(String fileName, long fileLength, String storageArea)
	{
		Content rend = new Content(parentConn, fileName, fileLength, storageArea);
		rend.setRendition(2);
		rend.setParentId(getObjectId());
		renditions.add(rend);
	}

	/** Add content rendition using content/directory list
	 * @param fileLength Length of file
	 * @param contentAddress Target content address
	 * @param storageArea Target storage area name
	 * @param attrs Directory listing
	 * */
	public void addRendition(long fileLength, String contentAddress, String storageArea,
			List<ContentAttribute> attrs)
	{
		Content rend = new Content(parentConn, fileLength, contentAddress, storageArea);
		rend.setAttr(attrs);
		rend.setRendition(2);
		rend.setParentId(getObjectId());
		renditions.add(rend);
	}

	/** Add content rendition using file object
	 * @param file Java file containing content
	 * @param format dm_format name corresponding to content
	 * */
	public void addRendition(File file, String format)
	{
		Content rend = new Content(parentConn, file, format);
		rend.setRendition(2);
		rend.setParentId(getObjectId());
		renditions.add(rend);
	}

	/** Add content rendition using filename
	 * @param fileName Filename containing rendition
	 * @param fileLength Length of file
	 * @return newly added Content object
	 * */
	public Content addRendition2(String fileName, long fileLength)
	{
		Content rend = new Content(parentConn, fileName, fileLength);
		rend.setRendition(2);
		rend.setParentId(getObjectId());
		renditions.add(rend);
		return rend;
	}

	/** Add content rendition using filename and storage area
	 * @param fileName Filename containing rendition
	 * @param fileLength Length of file
	 * @param storageArea Target storage area name
	 * @return newly added Content object
	 * */
	public Content addRendition2(String fileName, long fileLength, String storageArea)
	{
		Content rend = new Content(parentConn, fileName, fileLength, storageArea);
		rend.setRendition(2);
		rend.setParentId(getObjectId());
		renditions.add(rend);
		return rend;
	}

	/** Add content rendition using content/directory list
	 * @param fileLength Length of file
	 * @param contentAddress Target content address
	 * @param storageArea Target storage area name
	 * @param attrs Directory listing
	 * @return newly added Content object
	 * */
	public Content addRendition2(long fileLength, String contentAddress, String storageArea,
			List<ContentAttribute> attrs)
	{
		Content rend = new Content(parentConn, fileLength, contentAddress, storageArea);
		rend.setAttr(attrs);
		rend.setRendition(2);
		rend.setParentId(getObjectId());
		renditions.add(rend);
		return rend;
	}

	/** Add content rendition using file object
	 * @param file Java file containing content
	 * @param format dm_format name corresponding to content
	 * @return newly added Content object
	 * */
	public Content addRendition2(File file, String format)
	{
		Content rend = new Content(parentConn, file, format);
		rend.setRendition(2);
		rend.setParentId(getObjectId());
		renditions.add(rend);
		return rend;
	}
	
	/**
	 * Remove all renditions
	 */
	public void clearRenditions()
	{
		renditions.clear();
	}

	/** Attach aspect
	 * @param name Aspect name
	 * @return newly added Aspect
	 * */
	public Aspect addAspect(String name)
	{
		Aspect newAspect = new Aspect(name);
		newAspect.setObjectId(getObjectId());
		newAspect.setDBConnection(getDBConnection());
		// The same name can be attached twice; getAspect then returns the first match.
		attachedAspects.add(newAspect);
		rptg.put("r_aspect_name", name);
		return newAspect;
	}
	/** Get aspect by name
	 * @param name Attached Aspect name
	 * @return Attached Aspect, or null if not found
	 * */
	public Aspect getAspect(String name)
	{
		for (Aspect thisAspect : attachedAspects)
			if (name.equals(thisAspect.getAspectName()))
				return thisAspect;
		return null;
	}

	/** Determine if SysObject has Aspects
	 * @return True if SysObject has one or more aspects
	 * */
	public boolean hasAspects()
	{
		return (attachedAspects.size() > 0);
	}
	
	/**
	 * Create new object, by cloning current from in-memory representation, incrementing its version
	 * and storing it as the original SysObject's descendant. Content is kept by default.<br/>
	 * 
	 * @param versionLabels Comma-separated list of version labels to assign to new object
	 * @return New SysObject descended from current object
	 */
	public SysObject cloneForNewVersion(String versionLabels)
	{	
		return cloneForNewVersion(versionLabels, true);
	}

	/**
	 * Create new object, by cloning current from in-memory representation, incrementing its version
	 * and storing it as the original SysObject's descendant.<br/>
	 * 
	 * @param versionLabels Comma-separated list of version labels to assign to new object
	 * @param bKeepContent true to preserve the current version's content and renditions
	 * @return New SysObject descended from current object
	 */
	public SysObject cloneForNewVersion(String versionLabels, boolean bKeepContent)
	{
		SysObject newVersion;
		// Only Document keeps its class; any other subclass becomes a plain SysObject.
		if (this instanceof Document)	
			newVersion = new Document(parentConn);
		else
			newVersion = new SysObject(parentConn);
		
		newVersion.setObjectType(getObjectType());
		newVersion.setDBConnection(getDBConnection());
		newVersion.applyRepeatingAttributeSet(getRepeatingAttributeSet());
		newVersion.applySingleAttributeSet(getSingleAttributeSet());
		// The list is copied, so folders added later to either object stay on that object. Link
		// counts are not incremented for the new version.
		newVersion.setParentFolders(new ArrayList<Folder>(parentFolders));  	// Multi-filing of folders is preserved

		newVersion.setObjectId(parentConn.docIDP.getID());
		// This replaces the connection set above with the factory's own.
		newVersion.setDBConnection(parentConn._db);
		newVersion.setSingleAttribute("i_direct_dsc", "0");
		newVersion.setSingleAttribute("i_latest_flag", "1");
		
		// Original loses it's latest status and links to new object
		setSingleAttribute("i_direct_dsc", "1");
		// These flags change only in memory; this object has to be written again for them to be
		// stored.
		setSingleAttribute("i_latest_flag", "0");

		if (primaryContent != null)
		{
			if (bKeepContent)
			{
				// Only the file name, size and storage area are copied, and the parent id is the
				// new version's; format is not carried over. Renditions are copied only when
				// primary content exists and is kept.
				Content primary = new Content(parentConn, primaryContent
						.getFileName(), primaryContent.getSize(), primaryContent
						.getStorageArea());
				primary.setRendition(0);
				primary.setParentId(newVersion.getObjectId());
				newVersion.primaryContent = primary;
				if (renditions.size() > 0)
					for (Content rend : renditions)
					{
						Content newRend = new Content(parentConn, rend.getFileName(), rend
								.getSize(), rend.getStorageArea());
						newRend.setRendition(2);
						newRend.setParentId(newVersion.getObjectId());
						newVersion.renditions.add(newRend);
					}
			}
		}

		// When antecedentId is unset or the all-zero id, this object's id starts the chronicle;
		// otherwise the new version inherits this object's chronicle.
		if (getAntecedentId() == null || getAntecedentId().equals("0000000000000000"))
		{
			newVersion.setChronicleId(getObjectId());  //Only first version has chronicle
													// id.
		}
		else
		{
			newVersion.setChronicleId(getChronicleId());
		}

		newVersion.setAntecedentId(getObjectId());
		// This runs after the repeating set was copied, so these labels override the ones taken
		// from the original.
		newVersion.setVersionLabels(versionLabels);

		return newVersion;
	}
}
