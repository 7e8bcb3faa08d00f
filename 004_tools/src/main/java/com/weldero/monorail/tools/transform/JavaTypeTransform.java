/*
 * Gives combo transforms, subclasses that implement applyComboTransform, one object at a time to
 * work on, plus helpers to read and change it. The four-argument applyTypeTransform stores the
 * database, the object and its repeating attribute set in fields and then calls
 * applyComboTransform, so the helpers called from there act on that object. Before the first such
 * call those fields are null. Single values are kept in the object as text, with dates in the
 * pattern yyyy/MM/dd HH:mm:ss, and repeating values as lists in the repeating set. Further helpers
 * build lookup mappers, create new API objects through the factory given to init, and apply
 * mappers to the current object.
 */
package com.weldero.monorail.tools.transform;

import com.mongodb.DB;
import com.mongodb.DBObject;
import com.weldero.monorail.api.Document;
import com.weldero.monorail.api.EMAFactory;
import com.weldero.monorail.api.Relation;
import com.weldero.monorail.api.SysObject;
import com.weldero.monorail.api.attributes.RepeatingAttributeSet;
import com.weldero.monorail.commons.DateConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Combo transform core abstract class.  All real combo transform classes extend this class.
 *
 */
public abstract class JavaTypeTransform implements ITypeTransform {

    // Logger
    Logger _lgr = LogManager.getLogger(getClass());
    
    // Document object to be transformed
    private DB _db = null; // Used for complex combo transform routines
    /**
     * Replaced on each applyTypeTransform call together with _db and _rptg. The helpers read and
     * write this instance, so one transform object works on one object at a time.
     */
    private DBObject _dbo = null;
    private RepeatingAttributeSet _rptg = null;
    
    // Monorail API factory object
    EMAFactory apiFactory;
    
    // Default calendar object
    Calendar cal = Calendar.getInstance();
    
    // NULL constants
    public static final String NULLDATE = "NULLDATE";
    public static final int NULLINDEX = -1;
    public static final String NULLSTRING = " ";
    
    // Generic Methods
    
    /**
     * Initialize framework
     * 
     * @param f EMAFactory used to create Monorail API objects.
     * @param javaParam Additional parameter (not used here).
     */
    public void init(EMAFactory f, String javaParam) {
        // The factory is kept for createRelation, createDocument and createSysObject; javaParam is
        // ignored.
        apiFactory = f;
    }

    /**
     * Callback method to apply combo transform<br>
     * @return result of the combo transform
     */
    public abstract boolean applyComboTransform();
    
    /**
     * Method overloaded from ITypeTransform.  Throws because only combo transformations
     * are supported.
     */
    @Override
    public boolean applyTypeTransform(DB db, DBObject dbo, boolean bRepeating) throws TransformException {
        // This variant has no repeating attribute set to store, so it throws instead of running
        // applyComboTransform.
        throw new TransformException("Only combo transform mode is supported by " + this.getClass().getName());
    }

    @Override
    public boolean applyTypeTransform(DB db, DBObject dbo, RepeatingAttributeSet rptg,
            boolean bRepeating) throws TransformException {
        // All three fields must be set before applyComboTransform runs, because the helpers it
        // calls read them; bRepeating is not used.
        _db = db;
        _dbo = dbo;
        _rptg = rptg;
        return applyComboTransform();
    }        
    
    /**
     * Leaves the API factory open: it is the caller's, shared with the transforms that follow.
     */
    @Override
    public void deInit() {
    }
    
    // Call these methods from your combo transform methods to 
    // set the values in the target system
    
    public void set(String varName, Object value) {
        // Stores text built by concatenation: set("n", 5) stores "5", and a null value stores the
        // four-letter text "null" rather than removing the field.
        _dbo.put(varName, "" + value);
    }
    
    public void setString(String varName, String value) {
        _dbo.put(varName, value);
    }
    
