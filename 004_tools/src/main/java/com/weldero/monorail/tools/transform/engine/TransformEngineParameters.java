/*
 * Carries the settings one transform engine is built from: where MongoDB is and which account to
 * use, a number telling this engine apart from the others in its pool, and the id-to-type map it
 * is handed. The class only gets and sets values and checks nothing, so an unset field stays null
 * or zero.
 */
package com.weldero.monorail.tools.transform.engine;

/**
 * What a TransformEngine needs: the Mongo connection, its id in the pool and the shared
 * id-to-type map.
 */
public class TransformEngineParameters {

    private String mongoHost;
    private int mongoPort;
    private String mongoDB;
    private String mongoUsername;
    private String mongoPassword;
    private int engineID;
    /**
     * The setter keeps the reference it is given, so several parameter sets can point at one map
     * object and all of them see changes made through any one.
     */
    private ITransformIDtoTypeMap map;

    public String getMongoHost() {
        return mongoHost;
    }

    public void setMongoHost(String mongoHost) {
        this.mongoHost = mongoHost;
    }

    public int getMongoPort() {
        return mongoPort;
    }

    public void setMongoPort(int mongoPort) {
        this.mongoPort = mongoPort;
    }

    public String getMongoDB() {
        return mongoDB;
    }

    public void setMongoDB(String mongoDB) {
        this.mongoDB = mongoDB;
    }

    public String getMongoUsername() {
        return mongoUsername;
    }

    public void setMongoUsername(String mongoUsername) {
        this.mongoUsername = mongoUsername;
    }

    public String getMongoPassword() {
        return mongoPassword;
    }

    public void setMongoPassword(String mongoPassword) {
        this.mongoPassword = mongoPassword;
    }

    public int getEngineID() {
        return engineID;
    }

    public void setEngineID(int engineID) {
        this.engineID = engineID;
    }

    public ITransformIDtoTypeMap getMap() {
        return map;
    }

    public void setMap(ITransformIDtoTypeMap map) {
        this.map = map;
    }
}
