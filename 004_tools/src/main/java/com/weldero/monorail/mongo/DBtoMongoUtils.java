/*
 * Copies the rows of a SQL query into MongoDB, one document per row, with lowercased column names
 * as keys and every value stored as a string. Timestamps are formatted as "yyyy/MM/dd HH:mm:ss",
 * and null timestamps become the epoch string. Most methods come in pairs, one for the legacy
 * DB/DBCollection API and one for MongoDatabase/MongoCollection. loadTableIntoMongoWithLoad fills
 * a collection and adds one tracking document per row to a separate load collection.
 * loadTableIntoMongo, mergeTableIntoMongo and the folderPath step only update documents that
 * already exist, so they depend on earlier loads having run.
 */
package com.weldero.monorail.mongo;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.sql.ResultSet;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;

import org.bson.Document;

public class DBtoMongoUtils {
  /**
   * Returns the number of rows copied. For each row it writes a tracking document to load whose
   * type is collName without its last three characters, so "dm_acl_sp" gives "dm_acl". Its status
   * is "extracted" and its newObjId is "unassigned".
   */
  public static long loadTableIntoMongoWithLoad(
      DB db, Statement stmt, String collName, String sql, DBCollection load)
      throws Exception {

    DBCollection mcoll = db.getCollection(collName);
    // An empty filter matches every document, so the target collection is emptied before the
    // reload; the load collection is not cleared here.
    mcoll.remove(new BasicDBObject());
    ResultSet rs = stmt.executeQuery(sql);
    long count = 0;
    // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    try {

    while (rs.next()) {
      count++;
      if (count % 1000 == 0) {
        System.out.println("Processing row: " + count + " in collection " + collName);
      }

      BasicDBObject newDbo = new BasicDBObject();
      int cc = rs.getMetaData().getColumnCount();
      for (int ix = 0; ix < cc; ix++) {
        String colValue = null;
        String colName = rs.getMetaData().getColumnName(ix + 1);
        if (rs.getMetaData().getColumnType(ix + 1) == Types.TIMESTAMP) {
          Timestamp tv = rs.getTimestamp(colName);
          if (tv == null) {
            // A null timestamp is stored as the epoch string, so the key is always present with a
            // string value.
            colValue = "1970/01/01 00:00:00";
          } else {
            colValue = formatter.format(tv);
          }
        } else {
          colValue = rs.getString(colName);
        }
        // Keys are lowercased, so two columns whose names differ only in case end up under one
        // key, and the later column wins.
        newDbo.put(colName.toLowerCase(), colValue);
      }

      mcoll.insert(newDbo);

      BasicDBObject idDbo = new BasicDBObject();
      idDbo.put("type", collName.substring(0, collName.length() - 3));

      // The query must return an r_object_id column; otherwise getString throws SQLException.
      String objId = rs.getString("r_object_id");
      idDbo.put("objId", objId);

      idDbo.put("status", "extracted");
      idDbo.put("newObjId", "unassigned");
      // The ACL collection is checked first; otherwise the id prefix decides which extra name
      // column is copied. An id starting "11" copies user_name, "12" copies group_name, and any
      // other id copies nothing extra.
      if (collName.equals("dm_acl_sp")) {
        idDbo.put("acl_name", rs.getString("object_name"));
        idDbo.put("acl_domain", rs.getString("owner_name"));
      } else if (objId.startsWith("11")) {
        idDbo.put("user_name", rs.getString("user_name"));
      } else if (objId.startsWith("12")) {
        idDbo.put("group_name", rs.getString("group_name"));
      }
      load.insert(idDbo);
    }
    } finally {
      // The finally block closes the result set even when an insert throws.
      rs.close();
    }
    return count;
  }

  /**
   * Same steps as the DB overload, using Document, deleteMany with an empty filter, and insertOne.
   */
  public static long loadTableIntoMongoWithLoad(
      MongoDatabase db, Statement stmt, String collName, String sql, MongoCollection<Document> load)
      throws Exception {

    MongoCollection<Document> mcoll = db.getCollection(collName);
    mcoll.deleteMany(new BasicDBObject());
    ResultSet rs = stmt.executeQuery(sql);
    long count = 0;
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    try {

    while (rs.next()) {
      count++;
      if (count % 1000 == 0) {
        System.out.println("Processing row: " + count + " in collection " + collName);
      }

      Document newDbo = new Document();
      int cc = rs.getMetaData().getColumnCount();
      for (int ix = 0; ix < cc; ix++) {
        String colValue = null;
        String colName = rs.getMetaData().getColumnName(ix + 1);
        if (rs.getMetaData().getColumnType(ix + 1) == Types.TIMESTAMP) {
          Timestamp tv = rs.getTimestamp(colName);
          if (tv == null) {
            colValue = "1970/01/01 00:00:00";
          } else {
            colValue = formatter.format(tv);
          }
        } else {
          colValue = rs.getString(colName);
        }
        newDbo.put(colName.toLowerCase(), colValue);
      }

      mcoll.insertOne(newDbo);

      Document idDbo = new Document();
      idDbo.put("type", collName.substring(0, collName.length() - 3));

      String objId = rs.getString("r_object_id");
      idDbo.put("objId", objId);

      idDbo.put("status", "extracted");
      idDbo.put("newObjId", "unassigned");
      if (collName.equals("dm_acl_sp")) {
        idDbo.put("acl_name", rs.getString("object_name"));
        idDbo.put("acl_domain", rs.getString("owner_name"));
      } else if (objId.startsWith("11")) {
        idDbo.put("user_name", rs.getString("user_name"));
      } else if (objId.startsWith("12")) {
        idDbo.put("group_name", rs.getString("group_name"));
      }
      load.insertOne(idDbo);
    }
    } finally {
      rs.close();
    }
    return count;
  }

  /**
   * Returns the row count. The folderPath update touches only load documents that already exist,
   * for example those written by loadTableIntoMongoWithLoad, because update is called without
   * upsert.
   */
  public static long loadTableIntoMongo(DB db, Statement stmt, String collName, String sql)
      throws Exception {

    DBCollection mcoll = db.getCollection(collName);
    mcoll.remove(new BasicDBObject());

    DBCollection load = db.getCollection("load");

    ResultSet rs = stmt.executeQuery(sql);
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    long count = 0;
    while (rs.next()) {
      count++;
      if (count % 1000 == 0) {
      }

      BasicDBObject newDbo = new BasicDBObject();
      int cc = rs.getMetaData().getColumnCount();

      // "NULL" is a marker meaning the column was absent or null in this row.
      String saveFolderPath = "NULL";
      String savePosition = "NULL";
      for (int ix = 0; ix < cc; ix++) {
        String colValue = null;
        String colName = rs.getMetaData().getColumnName(ix + 1);
        colValue = rs.getString(colName);
        if (rs.getMetaData().getColumnType(ix + 1) == Types.TIMESTAMP) {
          // The string form is checked first, so the text "1-01-01 00:00:00" is mapped to the
          // epoch string instead of being parsed.
          if (rs.getString(ix + 1) == null) {
            colValue = "1970/01/01 00:00:00";
          } else {
            if (rs.getString(ix + 1).equals("1-01-01 00:00:00")) {
              colValue = "1970/01/01 00:00:00";
            } else {
              Timestamp tv = rs.getTimestamp(colName);
              colValue = formatter.format(tv);
            }
          }
        } else {
          colValue = rs.getString(colName);
        }
        newDbo.put(colName.toLowerCase(), colValue);
        if (colName.toLowerCase().equals("r_folder_path")) {
          if (colValue != null) saveFolderPath = colValue;
        }
        if (colName.toLowerCase().equals("i_position")) {
          if (colValue != null) savePosition = colValue;
        }
      }

      mcoll.insert(newDbo);

      // For example, i_position "-1" and r_folder_path "/A/B" set folderPath "/A/B" on the load
      // document whose objId equals this row's r_object_id.
      if (savePosition.equals("-1") && !saveFolderPath.equals("NULL")) {
        BasicDBObject loadDbo = new BasicDBObject().append("folderPath", saveFolderPath);
        BasicDBObject setter = new BasicDBObject().append("$set", loadDbo);
        BasicDBObject where = new BasicDBObject().append("objId", rs.getString("r_object_id"));
        // The legacy update without the multi flag changes at most one matching document.
        load.update(where, setter);
      }
    }
    return count;
  }

  /**
   * Same steps as the DB overload; findOneAndUpdate likewise changes at most one load document.
   */
  public static long loadTableIntoMongo(MongoDatabase db, Statement stmt, String collName, String sql)
      throws Exception {

    MongoCollection<Document> mcoll = db.getCollection(collName);
    mcoll.deleteMany(new BasicDBObject());

    MongoCollection<Document> load = db.getCollection("load");

    ResultSet rs = stmt.executeQuery(sql);
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    long count = 0;
    while (rs.next()) {
      count++;
      if (count % 1000 == 0) {
      }

      Document newDbo = new Document();
      int cc = rs.getMetaData().getColumnCount();

      String saveFolderPath = "NULL";
      String savePosition = "NULL";
      for (int ix = 0; ix < cc; ix++) {
        String colValue = null;
        String colName = rs.getMetaData().getColumnName(ix + 1);
        colValue = rs.getString(colName);
        if (rs.getMetaData().getColumnType(ix + 1) == Types.TIMESTAMP) {
          if (rs.getString(ix + 1) == null) {
            colValue = "1970/01/01 00:00:00";
          } else {
            if (rs.getString(ix + 1).equals("1-01-01 00:00:00")) {
              colValue = "1970/01/01 00:00:00";
            } else {
              Timestamp tv = rs.getTimestamp(colName);
              colValue = formatter.format(tv);
            }
          }
        } else {
          colValue = rs.getString(colName);
        }
        newDbo.put(colName.toLowerCase(), colValue);
        if (colName.toLowerCase().equals("r_folder_path")) {
          if (colValue != null) saveFolderPath = colValue;
        }
        if (colName.toLowerCase().equals("i_position")) {
          if (colValue != null) savePosition = colValue;
        }
      }

      mcoll.insertOne(newDbo);

      if (savePosition.equals("-1") && !saveFolderPath.equals("NULL")) {
        BasicDBObject loadDbo = new BasicDBObject().append("folderPath", saveFolderPath);
        BasicDBObject setter = new BasicDBObject().append("$set", loadDbo);
        BasicDBObject where = new BasicDBObject().append("objId", rs.getString("r_object_id"));
        load.findOneAndUpdate(where, setter);
      }
    }
    return count;
  }

  /**
   * Sets extra fields on documents that are already in collName, matched by r_object_id against
   * the value of idField in each row. Returns -1 if the query fails, otherwise the number of rows
   * read.
   */
  public static long mergeTableIntoMongo(
      DB db, Statement stmt, String collName, String sql, String idField) throws Exception {

    DBCollection mcoll = db.getCollection(collName);

    // -1 tells a failed query apart from a query that returned 0 rows. Where a failed statement
    // aborts the caller's transaction (PostgreSQL), only this query is undone.
    ResultSet rs;
    // A savepoint is taken only with autocommit off, because with autocommit on a failed statement
    // has no enclosing transaction to undo.
    Savepoint beforeQuery = stmt.getConnection().getAutoCommit() ? null : stmt.getConnection().setSavepoint();
    try {
      rs = stmt.executeQuery(sql);
    } catch (Exception exc) {
      if (beforeQuery != null)
        stmt.getConnection().rollback(beforeQuery);
      return -1;
    }

    SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    long count = 0;

    while (rs.next()) {
      count++;
      if (count % 1000 == 0) {
        System.out.println("Merging row: " + count + " in collection " + collName);
      }

      BasicDBObject newDbo = new BasicDBObject();
      int cc = rs.getMetaData().getColumnCount();
      for (int ix = 0; ix < cc; ix++) {
        String colName = rs.getMetaData().getColumnName(ix + 1);
        // Columns whose lowercased names start with r_ or i_ are skipped, so for example
        // R_OBJECT_ID is never overwritten while RELATION_NAME is copied.
        if (!colName.toLowerCase().startsWith("r_") && !colName.toLowerCase().startsWith("i_")) {

          String colValue = rs.getString(colName);
          if (rs.getMetaData().getColumnType(ix + 1) == Types.TIMESTAMP) {
            if (rs.getString(ix + 1) == null) {
              colValue = "1970/01/01 00:00:00";
            } else {
              // This literal is mapped to the epoch string; any other non-null value is formatted.
              if (rs.getString(ix + 1).equals("1/01/01 00:00:00")) {
                colValue = "1970/01/01 00:00:00";
              } else {
                Timestamp tv = rs.getTimestamp(colName);
                colValue = formatter.format(tv);
              }
            }
          } else {
            colValue = rs.getString(colName);
          }
          System.out.println("RELATION: " + colName.toLowerCase() + "=" + colValue);
          newDbo.put(colName.toLowerCase(), colValue);
        }
      }

      BasicDBObject setter = new BasicDBObject().append("$set", newDbo);

      BasicDBObject where = new BasicDBObject().append("r_object_id", rs.getString(idField));
      System.out.println("RELATION: r_object_id = " + rs.getString(idField));

      // There is no upsert, so a row with no matching document changes nothing but is still
      // counted.
      mcoll.update(where, setter);
    }
    return count;
  }

  /**
   * Appends one load document per row without clearing the collection first. The query must supply
   * id and name columns. The return value is the number of documents inserted.
   */
  public static long loadTableIntoLoad(
      DB db, Statement stmt, String typePrefix, String sql) throws Exception {

    DBCollection mcoll = db.getCollection("load");

    ResultSet rs = stmt.executeQuery(sql);

    long count = 0;

    while (rs.next()) {
      BasicDBObject newDbo = new BasicDBObject();
      newDbo.put("objId", rs.getString("id"));
      newDbo.put("name", rs.getString("name"));
      newDbo.put("type", typePrefix);
      newDbo.put("status", "extracted");
      newDbo.put("newObjId", "unassigned");
      mcoll.insert(newDbo);
      count++;
    }
    return count;
  }
}
