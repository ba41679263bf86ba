package com.ibm.swat.password;

/*
 * The shared results of cwa2. Codes 1 to 5 are the group tool's replies and 8 and 9 are
 * addMemberbyFile's, so the others take codes of their own.
 */
public class cwaapi {

   final static public ReturnCode SUCCESS = new ReturnCode(0, "Success");
   final static public ReturnCode LDAP_ERROR = new ReturnCode(10, "LDAP error");
   final static public ReturnCode INVALID_CRED_ERROR = new ReturnCode(11, "Invalid credentials");
   final static public ReturnCode NO_RECORD_ERROR = new ReturnCode(12, "No record found");
   final static public ReturnCode MULTI_RECORD_ERROR = new ReturnCode(13, "More than one record found");
   final static public ReturnCode NOT_IN_GROUP = new ReturnCode(14, "Not in group");
   final static public ReturnCode GROUP_DOES_NOT_EXIST = new ReturnCode(15, "Group does not exist");
   final static public ReturnCode URL_ERROR = new ReturnCode(16, "URL error");
}