    public void setDate(String varName, Date dateTime) {
        // Uses the same pattern as getDate and getDates, so a value written here parses back
        // there.
        SimpleDateFormat fmtr = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        _dbo.put(varName, fmtr.format(dateTime));
    }
    
    public String getString(String varName) {
        return (String) _dbo.get(varName);
    }
    
    public Date getDate(String varName) {
        // The cast needs the stored value to be a String. Null comes back both for an absent field
        // and for text that does not parse, and the latter is also logged.
        String tmp = (String) _dbo.get(varName);
        if(tmp != null){
            try {
                SimpleDateFormat fmtr = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                return fmtr.parse(tmp);    
            }
            catch(ParseException e) {
                _lgr.error("Error parsing date: " + tmp, e);
                return null;
            }
        }
        else {
            return null;
        }
    }

    public void copy(String varName, String newVarName) {
        // Copies the stored object as it is, with no conversion to text; an absent source puts
        // null under the new name.
        _dbo.put(newVarName, _dbo.get(varName));
    }
    
    /**
     * 
     * @deprecated Named with JavaStyle capitalization: use isNull
     * 
     * @param varName name of variable
     * @return true if the value is null
     */
    @Deprecated
    public boolean isnull(String varName) {
        return _dbo.get(varName) == null;
    }
    public boolean isNull(String varName) {
        // Gives true both for a missing field and for a field stored as null; containsField tells
        // the two apart.
        return _dbo.get(varName) == null;
    }

    /**
     * Tests is date field is null
     * @deprecated Named with JavaStyle capitalization: use isNullDateValue
     * @return true if the passed string is a null code value
     */
    @Deprecated
    public boolean isnulldatevalue(String dval) {
        // Both spellings delegate to DateConstants.valueIsNull, so they give the same answer.
        return DateConstants.valueIsNull(dval);
    }
    public boolean isNullDateValue(String dval) {
        return DateConstants.valueIsNull(dval);
    }
    
    public boolean containsField(String varName) {
        return _dbo.containsField(varName);
    }
    
    // Value Mappers
    public MultiDBLookupMapper initDBLookupMapper(String driver, String conn, String username, 
            String password, String sql, String paramlist, String targetlist, String defaultlist) {
        // Every mapper factory here works the same way: a failed init is logged and the mapper is
        // still returned, so the caller cannot tell from the result that init failed.
        MultiDBLookupMapper mpr = new MultiDBLookupMapper();
        try {
            mpr.init(driver, conn, username, password, sql, paramlist, targetlist, defaultlist);    
        }
        catch(ValueMapperException e) {
            _lgr.error("Error initializing mapper", e);
        }
        return mpr;
    }

    public MultiDBLookupMapper initDBLookupMapper(String dbConnectionName, String sql, String paramlist, String targetlist, String defaultlist) {
        MultiDBLookupMapper mpr = new MultiDBLookupMapper();
        try {
            mpr.init(dbConnectionName, sql, paramlist, targetlist, defaultlist);    
        }
        catch(ValueMapperException e) {
            _lgr.error("Error initializing mapper", e);
        }
        return mpr;
    }
    
    public MultiDBLookupWithCacheMapper initDBLookupWithCacheMapper(String driver, String conn, String username, 
            String password, String sql, String paramlist, String targetlist, String defaultlist) {
        MultiDBLookupWithCacheMapper mpr = new MultiDBLookupWithCacheMapper();
        try {
            mpr.init(driver, conn, username, password, sql, paramlist, targetlist, defaultlist);    
        }
        catch(ValueMapperException e) {
            _lgr.error("Error initializing mapper", e);
        }
        return mpr;
    }
    
    public MultiDBLookupWithCacheMapper initDBLookupWithCacheMapper(String dbConnectionName, String sql, 
            String paramlist, String targetlist, String defaultlist) {
        MultiDBLookupWithCacheMapper mpr = new MultiDBLookupWithCacheMapper();
        try {
            mpr.init(dbConnectionName, sql, paramlist, targetlist, defaultlist);    
        }
        catch(ValueMapperException e) {
            _lgr.error("Error initializing mapper", e);
        }
        return mpr;
    }
    
