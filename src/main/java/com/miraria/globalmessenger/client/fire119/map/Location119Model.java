/*
 * Holds location tracks. The model is itself a Vector of DataBean entries; each entry pairs a room
 * key and a user key with a list of LocationBean fixes, and each fix carries latitude, longitude,
 * a long timestamp and a float accuracy.
 */
package com.miraria.globalmessenger.client.fire119.map;

import java.util.List;
import java.util.Vector;

public class Location119Model extends Vector<Location119Model.DataBean>
{
  public static class DataBean
  {
    private String room_key;
    private String user_key;
    /**
     * Starts as an empty Vector, so getLocation returns a list rather than null until setLocation
     * replaces the reference, which may be null.
     */
    private List<LocationBean> location = new Vector<>();

    public List<LocationBean> getLocation ()
    {
      return location;
    }

    public String getRoom_key ()
    {
      return room_key;
    }

    public String getUser_key ()
    {
      return user_key;
    }

    public void setLocation (List<LocationBean> location)
    {
      this.location = location;
    }

    public void setRoom_key (String room_key)
    {
      this.room_key = room_key;
    }

    public void setUser_key (String user_key)
    {
      this.user_key = user_key;
    }

    public static class LocationBean
    {
      private double lat;
      private double lng;
      private long time;
      private float accuracy;

      /**
       * The only constructor takes all four values, so a fix cannot be created empty; the setters
       * change them afterwards in place.
       */
      public LocationBean (double lat, double lng, long time, float accuracy)
      {
        this.lat = lat;
        this.lng = lng;
        this.time = time;
        this.accuracy = accuracy;
      }

      public float getAccuracy ()
      {
        return accuracy;
      }

      public double getLat ()
      {
        return lat;
      }

      public double getLng ()
      {
        return lng;
      }

      public long getTime ()
      {
        return time;
      }

      public void setAccuracy (float accuracy)
      {
        this.accuracy = accuracy;
      }

      public void setLat (double lat)
      {
        this.lat = lat;
      }

      public void setLng (double lng)
      {
        this.lng = lng;
      }

      public void setTime (long time)
      {
        this.time = time;
      }
    }


  }
}
