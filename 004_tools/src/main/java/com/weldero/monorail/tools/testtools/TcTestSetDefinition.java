package com.weldero.monorail.tools.testtools;

import com.weldero.monorail.api.util.PropertyUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * TcTestSetDefinition holds all tests to run on the data
 */

public class TcTestSetDefinition implements Iterable<TcTestDefinition> {

  String description;
  TcTestDataSet ds;
  ArrayList<TcTestDefinition> tests = new ArrayList<TcTestDefinition>();

  /*
   * Constructors
   */

  public TcTestSetDefinition(Properties p) {

    init(p);

  }

  public TcTestSetDefinition(String fn) {

    Properties p = new Properties();
    try {
      // Any failure loading or parsing the file is rethrown unchecked, so no half-built set is
      // returned.
      PropertyUtility.loadFrom(p, fn);
      init(p);
    } catch (Exception e) {
      throw new IllegalStateException("Cannot load test set from " + fn, e);
    }

  }

  /*
   * Other functions
   */

  private void init(Properties p) {

    ds = new TcTestDataSet(p, "dataset");
    readRules(p);

  }

  private void readRules(Properties p) {

    // The count selects prefixes test.0 to test.(count-1). A missing or non-numeric count throws
    // here.
    int ruleCount = Integer.parseInt(p.getProperty("testset.tests"));

    for (int i = 0; i < ruleCount; i++) {
      tests.add(new TcTestDefinition(p, "test." + i));
    }

    ds = new TcTestDataSet(p, "dataset");
  }

  public TcTestDataSet getDataSet() {
    return ds;
  }

  @Override
  public Iterator<TcTestDefinition> iterator() {
    return tests.iterator();
  }

}