    public ConditionalMultiDBLookupWithCacheMapper initExtendedDBLookupWithCacheMapper(String driver, 
            String conn, String username, String password, String sql, String paramlist, 
            String targetlist, String repeatinglist, String defaultlist) {
        ConditionalMultiDBLookupWithCacheMapper mpr = new ConditionalMultiDBLookupWithCacheMapper();
        try {
            // The extended and merge mappers also receive the old type name from getOldTypeName,
            // passed in a different argument position in each overload.
            mpr.init(driver, conn, username, password, getOldTypeName(), 
                     sql, paramlist, targetlist, repeatinglist, defaultlist);    
        }
        catch(ValueMapperException e) {
            _lgr.error("Error initializing mapper", e);
        }
        return mpr;
    }
    
    public ConditionalMultiDBLookupWithCacheMapper initExtendedDBLookupWithCacheMapper(
            String dbConnectionName, String sql, String paramlist, String targetlist, 
            String repeatinglist, String defaultlist) {
        ConditionalMultiDBLookupWithCacheMapper mpr = new ConditionalMultiDBLookupWithCacheMapper();
        try {
            mpr.init(dbConnectionName, getOldTypeName(), sql, paramlist, targetlist, repeatinglist, defaultlist);    
        }
        catch(ValueMapperException e) {
            _lgr.error("Error initializing mapper", e);
        }
        return mpr;        
    }
    
    public MergeFromDBMapper initMergeFromDBMapper(String driver, String conn, String username, 
                                                   String password, String sql, String paramlist, 
                                                   String target, String sep) {
        MergeFromDBMapper mpr = new MergeFromDBMapper();
        try {
            mpr.init(driver, conn, username, password, sql, paramlist, target, 
                     getOldTypeName(), sep);    
        }
        catch(ValueMapperException e) {
            _lgr.error("Error initializing mapper", e);
        }
        return mpr;
    }
    
    public MergeFromDBMapper initMergeFromDBMapper(String dbConnectionName, String sql, 
                                                   String paramlist, String target, String sep) {
        MergeFromDBMapper mpr = new MergeFromDBMapper();
        try {
            mpr.init(dbConnectionName, sql, paramlist, target, getOldTypeName(), sep);    
        }
        catch(ValueMapperException e) {
            _lgr.error("Error initializing mapper", e);
        }
        return mpr;
    }
    
    public MergeFromDBMapper initMergeFromDBMapperEx(String driver, String conn, String username, 
            String password, String sql, String paramlist, String target, 
            String sep, int startPos) {
        MergeFromDBMapper mpr = new MergeFromDBMapper();
        try {
            // startPos is passed as text, e.g. 3 becomes "3".
            mpr.init(driver, conn, username, password, sql, paramlist, target, 
                     getOldTypeName(), sep, "" + startPos);    
        }
        catch(ValueMapperException e) {
            _lgr.error("Error initializing mapper", e);
        }
        return mpr;
    }
    
    public MergeFromDBMapper initMergeFromDBMapperEx(String dbConnectionName, String sql, 
            String paramlist, String target, String sep, int startPos) {
        MergeFromDBMapper mpr = new MergeFromDBMapper();
        try {
            mpr.init(dbConnectionName, sql, paramlist, target, getOldTypeName(), sep, "" + startPos);    
        }
        catch(ValueMapperException e) {
            _lgr.error("Error initializing mapper", e);
        }
        return mpr;
    }
    
    /**
     * Overloads equals with a field name and is not Object.equals. An absent or null field matches
     * only a null value; otherwise the stored object's equals decides, so a stored "5" does not
     * equal the Integer 5.
     */
    public boolean equals(String varName, Object value) {
        Object tmp = _dbo.get(varName);
        if(tmp == null) {
            return (value == null);    
        }
        else {
            return tmp.equals(value);
        }
    }
    
