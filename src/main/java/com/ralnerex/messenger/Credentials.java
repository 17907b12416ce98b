/*
 * Holds a user name and an optional password. Access to the password is synchronized, and
 * updatePassword reports whether the stored value actually changed.
 */
package com.ralnerex.messenger;

public class Credentials
{
   private String username;
   private String password;

   public Credentials(String username)
   {
      this(username, null);
   }

   public Credentials(String username, String password)
   {
      this.username = username;
      this.password = password;
   }

   public final String getUsername()
   {
      return username;
   }

   protected void setUsername(String username)
   {
      if (username == null) { throw new NullPointerException("username is null"); }
      this.username = username;
   }

   public final synchronized String getPassword()
   {
      return password;
   }

   /**
    * Rejects null. Returns true only when the new value differs from the stored one: stored null
    * with "x" gives true, then "x" again gives false.
    */
   public final synchronized boolean updatePassword(String password)
   {
      if (password == null) { throw new NullPointerException("password null"); }
      if (!password.equals(this.password))
      {
         this.password = password;
         return true;
      }
      else
      {
         return false;
      }
   }
}
