package com.dratelio.laptopagent.xml.download;

import javax.xml.bind.annotation.XmlElement;

/**
 * XMLCacheFile Class represents every file inside the cache text file which
 * use XML formatting just to read the information inside.
 */
public class XMLCacheFile {

  /**File name*/
  private String name;

  /**Status of this file, bound here as its setter takes a number*/
  @XmlElement(name = "status")
  private String status;

  /**Date when the file was accessed*/
  private String date;

  /**URL of the File*/
  private String url;

  /**Expiration of the File*/
  private String expiration;


  /**File Size*/
  private long   size;

  /** MD5SUM from the file to be stored in Cache*/
  private String md5sum;

  /** Device to which this file belongs*/
  private String deviceType;



  /**
   * Retrieve FILE <b>name</b>
   * @return CacheFile name
   */
  @XmlElement(name = "name")
  public final String getName() {
    // Bound to "name" and kept as given, with no path or emptiness check.
    return this.name;
  }

  /**Set the file name
   * @param fileName name to set
   */
  public final void setName(String fileName) {
    this.name =  fileName;
  }
  /**
   * Return Percents of File Downloaded
   * @return String Percent format represent percent Downloaded
   */
  public final String getStatus() {
    return this.status;
  }

  /**Sets status on File
   * @param statusValue  it represents the percent download, stored with a trailing "%"
   */
  public final void setStatus(int statusValue) {
    // Stored as text with a percent sign, for example 45 becomes "45%". There is no range check,
    // so -1 becomes "-1%". Readers must strip the sign to get a number.
    this.status = statusValue + "%";
  }

  /**
   * Date when file was recorded or used
   *
   * @return Date Value of File
   */
  @XmlElement(name = "date")
  public final String getDate() {
    // The date is kept as text with no parsing, and so is the expiration.
    return this.date;
  }
  /**
   * @param accessDate date to set
   */
  public final void setDate(String accessDate) {
    this.date = accessDate;
  }

  /**
   * URL Of the File.
   *
   * @return URL of the file.
   */
  @XmlElement(name = "url")
  public final String getURL() {
    // The element name "url" comes from the annotation, not the accessor name URL.
    return this.url;
  }

  /**
   * @param urlPath  to set
   */
  public final void setURL(String urlPath) {
    this.url = urlPath;
  }

  /**
   * Expiration date of the file.
   *
   *@return String value of the expiration date.
   */
  @XmlElement(name = "expiration")
  public final String getExpiration() {
    return this.expiration;
  }

  /**set Expiration date
   * @param softExpiration date to be set
   */
  public final void setExpiration(String softExpiration) {
    this.expiration = softExpiration;
  }

  /**
   * Set the Size of the file
   * @param sizeOrigin file Size original
   */
  public final void setSize(long sizeOrigin) {
    // There is no annotation here. JAXB's default binding of public getter/setter pairs maps this
    // as "size" by property name.
    this.size = sizeOrigin;
  }

  /**Retrieve value of the file Size
   * @return long size value
   */
  public final long getSize() {
    return this.size;
  }

  /**
   * Set the md5sum of the file
   * @param md5sumOrigin md5sum value
   */
  public final void setMd5sum(String md5sumOrigin) {
    // Also has no annotation, so it is bound by the property name "md5sum".
    this.md5sum = md5sumOrigin;
  }

  /**retrieve the md5sum value
   * @return md5sum value
   */
  public final String getMd5sum() {
    return this.md5sum;
  }

  /**
   * @return the device type
   */
  @XmlElement(name = "device_type")
  public final String getDeviceType() {
    // Records which device type the cached file belongs to, bound to "device_type".
    return this.deviceType;
  }

  /**
   * @param deviceType the device type to set
   */
  public final void setDeviceType(String deviceType) {
    this.deviceType = deviceType;
  }
}