    public MongoLookupWithCacheMapper initMongoLookupWithCacheMapper(String host, String port, String username, 
            String password, String dbname, String collname, String pnames, String pvalues,
            String targetsources, String targets, String defaults) {
        MongoLookupWithCacheMapper mpr = new MongoLookupWithCacheMapper();
        try {
            mpr.init(host, port, username, password, dbname, collname, pnames, pvalues, targetsources, targets, defaults);    
        }
        catch(ValueMapperException e) {
            _lgr.error("Error initializing mapper", e);
        }
        return mpr;
    }

    public MongoLookupWithCacheMapper initMongoLookupWithCacheMapper(String mongoConnectionName, String dbname, String collname, 
                                                                     String pnames, String pvalues, String targetsources, String targets, 
                                                                     String defaults) {
        MongoLookupWithCacheMapper mpr = new MongoLookupWithCacheMapper();
        try {
            mpr.init(mongoConnectionName, dbname, collname, pnames, pvalues, targetsources, targets, defaults);    
        }
        catch(ValueMapperException e) {
            _lgr.error("Error initializing mapper", e);
        }
        return mpr;
    }
    
    // Repeating value methods
    
    public void singleToRepeating(String sourceName, String targetName) {
        _rptg.put(targetName, (String) _dbo.get(sourceName));
    }
    
    public void singleToRepeating(String sourceName, String targetName, String sep) {
        String tmp = (String) _dbo.get(sourceName);
        if(tmp != null){
            // split takes a regular expression, so "a,b,c" with "," gives three values, while a
            // separator such as "|" or "." must be escaped. An absent source adds nothing.
            _rptg.put(targetName, tmp.split(sep));     
        }
    }
    
    public void repeatingToSingle(String sourceName, String targetName) {
        // Defaults to all values joined with an empty separator, so ["a", "b"] becomes "ab".
        this.repeatingToSingle(sourceName, targetName, true, "");
    }
    
    public void repeatingToSingle(String sourceName, String targetName, boolean allValues, String sep) {
        StringBuffer sb = new StringBuffer();
        boolean bFirst = true;
        // An empty list stores an empty string. With allValues false and values ["a", "b"] the
        // result is "a", and sep is never used.
        for(String v : _rptg.getValueList(sourceName)) {
            if(!bFirst) sb.append(sep);
            sb.append(v);
            bFirst = false;
            // Without allValues only the first value is kept.
            if(!allValues) break;
        }
        _dbo.put(targetName, sb.toString());
    }
    
    public void moveToPropertyMap(String sourceList, String tgtAttrName, String trgAttrValue, 
            String trgAttrRptFlag, String attrType, String attrRptFlag, String rptgDefault) {
        // Only logs at fatal level; nothing in the object or the repeating set changes.
        _lgr.fatal("moveToPropertyMap not implemented yet");
    }
    
    public Relation createRelation(String rname, String parentId, String childId, boolean permLink) {
        // The relation is only built and returned; nothing here adds it to the current object.
        Relation nr = apiFactory.newRelation(rname);
        nr.setParentId(parentId);
        nr.setChildId(childId);
        nr.setPermanentLink(permLink);
        return nr;
    }
    
    public Document createDocument(String objName) {
        return apiFactory.newDocument(objName);
    }
    
    public Document createDocument(String objName, String objType) {
        Document d = apiFactory.newDocument(objName);
        // The object type is set after creation; the one-argument form leaves whatever type the
        // factory gives.
        d.setObjectType(objType);
        return d;
    }
    
    public SysObject createSysObject(String objName) {
        return apiFactory.newSysObject(objName);
    }
    
    public SysObject createSysObject(String objName, String objType) {
        SysObject d = apiFactory.newSysObject(objName);
        d.setObjectType(objType);
        return d;
    }
    
