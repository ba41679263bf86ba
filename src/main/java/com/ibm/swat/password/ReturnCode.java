package com.ibm.swat.password;

/*
 * Result of a cwa2 call: a numeric code and a message.
 */
public class ReturnCode {

   private int code;
   private String message;

   public ReturnCode(int code, String message)
   {
      this.code = code;
      this.message = message;
   }

   public int getCode()
   {
      return code;
   }

   public String getMessage()
   {
      return message;
   }
}
