/*
 * Mutable serializable holder of load settings for one metaclass, filled and read through getters
 * and setters. Equality and hash code rest on the metaclass alone, so two configs for the same
 * metaclass with different settings are equal and count as one in a hash set or as one map key.
 * hasImfsRule works out from imfsRule whether a usable rule is set.
 */
package com.ralrono.rest.load;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class WLoadMetaclassConfig implements Serializable {

  private String metaclass;

  private boolean allowNoResourcePath;
  /**
   * The explicit false changes nothing, since boolean fields start false anyway; the other flags
   * start false the same way.
   */
  private boolean allowLinkToOtherImfsRule = false;
  private String imfsRule;
  private String stagingDir;
  private String defaultEnt;
  private List<String> template;
  private boolean preventCRCDupe;
  private boolean preventMetadataDupe;
  private List<String> metaPropertiesPK;
  private String entitlementDefinition;
  private String sourceHandleMode;

  private List<MetaclassRemapping> metaclassRemapping;

  public String getMetaclass() {
    return metaclass;
  }

  public void setMetaclass(String metaclass) {
    this.metaclass = metaclass;
  }

  public boolean isAllowNoResourcePath() {
    return allowNoResourcePath;
  }

  public void setAllowNoResourcePath(boolean allowNoResourcePath) {
    this.allowNoResourcePath = allowNoResourcePath;
  }

  public String getImfsRule() {
    return imfsRule;
  }

  public void setImfsRule(String imfsRule) {
    this.imfsRule = imfsRule;
  }

  public String getStagingDir() {
    return stagingDir;
  }

  public void setStagingDir(String stagingDir) {
    this.stagingDir = stagingDir;
  }

  /**
   * Hands back the stored list itself, not a copy, so a caller that edits it changes this config;
   * the other list getters and setters share lists the same way.
   */
  public List<String> getTemplate() {
    return template;
  }

  public void setTemplate(List<String> template) {
    this.template = template;
  }

  public boolean isPreventMetadataDupe() {
    return preventMetadataDupe;
  }

  public void setPreventMetadataDupe(boolean preventMetadataDupe) {
    this.preventMetadataDupe = preventMetadataDupe;
  }

  public List<String> getMetaPropertiesPK() {
    return metaPropertiesPK;
  }

  public void setMetaPropertiesPK(List<String> metaPropertiesPK) {
    this.metaPropertiesPK = metaPropertiesPK;
  }

  public String getEntitlementDefinition() {
    return entitlementDefinition;
  }

  public void setEntitlementDefinition(String entitlementDefinition) {
    this.entitlementDefinition = entitlementDefinition;
  }

  public List<MetaclassRemapping> getMetaclassRemapping() {
    return metaclassRemapping;
  }

  public void setMetaclassRemapping(List<MetaclassRemapping> metaclassRemapping) {
    this.metaclassRemapping = metaclassRemapping;
  }

  public String getSourceHandleMode() {
    return sourceHandleMode;
  }

  public void setSourceHandleMode(String sourceHandleMode) {
    this.sourceHandleMode = sourceHandleMode;
  }

  public String getDefaultEnt() {
    return defaultEnt;
  }

  public void setDefaultEnt(String defaultEnt) {
    this.defaultEnt = defaultEnt;
  }

  public boolean isPreventCRCDupe() {
    return preventCRCDupe;
  }

  public void setPreventCRCDupe(boolean preventCRCDupe) {
    this.preventCRCDupe = preventCRCDupe;
  }

  /**
   * Two configurations are equal if they are for the same metaclass.
   *
   * @param o - the Object to be compared.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing classes instead of using instanceof means a subclass instance is never equal to a
    // plain one, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    WLoadMetaclassConfig that = (WLoadMetaclassConfig) o;
    // Objects.equals counts two null metaclasses as equal.
    return Objects.equals(metaclass, that.metaclass);
  }

  /**
   * Returns a hash code value based on the metaclass.
   *
   * @return a hash code value for this object.
   * @see java.util.HashMap
   */
  @Override
  public int hashCode() {
    // Must hash only what equals compares; a null metaclass hashes to 31.
    return Objects.hash(metaclass);
  }

  public boolean hasImfsRule() {
    // Blank values such as null, empty or spaces give false, as does the two-character string of
    // single quotes; any other text, such as abc, gives true.
    return StringUtils.isNotBlank(imfsRule) && !"''".equals(imfsRule);
  }

  public boolean isAllowLinkToOtherImfsRule() {
    return allowLinkToOtherImfsRule;
  }

  /**
   * Returns this so calls can chain, unlike the void setters above.
   */
  public WLoadMetaclassConfig setAllowLinkToOtherImfsRule(boolean allowLinkToOtherImfsRule) {
    this.allowLinkToOtherImfsRule = allowLinkToOtherImfsRule;
    return this;
  }
}
