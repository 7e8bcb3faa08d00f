/*
 * Opens a PostgreSQL connection through connect and selects one row by r_object_id. For each
 * returned row it prints the year of the approved and effective dates twice: once from
 * Date.getYear and once from a Calendar built by toCalendar.
 */
package com.weldero.monorail.clone.utils.transform;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;

public class TestDBTable {
    public static void main(String[] args) throws Exception {
        System.out.println("---- Checking Column Types -----");

        // Try-with-resources closes the result set, statement and connection in reverse order,
        // whether the block ends normally or throws.
        try (Connection trg = connect("org.postgresql.Driver",
                "jdbc:postgresql://localhost:5432/clientco_db_pre_transform",
                "postgres", "password");
        Statement selStmt = trg.createStatement();
        ResultSet rs = selStmt.executeQuery("select r_object_id,object_name,r_object_type,category, " +
                "approved_date, effective_date, a_status, cd_migrated " +
        "from clientco_lsqm_prd.cd_quality_gmp_sp where r_object_id ='09007530804269d4'")) {
        while (rs.next()) {
            Date approvedDate = rs.getDate("approved_date");
            Date effectiveDate = rs.getDate("effective_date");
            // Date.getYear counts years from 1900, so a 2023 date prints 123 here, while
            // Calendar.YEAR below prints 2023.
            System.out.println("Approved Date: "+approvedDate.getYear());
            System.out.println("Effective Date: "+effectiveDate.getYear());
            System.out.println("Approved Date Calender: "+toCalendar(approvedDate).get(Calendar.YEAR));
            System.out.println("Effective Date Calender: "+toCalendar(effectiveDate).get(Calendar.YEAR));

            Calendar cal = Calendar.getInstance();
            cal.setTime(null);
            System.out.println("Null date: "+cal.get(Calendar.YEAR));
        }
        }

    }


    /**
     * Builds a Calendar in the default time zone and locale, so the date's instant is read as
     * local time.
     */
    public static Calendar toCalendar(Date date)
    {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
        return cal;
    }



    /**
     * Class.forName loads the driver class so it can register with DriverManager. Auto-commit is
     * then turned off, so any writes on this connection need an explicit commit.
     */
    public static Connection connect(String driver, String connStr, String user, String password) throws Exception{

        Class.forName(driver);
        Connection conn = DriverManager.getConnection(connStr, user, password);
        conn.setAutoCommit(false);
        return conn;
    }
}
