/*
 * Runs a TypeMapping, loaded from a fixed properties file, over a hand-built document holding an
 * object_name and a datefield. It prints every field before and after applying each configured
 * property mapping.
 */
package com.weldero.monorail.tools.transform;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

public class TxTester
{
    public static void main(String[] args)
    {
        TypeMapping tm = new TypeMapping();
        // A failed load only prints its stack trace, and the run goes on with whatever mappings
        // were added.
        try
        {
            tm.init("c:/temp/dates.properties");
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        DBObject dbo = new BasicDBObject();
        String str = "STD001-034blah blah";
        dbo.put("object_name", str);
        dbo.put("datefield", "0001/01/01 00:00:00");

        System.out.println("Before:");
        for (String key : dbo.keySet())
            System.out.println(key + "=" + dbo.get(key));

        for (PropertyMapping pm : tm.getPropertyMappings())
        {
            // Each result is stored under the new name while the old field stays in place, and a
            // null DB is passed to the mapping.
            dbo.put(pm.getNewPropertyName(), pm.getValue(null, dbo, pm.getOldPropertyName()));
        }

        System.out.println("After:");
        for (String key : dbo.keySet())
            System.out.println(key + "=" + dbo.get(key));

    }

}
