/*
 * Prints the year of a java.sql.Date built with the deprecated year-month-day constructor.
 */
package com.weldero.monorail.clone.utils.transform;

import java.sql.Date;

public class TestDate {
    @SuppressWarnings("deprecation")
    public static void main(String[] args) {
        Date currDate = new Date(2023,1,19);
        System.out.println(currDate.getYear());

    }
}
