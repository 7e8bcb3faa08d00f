package com.weldero.monorail.tools.transform;

import com.mongodb.DB;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Not really intended for general use - this mapper takes values from multiple places
 * e.g. use i_object_id + a / + r_object_id
 * or in fact use any text delimited '${}' e.g.:
 * ${i_object_id}/${r_object_id}
 */
public class ComboMapper extends AbstractPropertyValueMapper {

  /**
   * Internal class to hold each 'element' i.e. variable and static text
   */
  private class Element {
    private static final int FIXED_ELEMENT=0;
    private static final int VARIABLE_ELEMENT=1;
    int elementType;
    String elementValue;

    private Element(String value, int type) {
      this.elementType=type;
      this.elementValue=value;
    }
    
    private String getValue() {
      return elementValue;
    }
    
    private int getType() {
      return this.elementType;
    }
    
    private boolean isFixed() {
      return elementType==FIXED_ELEMENT;
    }
    
    private boolean isVariable() {
      return elementType==VARIABLE_ELEMENT;
    }
    
  }
  
  ArrayList<Element> elemList = new ArrayList<Element>();
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void init(Properties props, String propertyPrefix) throws ValueMapperException {
    // Splits the pattern into fixed text and ${name} variables, e.g.
    // "${i_object_id}/${r_object_id}" gives a variable, "/" and a variable. Elements are appended,
    // so a second init adds to the first list.
    String pattern = props.getProperty(propertyPrefix + ".pattern");

//  Ex: 
//  tr_media.001.propTransformType=comboPropertyObject
//  tr_media.001.pattern=${i_object_id}/${r_object_id}
    
    // Make sure there IS a pattern
    if (pattern==null) {
      throw new ValueMapperException("Pattern (." + "pattern) must be provided!");
    }

    // Create elements for later use
    if (pattern != null) {
      int pos=0;

      // Loop for each variable
      while (pos<pattern.length()) {
        
        // Get remaining portion
        String partPattern = pattern.substring(pos);
        // The index is relative to the remaining text, so the position advances by endElem + 1 to
        // get past the closing brace.
        int elemPos = partPattern.indexOf("${");
        
        // No more variables
        if (elemPos == -1) {
          
          // Get last element
          elemList.add(new Element(partPattern, Element.FIXED_ELEMENT));
          
          // End
          pos=pattern.length();
          continue;
        }
        
        // Get text before element
        if (elemPos!=0) {
          elemList.add(new Element(partPattern.substring(0, elemPos), Element.FIXED_ELEMENT));
        }
        
        // Find end of element
        int endElem = partPattern.indexOf("}", elemPos);
        // A "${" without a later "}" is rejected; a lone "}" outside a variable stays fixed text.
        if (endElem==-1) {
          throw new ValueMapperException("Unmatched '{' in ComboMapper pattern!");
        }
        
        // Get the value within the brackets and save
        elemList.add(new Element(partPattern.substring(elemPos+2, endElem), Element.VARIABLE_ELEMENT));
        
        // Move to next position
        pos=pos+endElem+1;
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String mapValue(DB db, DBObject dbo, String propName) throws ValueMapperException {

    // Step through elements adding value
    StringBuffer sb = new StringBuffer();
    // A missing field appends "null"; a non-String field throws ClassCastException.
    for (Element elem : this.elemList) {
      if (elem.isFixed()) {
        sb.append(elem.getValue());
      } else {
        // Variable
        sb.append((String)dbo.get(elem.getValue()));
      }
    }
    
    return sb.toString();
  }

}
