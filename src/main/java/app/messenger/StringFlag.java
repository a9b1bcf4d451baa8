/*
 * A mutable pair of a string and a boolean flag, both public.
 */
package app.messenger;

public class StringFlag {
    public String  value=null;
    public boolean flag=false;

    public StringFlag(String value,boolean flag) {
        this.value  = value;
        this.flag   = flag;
    }
}
