/*
 * Serializable bean with three string fields, a meta property, a value and a new metaclass. Each
 * is read and written through a plain getter and setter with no checks, and each starts as null.
 */
package com.ralrono.rest.load;

import java.io.Serializable;

public class MetaclassRemapping implements Serializable {

  private String metaProperty;
  private String value;
  private String newMetaclass;

  public String getMetaProperty() {
    return metaProperty;
  }

  public void setMetaProperty(String metaProperty) {
    this.metaProperty = metaProperty;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getNewMetaclass() {
    return newMetaclass;
  }

  public void setNewMetaclass(String newMetaclass) {
    this.newMetaclass = newMetaclass;
  }
}
