/*
 * Empty class that declares no fields or methods.
 */
package com.weldero.monorail.commons;

public class MongoDBMethods
{
}
