/*
 * Parsed reply to a location upload, giving a success flag, a message and an interval read from a
 * nested attrs object.
 */
package com.miraria.globalmessenger.client.fire119.map;

public class WriteNewLocationResponse
{

  private AttrsBean attrs;
  private String msg;
  private boolean success;

  /**
   * Returns 0 when attrs is null or upload_interval is not an integer; for example "30" gives 30
   * and "abc" gives 0.
   */
  public int getGPSInterval()
  {
    try
    {
      if(attrs!=null)
      {
        return Integer.parseInt(attrs.upload_interval);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return 0;
  }

  public String getMsg()
  {
    return msg;
  }

  public boolean isSuccess()
  {
    return success;
  }

  private static class AttrsBean
  {
    private String upload_interval;

  }
}
