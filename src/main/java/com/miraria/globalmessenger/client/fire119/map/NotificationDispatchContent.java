/*
 * Plain holder for one dispatch notification: nine text fields, each with a getter and a setter
 * named exactly after it, so the upper-case field names must stay in step with their accessors.
 */
package com.miraria.globalmessenger.client.fire119.map;

public class NotificationDispatchContent
{

  /**
   * Every field, including GIS_X, GIS_Y and REG_DTIME, is a String that stays null until set, so
   * callers must parse numbers themselves and handle null.
   */
  private String DSR_SEQ;
  private String CALL_NAME;
  private String CALL_TEL;
  private String REG_DTIME;
  private String FULL_ADDR;
  private String GIS_X;
  private String GIS_Y;
  private String CALL_CONTENT;
  private String RADIO_CH;

  public String getCALL_CONTENT ()
  {
    return CALL_CONTENT;
  }

  public String getCALL_NAME ()
  {
    return CALL_NAME;
  }

  public String getCALL_TEL ()
  {
    return CALL_TEL;
  }

  public String getDSR_SEQ ()
  {
    return DSR_SEQ;
  }

  public String getFULL_ADDR ()
  {
    return FULL_ADDR;
  }

  public String getGIS_X ()
  {
    return GIS_X;
  }

  public String getGIS_Y ()
  {
    return GIS_Y;
  }

  public String getRADIO_CH ()
  {
    return RADIO_CH;
  }

  public String getREG_DTIME ()
  {
    return REG_DTIME;
  }

  /**
   * Setters overwrite the field with no check, so empty strings and null are kept as given.
   */
  public void setCALL_CONTENT (String CALL_CONTENT)
  {
    this.CALL_CONTENT = CALL_CONTENT;
  }

  public void setCALL_NAME (String CALL_NAME)
  {
    this.CALL_NAME = CALL_NAME;
  }

  public void setCALL_TEL (String CALL_TEL)
  {
    this.CALL_TEL = CALL_TEL;
  }

  public void setDSR_SEQ (String DSR_SEQ)
  {
    this.DSR_SEQ = DSR_SEQ;
  }

  public void setFULL_ADDR (String FULL_ADDR)
  {
    this.FULL_ADDR = FULL_ADDR;
  }

  public void setGIS_X (String GIS_X)
  {
    this.GIS_X = GIS_X;
  }

  public void setGIS_Y (String GIS_Y)
  {
    this.GIS_Y = GIS_Y;
  }

  public void setRADIO_CH (String RADIO_CH)
  {
    this.RADIO_CH = RADIO_CH;
  }

  public void setREG_DTIME (String REG_DTIME)
  {
    this.REG_DTIME = REG_DTIME;
  }
}
