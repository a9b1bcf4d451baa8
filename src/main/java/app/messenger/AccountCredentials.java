/*
 * Holds an account name and password for a login, with plain getters and setters and one check
 * that both are present.
 */
package app.messenger;

import android.text.TextUtils;

public class AccountCredentials
{
   private String accountName;
   private String password;

   public String getAccountName()
   {
      return this.accountName;
   }

   public String getPassword()
   {
      return this.password;
   }

   /**
    * TextUtils.isEmpty treats null and "" alike, so this returns true only when both fields are
    * non-null and non-empty.
    */
   public boolean isValid()
   {
      return (!TextUtils.isEmpty(this.accountName)) && (!TextUtils.isEmpty(this.password));
   }

   public void setAccountName(String accountName)
   {
      this.accountName = accountName;
   }

   public void setPassword(String password)
   {
      this.password = password;
   }
}