    /**
     * offset is in hours, and a negative offset moves back, e.g. -2 turns 10:00:00 into 08:00:00.
     * An absent property, or text that does not parse, is left as it is.
     */
    public void adjustDate(String propName, int offset) {
        // getDate gives null for both, and logs the text that does not parse.
        Date date = getDate(propName);
        if(date == null) {
            return;
        }
        // cal is one shared instance, and setTime replaces its earlier time. Calendar.add rolls
        // over the day, so an offset of 30 from 22:00:00 gives 04:00:00 on the next day.
        cal.setTime(date);
        cal.add(Calendar.HOUR_OF_DAY, offset);
        // Stored as formatted text through setDate, so the other helpers read it back.
        setDate(propName, cal.getTime());
    }
    
    public void truncate(String propName) {
        _rptg.truncateValueList(propName);
    }
    
    public void appendString(String propName, String value) {
        _rptg.put(propName, value);
    }
    
    public void appendList(String propName, String[] valueList) {
        _rptg.put(propName, valueList);
    }
    
    public void appendList(String propName, ArrayList<String> valueList) {
        _rptg.put(propName, valueList);
    }
    
    public void insertString(String propName, int index, String value) {
        // The list is an ArrayList, so index must be from 0 to its size; values at and after index
        // move one place right.
        _rptg.getValueList(propName, true).add(index, value);
    }
    
    public void copyList(String varName, String newVarName) {
        _rptg.put(newVarName, _rptg.getValueList(varName));
    }
    
    public ArrayList<Date> getDates(String varName) {
        ArrayList<String> tmp = _rptg.getValueList(varName);
        ArrayList<Date> dateTmp = new ArrayList<Date>();
        if(tmp != null){
            // Values that do not parse are logged and skipped, so the result can be shorter than
            // the source list and holds no null entries. An empty list comes back, not null, when
            // nothing parses.
            for(String value : tmp) {
                try {
                    SimpleDateFormat fmtr = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    dateTmp.add(fmtr.parse(value));    
                }
                catch(ParseException e) {
                    _lgr.error("Error parsing date: " + value, e);
                }
            }
        }
        return dateTmp;
    }
    
    public void setDates(String propName, ArrayList<Date> valueList, String _format) {
        ArrayList<String> tmp = new ArrayList<String>();
        // Unlike setDate, the pattern comes from the caller, so getDates reads these values back
        // only when _format is yyyy/MM/dd HH:mm:ss.
        SimpleDateFormat sdf = new SimpleDateFormat(_format);
        for(Date value : valueList){
            tmp.add(sdf.format(value));
        }
        _rptg.put(propName, tmp);
    }
    
    public ArrayList<String> getValues(String propName){
        return _rptg.getValueList(propName, true);
    }
    
    public void  dump () {
        for(String key : _dbo.keySet())
        {     
           // Each single field is logged through getString, then the whole repeating set follows
           // in one entry.
           _lgr.info(key +": "+getString(key));
        }
        _lgr.info(_rptg.toString());
    }
    
    public boolean hasString(String propName, String value){    
        // Exact, case-sensitive match through the list's contains.
        return _rptg.getValueList(propName).contains(value);
    }
    
    public void removeString(String propName, String value){
        ArrayList<String> vl = getValues(propName);
        if(vl.contains(value)){
            // ArrayList.remove(Object) drops the first matching entry only, so duplicates stay.
            vl.remove(value);
        }
    }
    
    /**
     * Applies a combo mapper to the current object and its repeating attributes.
     * 
     * @param mapper combo mapper to apply
     * @throws ValueMapperException if the mapper fails
     */
    public void mapCombo(IComboDBMapper mapper) throws ValueMapperException {
        // Passes a placeholder property name and drops any returned value, so only what the mapper
        // writes into the object or the repeating set has an effect.
        mapper.mapValue(_db, _dbo, "__dummy", _rptg);
    }
    
    public void mapCombo(AbstractPropertyValueMapper mapper) throws ValueMapperException {
        // Here too the returned value is discarded. A mapper whose mapValue only returns a value,
        // such as IfThenElseMapper, leaves the object unchanged when applied this way.
        mapper.mapValue(_db, _dbo, "_dummy");
    }
}
