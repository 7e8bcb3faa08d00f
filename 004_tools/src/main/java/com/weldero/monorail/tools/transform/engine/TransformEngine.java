/*
 * Transforms object rows held in MongoDB and writes the results into per-type target collections.
 * One init method must run first: it installs the active transform (property file, script or Java
 * class) and builds one buffer per target type name. The apply methods transform rows in place and
 * strip their _id. They then either write each row at once or, in the batch methods, collect rows
 * and insert them per collection at the end. With several targets, single rows record each
 * object's type in the shared id-to-type map, and repeating rows read it later to find their
 * collection.
 */
package com.weldero.monorail.tools.transform.engine;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.WriteResult;
import com.weldero.monorail.api.EMAFactory;
import com.weldero.monorail.api.attributes.RepeatingAttributeSet;
import com.weldero.monorail.api.status.StatusSingleton;
import com.weldero.monorail.api.util.MongoDBUtil;
import com.weldero.monorail.commons.EMAUIConstants;
import com.weldero.monorail.tools.transform.ITypeTransform;
import com.weldero.monorail.tools.transform.JavaTypeTransform;
import com.weldero.monorail.tools.transform.ScriptMapping;
import com.weldero.monorail.tools.transform.TransformException;
import com.weldero.monorail.tools.transform.TypeMapping;
import com.weldero.monorail.tools.transform.ValueMapperException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TransformEngine {
    /**
     * Stays null when the parameters carry no Mongo host; every read and write goes through this
     * handle.
     */
    private DB _db;
    private Logger lgr = LogManager.getLogger(this.getClass().getName());
    private HashMap<String, TypeMapping> tmCache = new HashMap<String, TypeMapping>();
    private ITypeTransform activeTransform;
    /**
     * Holds one list per target type name; prepareBuffers rebuilds it on each init, and it is
     * emptied after each batch flush. Batch methods add rows here only when the transform renames
     * the type.
     */
    private HashMap<String, ArrayList<DBObject>> buffermap;
    private HashMap<String, ArrayList<ComboObject>> buffermapCbo;
    private int engineID;
    /**
     * Id-to-type map taken from the parameters; when the transform has multiple targets, single
     * rows fill it and repeating rows read it.
     */
    private ITransformIDtoTypeMap map;
    /**
     * Captured once, so saveRepeatingRows checks a field instead of asking the logger each time.
     */
    private boolean debugEnabled;

    /**
     * Construction failures are logged and reported but not thrown, so a caller can receive an
     * engine whose _db, engine ID or map was never set.
     */
    public TransformEngine(TransformEngineParameters params) {
        debugEnabled = lgr.isDebugEnabled();
        try {
            // Without a host no connection is opened.
            if (params.getMongoHost() != null) {
                MongoClient mongo_conn = MongoDBUtil.getMongoClient(params.getMongoHost(),
                        params.getMongoPort(), params.getMongoUsername(), params.getMongoPassword(), Integer.MAX_VALUE);
                _db = mongo_conn.getDB(params.getMongoDB());
            }
            engineID = params.getEngineID();
            map = params.getMap();
        }
        catch (Exception e) {
            e.printStackTrace();
            // If the failure happened before engineID was assigned, the message shows engine 0.
            lgr.fatal("[Engine-" + getEngineID() + "] Exception creating TransformEngine instance: " + e.getMessage());
            if (StatusSingleton.getStatusSingletonObject() != null) StatusSingleton.getStatusSingletonObject().updateStatus(EMAUIConstants.STATUS_ERROR, "[Engine-" + getEngineID() + "] Exception creating TransformEngine instance: " + e.getMessage());

        }
    }

    /**
     * Each init replaces the active transform and discards any rows still buffered by rebuilding
     * buffermap, so call it before any apply method and not in the middle of a batch.
     */
    public ITypeTransform initForPropertyFileTransform(String fileName) throws ValueMapperException {
        TypeMapping typeM = new TypeMapping();
        typeM.init(fileName);
        activeTransform = typeM;
        prepareBuffers();
        return activeTransform;
    }

    public ITypeTransform initForJavaScriptTransform(String fileName, String libs[], EMAFactory f) throws ValueMapperException {
        ScriptMapping scriptM = new ScriptMapping();
        scriptM.init(libs, fileName, f);
        activeTransform = scriptM;
        prepareBuffers();
        return activeTransform;
    }

    public ITypeTransform initForJavaClassTransform(String className, EMAFactory f, String javaParam) throws ValueMapperException {
        try {
            // The class needs a no-argument constructor; a class that is not a JavaTypeTransform
            // fails the cast with a ClassCastException, which these catch clauses do not
            // translate.
            JavaTypeTransform tt = (JavaTypeTransform) Class.forName(className).newInstance();
            tt.init(f, javaParam);
            this.activeTransform = tt;
            prepareBuffers();
        }
        catch (InstantiationException i) {
            throw new ValueMapperException("Cannot instantiate requested class \"" + className + "\": " + i.getMessage());
        }
        catch (IllegalAccessException ia) {
            throw new ValueMapperException("Cannot access requested class \"" + className + "\": " + ia.getMessage());
        }
        catch (ClassNotFoundException cnf) {
            throw new ValueMapperException("Cannot find requested class \"" + className + "\" in the CLASSPATH: " + cnf.getMessage());
        }
        return activeTransform;
    }

    /**
     * Creates an empty list for each comma-separated new type name; for example "doc_a,doc_b"
     * gives the keys "doc_a" and "doc_b", and the batch methods look buffers up by these exact
     * names.
     */
    private void prepareBuffers() {
        buffermap = new HashMap<String, ArrayList<DBObject>>();
        for (String thisNewType : activeTransform.getNewTypeName().split(",")) {
            buffermap.put(thisNewType, new ArrayList<DBObject>());
        }
    }

    /**
     * Transforms the row in place and returns the same object, so the caller's reference sees the
     * change.
     */
    public DBObject applySingleTransform(DBObject thisRow) throws TransformException {
        activeTransform.applyTypeTransform(_db, thisRow, false);
        // Rows without r_object_type, and transforms that keep the type name, skip this step.
        if (thisRow.containsField("r_object_type")
                && activeTransform.hasNameChange()) {
            // With one target the type is overwritten with the new name; with several targets the
            // row keeps the type it has after the transform, and that type is recorded under its
            // object id for the repeating rows.
            if (!activeTransform.hasMultipleTargets()) {
                thisRow.put("r_object_type", activeTransform.getNewTypeName());
            }
            else {
                map.put((String) thisRow.get("r_object_id"),(String) thisRow.get("r_object_type"));
            }
        }
        // drop the source _id before the row is written to a target collection
        thisRow.removeField("_id");
        return thisRow;
    }

    /**
     * The target collection is the row's own type plus "_sp" when there are multiple targets;
     * otherwise it is the new type name plus "_sp" when renamed, or plus "_spNEW" when not. For
     * example, new type "doc" without a rename writes to "doc_spNEW".
     */
    public DBObject applySingleTransform(DBObject thisRow, boolean bWrite) throws TransformException {
        thisRow = applySingleTransform(thisRow);
        if (bWrite) {
            // write to the new target collection
            String collName;
            if (activeTransform.hasMultipleTargets()) {
                collName = thisRow.get("r_object_type") + "_sp";
            }
            else {
                if (activeTransform.hasNameChange()) {
                    collName = activeTransform.getNewTypeName() + "_sp";
                }
                else {
                    collName = activeTransform.getNewTypeName() + "_spNEW";
                }
            }
            // One insert per row; with _id removed, a fresh id is assigned on insert.
            this._db.getCollection(collName).insert(thisRow);
        }
        return thisRow;
    }

    public DBObject applyComboTransform(ComboObject cbo) throws TransformException {
        DBObject thisRow = cbo.getSingle();
        // Same as applySingleTransform, except the transform also receives the object's repeating
        // attribute set.
        activeTransform.applyTypeTransform(_db, thisRow, cbo.getRepeating(), false);
        if (thisRow.containsField("r_object_type")
                && activeTransform.hasNameChange()) {
            if (!activeTransform.hasMultipleTargets()) {
                thisRow.put("r_object_type", activeTransform.getNewTypeName());
            }
            else {
                map.put((String)thisRow.get("r_object_id"), (String)thisRow.get("r_object_type"));
            }
        }
        // drop the source _id before the row is written to a target collection
        thisRow.removeField("_id");
        return thisRow;
    }

    public DBObject applyComboTransform(ComboObject cbo, boolean bWrite) throws TransformException {
        DBObject thisRow = applyComboTransform(cbo);
        if (bWrite) {
            // write to the new target collection
            String spCollName, rpCollName;

            // With multiple targets, an object whose type still equals the old type name goes to
            // "_spNEW"/"_rpNEW", and any other type goes to "_sp"/"_rp". For example, old type "x"
            // left as "x" writes to "x_spNEW" and "x_rpNEW".
            if (activeTransform.hasMultipleTargets()) {
                if (activeTransform.getOldTypeName().equals(thisRow.get("r_object_type"))) {
                    spCollName = thisRow.get("r_object_type") + "_spNEW";
                    rpCollName = thisRow.get("r_object_type") + "_rpNEW";
                }
                else {
                    spCollName = thisRow.get("r_object_type") + "_sp";
                    rpCollName = thisRow.get("r_object_type") + "_rp";
                }
            }
            else {
                if (activeTransform.hasNameChange()) {
                    spCollName = activeTransform.getNewTypeName() + "_sp";
                    rpCollName = activeTransform.getNewTypeName() + "_rp";
                }
                else {
                    spCollName = activeTransform.getNewTypeName() + "_spNEW";
                    rpCollName = activeTransform.getNewTypeName() + "_rpNEW";
                }
            }
            // The single row is inserted before its repeating rows, and both use the r_object_id
            // left on the transformed row.
            this._db.getCollection(spCollName).insert(thisRow);
            // writes rep values to .._rp collection
            // arg1 = collection
            // arg2 = object ID
            // arg3 = repeating attrs
            saveRepeatingRows(this._db.getCollection(rpCollName), (String) thisRow.get("r_object_id"), cbo.getRepeating());
        }
        return thisRow;
    }


    /**
     * Unlike the other batch methods, each object is transformed and written immediately rather
     * than buffered, and its type is then copied into the load collection. The first
     * TransformException stops the loop, with the earlier objects already written.
     */
    public int applyComboTransformBatch(List<ComboObject> payload) throws TransformException {
        int rowCount = 0;
        List<DBObject> bufferDBOs = new ArrayList<DBObject>();
        for (ComboObject cbo : payload) {
            if (lgr.isDebugEnabled()) {
                lgr.debug("[Engine-" + getEngineID() + "] Processing Single row: " + rowCount);
            }
            DBObject dbo = null;
            try {
                dbo = applyComboTransform(cbo, true);
            }
            catch (TransformException te) {
                te.printStackTrace();
                throw te;
            }
            if (dbo != null) {
                String newType = (String) dbo.get("r_object_type");
                String id = (String) dbo.get("r_object_id");
                updateLoadCollection(id, newType);
            }

        }

        // Returns the payload size, which counts the objects handed in rather than the rows
        // confirmed written.
        return payload.size();
    }

    /**
     * Updates at most one load document whose objId matches (no upsert, no multi) and sets its
     * type to the transformed type.
     */
    private void updateLoadCollection(String objId, String newType) {
        lgr.debug("Updating load collection 'type'");
        BasicDBObject updQry = new BasicDBObject("objId", objId);
        BasicDBObject updSet = new BasicDBObject("$set", new BasicDBObject("type", newType));
        DBCollection lc = _db.getCollection("load");
        WriteResult wr = lc.update(updQry, updSet, false, false);
        // A count other than one, for example when no load document has this objId, is only logged
        // and does not stop the batch.
        if (wr.getN() != 1) {
            lgr.error("Error updating type in load collection for object " + objId + " to type " + newType);
        }
        if (lgr.isDebugEnabled()) {
            lgr.debug("'type' of object: " + objId + " updated to: " + newType);
        }
    }

    /**
     * Turns the column-wise repeating set into row-wise documents: row ix takes element ix of
     * every key's value list, and rows are written until an index is reached where no list has an
     * element.
     */
    private void saveRepeatingRows(DBCollection rpColl, String objectId, RepeatingAttributeSet rptg) {
        int ix = 0;
        // Positions count down from -1: the first row gets -1 and the second -2, stored as a
        // number in __num_position and as a string in i_position.
        int i_position = -1;
        boolean rowHasEntries;
        do {
            rowHasEntries = false;
            boolean hasKeys = false;
            BasicDBObject rpDbo = new BasicDBObject();
            rpDbo.put("r_object_id", objectId);
            rpDbo.put("__num_position",i_position);
            rpDbo.put("i_position", i_position + "");
            i_position = i_position-1; //decrement for the next iteration
            // Example: a=[1,2] and b=[3] give {a:1,b:3} at -1 and {a:2} at -2; at ix 2 no list has
            // an element, so nothing is inserted and the loop ends with ix=2.
            for (String key : rptg.keySet()) {
                ArrayList<String> al = rptg.getValueList(key);
                if (ix < al.size()) {
                    // The __dummy_entry__ key keeps a row going without adding a field, so such a
                    // row holds only r_object_id and its positions.
                    if (!key.equals("__dummy_entry__")) {
                        rpDbo.put(key, al.get(ix));
                    }
                    rowHasEntries = true;
                }
                hasKeys = true;
            }
            // An empty set has no keys, so no row is inserted and the loop exits after one pass.
            if (hasKeys && (rowHasEntries || i_position == -1) )  {
                rpColl.insert(rpDbo);
                ix++;
            }
        }
        while (rowHasEntries);
        if (debugEnabled) lgr.debug(ix + " row(s) written to RP collection for object: " + objectId);
    }

    /**
     * Transforms every row, then inserts the batch grouped by target collection. The first
     * TransformException aborts before any insert, but rows already added to buffermap stay there
     * until a later batch on this engine flushes them.
     */
    public int applySingleTransformBatch(List<DBObject> payload) throws TransformException {
        int rowCount = 0;
        List<DBObject> buffer = new ArrayList<DBObject>();
        for (DBObject thisRow : payload) {
            if (lgr.isDebugEnabled()) {
                lgr.debug("[Engine-" + getEngineID() + "] Processing Single row: " + rowCount);
            }
            DBObject dbo = null;
            try {
                dbo = applySingleTransform(thisRow);
            }
            catch (TransformException te) {
                te.printStackTrace();
                throw te;
            }

            if (dbo != null) {
                String newType = (String) dbo.get("r_object_type");
                String id = (String) dbo.get("r_object_id");
                // Records each row's final type under its id whenever there are several targets,
                // including rows the rename step skipped.
                if (activeTransform.hasMultipleTargets()) {
                    map.put(id, newType);
                }
                if (activeTransform.hasNameChange()) {
                    // newType must be one of the names given to prepareBuffers, since only those
                    // have a buffer list.
                    buffermap.get(newType).add(dbo);
                }
                else {
                    // Without a rename every row goes to one collection, so a local list is
                    // enough.
                    buffer.add(dbo);
                }
            }
            // ignore null objects
        }

        // Each non-empty type buffer goes in one bulk insert into "<type>_sp"; the count reported
        // by the write result is compared with the buffer size, and a mismatch is only logged.
        if (activeTransform.hasNameChange()) {
            // iterate over the buffers,  and write out the accepted objects
            // clear the buffers as they are read
            for (String eachType : buffermap.keySet()) {
                ArrayList<DBObject> thisbuffer = buffermap.get(eachType);
                if (thisbuffer.isEmpty()) continue; // the driver refuses an empty insert
                WriteResult wr = this._db.getCollection(eachType + "_sp").insert(thisbuffer);
                if (thisbuffer.size() != wr.getN()) {
                    lgr.error("[Engine-" + getEngineID() + "] ERROR Single rowCount/Insert mismatch " + thisbuffer.size() + "/" + wr.getN());
                }
                else {
                    lgr.debug("[Engine-" + getEngineID() + "] OK Single rowCount/Insert match " + thisbuffer.size() + "/" + wr.getN());
                }
                // Clearing keeps the lists ready for this engine's next batch, since the pool
                // reuses engines.
                thisbuffer.clear();
            }
        }
        else if (!buffer.isEmpty()) {
            // Skipped for an empty buffer, since the driver refuses an empty insert.
            WriteResult wr = this._db.getCollection(activeTransform.getNewTypeName() + "_spNEW").insert(buffer);
            if (buffer.size() != wr.getN()) {
                lgr.error("[Engine-" + getEngineID() + "] ERROR Single rowCount/Insert mismatch " + buffer.size() + "/" + wr.getN());
            }
            else {
                lgr.debug("[Engine-" + getEngineID() + "] OK Single rowCount/Insert match " + buffer.size() + "/" + wr.getN());
            }
        }

        return payload.size();
    }

    /**
     * Applies the transform in repeating mode and drops _id; the type field is left as it is.
     */
    public DBObject applyRepeatingTransform(DBObject thisRow) throws TransformException {
        activeTransform.applyTypeTransform(_db, thisRow, true);
        // drop the source _id before the row is written to a target collection
        thisRow.removeField("_id");
        return thisRow;
    }

    public DBObject applyRepeatingTransform(DBObject thisRow, boolean bWrite) throws TransformException {
        thisRow = applyRepeatingTransform(thisRow);
        if (bWrite) {
            // write to the new target collection
            String collName;
            // With multiple targets the collection comes from the type recorded for this object id
            // when its single row was transformed, so that row must already have passed through
            // this map.
            if (activeTransform.hasMultipleTargets()) {
                // look it up in the map
                collName = map.get((String) thisRow.get("r_object_id")) + "_rp";
            }
            else {
                if (activeTransform.hasNameChange()) {
                    collName = activeTransform.getNewTypeName() + "_rp";
                }
                else {
                    collName = activeTransform.getNewTypeName() + "_rpNEW";
                }
            }
            this._db.getCollection(collName).insert(thisRow);
        }
        return thisRow;
    }

    /**
     * Mirrors applySingleTransformBatch for repeating rows: it writes to "<type>_rp" buffers when
     * the type is renamed and to "<new type>_rpNEW" otherwise.
     */
    public int applyRepeatingTransformBatch(List<DBObject> payload) throws TransformException {
        int rowCount = 0;
        List<DBObject> buffer = new ArrayList<DBObject>();
        for (DBObject thisRow : payload) {
            if (lgr.isDebugEnabled()) {
                lgr.debug("[Engine-" + getEngineID() + "] Processing Single row: " + rowCount);
            }
            DBObject dbo = null;
            try {
                dbo = applyRepeatingTransform(thisRow);
            }
            catch (TransformException te) {
                te.printStackTrace();
                throw te;
            }

            if (dbo != null) {
                if (activeTransform.hasNameChange()) {
                    if (activeTransform.hasMultipleTargets()) {
                        // The recorded type picks the buffer, so it must also be one of the
                        // prepared type names.
                        String newType = map.get((String) dbo.get("r_object_id"));
                        buffermap.get(newType).add(dbo);
                    }
                    else {
                        buffermap.get(activeTransform.getNewTypeName()).add(dbo);
                    }
                }
                else {
                    buffer.add(dbo);
                }
            }
            // ignore nullified objects
        }

        if (activeTransform.hasNameChange()) {
            // iterate over the buffers,  and write out the accepted objects
            // clear the buffers as they are read
            for (String eachType : buffermap.keySet()) {
                ArrayList<DBObject> thisbuffer = buffermap.get(eachType);
                if (thisbuffer.isEmpty()) continue; // the driver refuses an empty insert
                WriteResult wr = this._db.getCollection(eachType + "_rp").insert(thisbuffer);
                if (thisbuffer.size() != wr.getN()) {
                    lgr.error("[Engine-" + getEngineID() + "] ERROR Repeating rowCount/Insert mismatch " + thisbuffer.size() + "/" + wr.getN());
                }
                else {
                    lgr.debug("[Engine-" + getEngineID() + "] OK Repeating rowCount/Insert match " + thisbuffer.size() + "/" + wr.getN());
                }
                // Cleared so the next batch on this engine starts empty.
                thisbuffer.clear();
            }
        }
        else if (!buffer.isEmpty()) {
            WriteResult wr = this._db.getCollection(activeTransform.getNewTypeName() + "_rpNEW").insert(buffer);
            if (buffer.size() != wr.getN()) {
                lgr.error("[Engine-" + getEngineID() + "] ERROR Repeating rowCount/Insert mismatch " + buffer.size() + "/" + wr.getN());
            }
            else {
                lgr.debug("[Engine-" + getEngineID() + "] OK Repeating rowCount/Insert match " + buffer.size() + "/" + wr.getN());
            }
        }

        return payload.size();
    }

    private int getEngineID() {
        return engineID;
    }


}
