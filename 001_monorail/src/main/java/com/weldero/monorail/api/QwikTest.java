/*
 * Connects through an EMAFactory, fills a two-column registered table "test" with ten rows (ids 1
 * to 10, values Entry#1 to Entry#10), then writes it.
 */
package com.weldero.monorail.api;

public class QwikTest {
    public static void main(String[] args) throws Exception{
        EMAFactory f = new EMAFactory("localhost",27017,"c:/temp/apisettings.properties","regtab","admin","PASSWORD_PLACEHOLDER");

        RegisteredTable t = new RegisteredTable(f,"test","id,value");
        for(int i=1;i<=10;i++){
            String[] vals = new String[]{""+i,"Entry#"+i};
            t.insert(vals);
        }
        t.write();

    }
}
