package com.ibm.swat.password;

import com.ibm.jsse.JSSEProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.Security;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import java.util.Base64;

/*
 * Class for generic functions
 */
public class cwa2{

   //Default search bases
   private String SEARCH_BASE = "ou=bluepages,o=ibm.com";
   /**
    * Non-final so the seven-argument constructor can replace them. SEARCH_BASE also decides how
    * member uids are cut from dns in getMembers and getAdmins.
    */
   private String MEMBERLIST_BASE = "ou=memberlist,ou=ibmgroups,o=ibm.com";
   private String METADATA_BASE = "ou=metadata,ou=ibmgroups,o=ibm.com";
   
   //Default Ldap servers   
   private static final String DEFAULT_BLUEPAGES_LDAP_SERVER = "ldap://people-directory.example:389"; //bluepages ldap server
   private static final String DEFAULT_BLUEGROUPS_LDAP_SERVER = "ldap://team-directory.example:389"; //bluegroups ldap server
   private static final int DEFAULT_LDAP_VERSION = 3; //ldap version
   /**
    * Depth 0 means direct membership only; nested groups are not followed.
    */
   private static final int DEFAULT_DEPTH = 0; //DEFAULT DEPTH
  
   private String HTTPS_BASE = "https://admin-portal.example/tools/groups/protect/groups.wss";
  
   /**
    * Milliseconds, passed to com.sun.jndi.ldap.connect.timeout; 0 sets no connect limit of its
    * own.
    */
   private  int  CONNTIMEOUT = 0; // LDAP connection timeout.
   /**
    * Milliseconds for SearchControls.setTimeLimit; 0 lets a search wait indefinitely.
    */
   private  int  SEARCHTIMELIMIT = 0; // LDAP search timeout.
  
   //Actual ldap servers
   private String bluepages_ldap_server;
   private String bluegroups_ldap_server;

   /**
    * Kept as a String because the JNDI environment takes the version in that form.
    */
   private String ldap_version = "3"; 
   private boolean useThreaded = false;
   /**
    * Created by init or setUseThreaded when threading is on; each such call replaces it with a new
    * group.
    */
   private ThreadGroup thread_group = null;
  
   // Static code to add JSSEProvider
   static{
     // Runs once when the class loads. The handler package property decides which classes serve
     // URL protocols such as the https in executeURL, and it is set for the whole JVM. A failure
     // is only printed; the class still loads.
     try{
         Security.addProvider(new JSSEProvider());

         System.setProperty("java.protocol.handler.pkgs",
         "com.ibm.net.ssl.internal.www.protocol");

     }catch (Exception e) {
        System.err.println (e);
        e.printStackTrace();
     }

   }
  
   /**
    * Sent to the group tool as the vAcc value; OWN_ADMIN contains "/", which is URL-encoded where
    * changeCharacteristics sends it.
    */
   final static public String EVERYONE = "Everyone";
   final static public String OWN_ADMIN = "Owner/Admins";
   /**
    * Default mode that the type-based createGroup sends.
    */
   final static public String MEMBERLIST = "members";
   final static public String FILTER = "filter";

   /**
   * Constructor.
   * Create and initialize cwaapi - default Ldap servers
   */
   public cwa2()
   {
      initialize(DEFAULT_BLUEPAGES_LDAP_SERVER,
                 DEFAULT_BLUEGROUPS_LDAP_SERVER,
                 DEFAULT_LDAP_VERSION,
                 SEARCH_BASE,
                 MEMBERLIST_BASE,
                 METADATA_BASE,
                 HTTPS_BASE);
   }
  
  
   /**
   * Constructor.
   * Create and initialize cwaapi - Ldap servers
   * @param bluepages_ldap_server bluepages ldap server name
   * @param bluegroups_ldap_server bluegroups ldap server name
   */
   public cwa2(String bluepages_ldap_server, String bluegroups_ldap_server)
   {
      initialize(bluepages_ldap_server,
                 bluegroups_ldap_server,
                 DEFAULT_LDAP_VERSION,
                 SEARCH_BASE,
                 MEMBERLIST_BASE,
                 METADATA_BASE,
                 HTTPS_BASE);
   }

   /**
   * Constructor.
   * Create and initialize cwaapi - Ldap servers and version
   * @param bluepages_ldap_server bluepages ldap server name
   * @param bluegroups_ldap_server bluegroups ldap server name
   * @param ldap_version ldap server version
   */
   public cwa2(String bluepages_ldap_server, String bluegroups_ldap_server, int ldap_version)
   {
      initialize(bluepages_ldap_server,
                 bluegroups_ldap_server,
                 ldap_version,
                 SEARCH_BASE,
                 MEMBERLIST_BASE,
                 METADATA_BASE,
                 HTTPS_BASE);
   }
   
   /**
   * Constructor.
   * Create and initialize cwaapi - Ldap servers and version, search bases and URL
   * @param bluepages_ldap_server bluepages ldap server name
   * @param bluegroups_ldap_server bluegroups ldap server name
   * @param ldap_version ldap server version
   * @param search_base Alternative people search base "ou=??,o=???"
   * @param memberlist_base Alternative memberlist base
   * @param metadata_base Alternative metadata base
   * @param https_base Alternative group tool URL
   */
   public cwa2(String bluepages_ldap_server, String bluegroups_ldap_server, int ldap_version, String search_base, 
   								String memberlist_base, String metadata_base, String https_base)
   {
      initialize(bluepages_ldap_server,
                 bluegroups_ldap_server,
                 ldap_version,
                 search_base,
                 memberlist_base,
                 metadata_base,
                 https_base);
   }
  
   private void initialize(String bluepages_ldap_server,
                           String bluegroups_ldap_server,
                           int ldap_version,
                           String search_base,
                           String memberlist_base, 
                           String metadata_base,
                           String https_base)
   {
      
      boolean ldaps = bluepages_ldap_server.startsWith("ldaps://");
      boolean ldap = bluepages_ldap_server.startsWith("ldap://"); 
      if(ldaps){
            this.bluepages_ldap_server = "ldap://"+(bluepages_ldap_server.substring(8,bluepages_ldap_server.length()));
            if(!bluepages_ldap_server.endsWith(":636"))
		this.bluepages_ldap_server = this.bluepages_ldap_server + ":636";
      }
      else if(ldap){
            // A name already ending in :389 or :636 keeps its port; otherwise 389 is added.
            if((bluepages_ldap_server.endsWith(":389") || bluepages_ldap_server.endsWith(":636")))
                   this.bluepages_ldap_server = bluepages_ldap_server;
            else
		this.bluepages_ldap_server = bluepages_ldap_server+":389";
      }
      else{
            if((bluepages_ldap_server.endsWith(":389") || bluepages_ldap_server.endsWith(":636")))
                   this.bluepages_ldap_server = "ldap://"+bluepages_ldap_server;
            else
		this.bluepages_ldap_server = "ldap://"+bluepages_ldap_server+":389";
      }
      
      // Same normalisation for the groups server.
      ldaps = bluegroups_ldap_server.startsWith("ldaps://");
      ldap = bluegroups_ldap_server.startsWith("ldap://"); 
      
      if(ldaps){
            bluegroups_ldap_server = "ldap://"+(bluegroups_ldap_server.substring(8,bluegroups_ldap_server.length()));
            if(bluegroups_ldap_server.endsWith(":636"))
        	this.bluegroups_ldap_server = bluegroups_ldap_server;
            else
		this.bluegroups_ldap_server = bluegroups_ldap_server + ":636";
      }
      else if(ldap){
            if((bluegroups_ldap_server.endsWith(":389") || bluegroups_ldap_server.endsWith(":636")))
        	this.bluegroups_ldap_server = bluegroups_ldap_server;
            else
		this.bluegroups_ldap_server = bluegroups_ldap_server+":389";
      }
      else{
            if((bluegroups_ldap_server.endsWith(":389") || bluegroups_ldap_server.endsWith(":636")))
        	this.bluegroups_ldap_server = "ldap://"+bluegroups_ldap_server;
            else
		this.bluegroups_ldap_server = "ldap://"+bluegroups_ldap_server+":389";
       }
      
      // The int argument becomes the String stored for java.naming.ldap.version.
      this.ldap_version = Integer.toString(ldap_version);

      // Field initialisers have already set the defaults, so a null argument keeps them.
      if (search_base != null) SEARCH_BASE = search_base;
      if (memberlist_base != null) MEMBERLIST_BASE = memberlist_base;
      if (metadata_base != null) METADATA_BASE = metadata_base;
      if (https_base != null) HTTPS_BASE = https_base;
       
   }

   /**
    * Initialize object for transaction.
    * @return ReturnCode - cwaapi.SUCCESS
    */
   public ReturnCode init()
   {
       return init(false, 0, 0);
   }

   /**
    * Initialize object for transaction.
    * @param threaded - true - multi threaded, else single threaded.
    * @return ReturnCode - cwaapi.SUCCESS
    */
   public ReturnCode init(boolean threaded)
   {
       return init(threaded, 0, 0);
   }

   /**
    * Initialize object for transaction.
    * @param connTimeout - LDAP connection timeout, default: 0 - no timeout.
    * @param searchTimeLimit - LDAP search timeout, default: 0 - no timeout.
    * @return ReturnCode - cwaapi.SUCCESS
    */
   public ReturnCode init(int connTimeout, int searchTimeLimit)
   {
       return init(false, connTimeout, searchTimeLimit);
   }

   /**
    * Initialize object for transaction.
    * @param useThreaded - true - multi threaded, else single threaded.
    * @param connTimeout - LDAP connection timeout, default: 0 - no timeout.
    * @param searchTimeLimit - LDAP search timeout, default: 0 - no timeout.
    * @return ReturnCode - cwaapi.SUCCESS
    */
   public ReturnCode init(boolean useThreaded, int connTimeout, int searchTimeLimit)
   {
       // Always returns SUCCESS; each call with threading on replaces thread_group with a new one.
       CONNTIMEOUT = connTimeout;
       SEARCHTIMELIMIT = searchTimeLimit;
       this.useThreaded = useThreaded;
       if (this.useThreaded)
       {
          thread_group = new ThreadGroup("MyThreadGroup");
       }
       return cwaapi.SUCCESS;
   }

   /**
    * Enable or disable multithreaded.
    * @param useThreaded - true - multi threaded, else single threaded.
    * @return void
    */
   public void setUseThreaded(boolean useThreaded)
   {
       this.useThreaded = useThreaded;
       if (this.useThreaded)
       {
          thread_group = new ThreadGroup("MyThreadGroup");
       }
   }

   /**
    * Set LDAP connection timeout.
    * @param connTimeout - LDAP connection timeout.
    * @return void
    */
   public void setConnTimeOut(int connTimeout)
   {
       CONNTIMEOUT = connTimeout;
   }

   /**
    * Set LDAP search timeout.
    * @param searchTimeLimit - LDAP search timeout.
    * @return void
    */
   public void setSearchTimeOut(int searchTimeLimit)
   {
       SEARCHTIMELIMIT = searchTimeLimit;
   }

   /**
    * Clean up object - not needed.
    * @return void
    */
   public void cleanup()
   {
       return;
   }

   /**
    * Close LDAP connection.
    * @param ctx DirContext
    * @return void
    */
   private void cleanupCtx(DirContext ctx)
   {
       if (ctx != null)
       {
          // Close errors are swallowed, so a finally block calling this keeps the method's own
          // result or exception. Closing one context twice is therefore harmless.
          try { ctx.close(); } catch(Throwable e) { }
       }
       ctx = null;
       return;
   }

   /**
    * Clean up and close NamingEnumeration.
    * @param ne NamingEnumeration
    * @return void
    */
   private void cleanupNamingEnum(NamingEnumeration ne)
   {
       if (ne != null)
       {
          try
          {
             // Results not yet read are drained and discarded before closing; errors are swallowed
             // for the same reason as in cleanupCtx.
             while (ne.hasMore())
             {
                ne.next();
             }
          }
          catch(Throwable e) { }
          try { ne.close(); } catch(Throwable e) { }
       }
       ne = null;
       return;
   }

   /**
    * Authenticate a user by e-mail address and password.
    * @param user - user's e-mail address.
    * @param password - password.
    * @return ReturnCode - cwaapi.SUCCESS, LDAP_ERROR, INVALID_CRED_ERROR,
    * NO_RECORD_ERROR or MULTI_RECORD_ERROR.
    */
   public ReturnCode authenticate(String user, String password)
   {
       return authenticate(user, password, bluepages_ldap_server);
   }


   /**
    * Authenticate a user by e-mail address and password.
    * @param user - user's e-mail address.
    * @param password - password.
    * @param server - LDAP server name for authentication.
    * @return ReturnCode - cwaapi.SUCCESS, LDAP_ERROR, INVALID_CRED_ERROR,
    * NO_RECORD_ERROR or MULTI_RECORD_ERROR.
    */
   public ReturnCode authenticate(String user, String password, String server)
   {
       return authenticate("mail", user, password, server);
   }

   /**
   * Authenticate  a user using a supplied attribute value and password.
   * @param attrib - user's attribute.
   * @param attrib_value - user's attribute value.
   * @param password - password.
   * @param server - LDAP server name for authentication.
   * @return ReturnCode - cwaapi.SUCCESS, LDAP_ERROR, INVALID_CRED_ERROR,
   * NO_RECORD_ERROR or MULTI_RECORD_ERROR.
   */

   public ReturnCode authenticate(String attrib, String attrib_value, String password, String server)
   {
      // A missing lookup value is reported as NO_RECORD_ERROR before LDAP is contacted.
      if ((attrib == null) || (attrib.equals("")) || (attrib_value == null) || (attrib_value.equals("")))
      {
         return cwaapi.NO_RECORD_ERROR;
      }
      // An empty password would turn the bind below into an unauthenticated simple bind, which
      // LDAP servers may accept without checking anything. It is therefore refused before any
      // search.
      if ((password == null) || (password.equals("")))
      {
         return cwaapi.INVALID_CRED_ERROR;
      }


      // Two phases: a search without credentials finds the user's dn, then a bind as that dn
      // checks the password. Both must succeed for SUCCESS.
      String dsn = "";

       if (!server.startsWith("ldap://"))
       {
           server = "ldap://" + server;
       }
       if (!server.endsWith(":389") && !server.endsWith(":636"))
       {
           server = server + ":636";
       }
       String bluePagesLdapServer = server.substring(0, server.indexOf(":",7)) + ":636";
	   String bluePagesLdapServerHttp = server.substring(0, server.indexOf(":",7)) + ":389";

       Properties env = new Properties();
       env.put(Context.INITIAL_CONTEXT_FACTORY,

       "com.sun.jndi.ldap.LdapCtxFactory");
       env.put("java.naming.ldap.derefAliases", "never");
       env.put("java.naming.ldap.version", this.ldap_version);

        // forces the referral to be followed
       env.put("java.naming.referral", "follow");
       env.put("java.naming.ldap.referral.bind", "true");

      // The transport for the search follows the port of this instance's configured pages server,
      // while the host comes from the server argument.
      if (this.bluepages_ldap_server.endsWith("636")){
          env.put(Context.SECURITY_PROTOCOL,"ssl");
          env.put(Context.PROVIDER_URL, bluePagesLdapServer);
      }
      else{
          env.put(Context.PROVIDER_URL, bluePagesLdapServerHttp);
	  }

      DirContext ctx = null;
      NamingEnumeration ne = null;

      Vector entries = new Vector();

      try
      {
         // Only uid is requested; a match without a uid yields an empty row and is not counted
         // below.
         String[] resultsDesired = new String[] { "uid" };
         // The value is filter-escaped; the attribute name goes in as given.
         String filter = "(" + attrib + "=" + escapeFilter(attrib_value) + ")";
         SearchControls ctls = new SearchControls();
         ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
         ctls.setTimeLimit(SEARCHTIMELIMIT);
         ctls.setReturningAttributes(resultsDesired);
         ctx = new InitialDirContext(env);
         ne = ctx.search(SEARCH_BASE, filter, ctls);

         while (ne.hasMore())
         {
            SearchResult searchResult = (SearchResult) ne.next();
            Attributes attrs = searchResult.getAttributes();

            // getName() is relative to the search base, so the base is appended to get the full dn
            // for the bind.
            dsn = searchResult.getName() + "," + SEARCH_BASE;
            Object tempObjectSearch = null;
            Hashtable row = new Hashtable();
            NamingEnumeration neTemp = attrs.getAll();
                     while (neTemp.hasMore())
                     {
                        Attribute a = (Attribute)neTemp.next();
                        // Only the first value of each attribute is kept.
                        tempObjectSearch = a.getAll().nextElement();
                        try
                        {
                           row.put(a.getID(),(String)tempObjectSearch);
                        }
                        catch(ClassCastException ce)
                        {
                            try
                            {
                                // Binary values arrive as byte[]; ISO-8859-1 maps each byte to one
                                // char, so decoding never fails on the content.
                                String tempStringSearch = new String((byte[])tempObjectSearch,"ISO-8859-1");
                                row.put(a.getID(),tempStringSearch);
                            }
                            catch(UnsupportedEncodingException ue)
                            {
                            }

                        }
                     }
                     if(row.size() > 0) entries.addElement(row);
         }
      }
      catch (NamingException e)
      {
          // Any search failure, including a failed connection, maps to LDAP_ERROR.
          System.err.println("[cwa2] authenticate: " + e);
          e.printStackTrace();
          return cwaapi.LDAP_ERROR;
      }
      finally
      {
          cleanupNamingEnum(ne);
          cleanupCtx(ctx);
      }

      // Exactly one entry must match: none gives NO_RECORD_ERROR and several give
      // MULTI_RECORD_ERROR, so an ambiguous value never reaches the bind.
      if (entries.size() == 0)
      {
          return cwaapi.NO_RECORD_ERROR;
      }
      else if (entries.size() > 1)
      {
          return cwaapi.MULTI_RECORD_ERROR;
      }

      // Bind with the user's dn and password
      Properties secEnv = new Properties();
      secEnv.put(Context.INITIAL_CONTEXT_FACTORY,
                 "com.sun.jndi.ldap.LdapCtxFactory");

       secEnv.put("java.naming.ldap.derefAliases", "never");
       // The bind always goes to port 636 with ssl, whatever port the search used.
       secEnv.put(Context.PROVIDER_URL, bluePagesLdapServer);
       secEnv.put("java.naming.ldap.version", this.ldap_version);
       secEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
       // Simple bind as the found dn, with the password as the credential.
       secEnv.put(Context.SECURITY_PRINCIPAL, dsn);
       secEnv.put(Context.SECURITY_CREDENTIALS, password);

        // forces the referral to be followed
       secEnv.put("java.naming.referral", "follow");
       secEnv.put("java.naming.ldap.referral.bind", "true");
       secEnv.put(Context.SECURITY_PROTOCOL, "ssl");

      try
      {
         // The context is only opened and closed; that the open succeeds is what shows the server
         // accepted the password.
         ctx = new InitialDirContext(secEnv);

      }
      catch (AuthenticationException e)
      {
         // Caught ahead of NamingException, of which it is a subclass, so a wrong password gives
         // INVALID_CRED_ERROR and not LDAP_ERROR.
         return cwaapi.INVALID_CRED_ERROR;
      }
      catch (NamingException e)
      {
          System.err.println("[cwa2] authenticate: " + e);
          e.printStackTrace();
          return cwaapi.LDAP_ERROR;
      }
      finally
      {
          cleanupCtx(ctx);
      }

      return cwaapi.SUCCESS;
   }

   /**
    * Authenticate a website user against a supplied e-mail address and password.
    * @param user - user's e-mail address.
    * @param password - password..
    * @return boolean
    * true - authenticate successful
    * false - no record or more than one record found
    */
   public boolean authenticate_throw(String user, String password)
       throws NamingException
   {
       return authenticate_throw(user, password, bluepages_ldap_server);
   }

   /**
    * Authenticate a website user against a supplied e-mail address and password.
    * @param user - user's e-mail address.
    * @param password - password..
    * @param server - LDAP server name for authentication.
    * @return boolean
    * true - authenticate successful
    * false - no record or more than one record found
    */
   public boolean authenticate_throw(String user, String password, String server)
       throws NamingException
   {
       return authenticate_throw("mail", user, password, server);
   }

   /**
   * Authenticate  a website user using a supplied attribute value and password.
   * @param attrib - user's attribute.
   * @param attrib_value - user's attribute value.
   * @param password - password.
   * @param server - LDAP server name for authentication.
   * @return boolean
   * true - authenticate successful
   * false - no record or more than one record found
   */
   public boolean authenticate_throw(String attrib, String attrib_value, String password, String server)
       throws NamingException
   {
      // Missing values and passwords become NamingExceptions here rather than codes; the message
      // says mail even when another attribute is used.
      if ((attrib == null) || (attrib.equals("")) || (attrib_value == null) || (attrib_value.equals("")))
      {
          throw new NamingException("mail is either NULL or blank");
      }
      // Same guard as in authenticate: an empty password would make the later bind
      // unauthenticated, so it is rejected before any search.
      if ((password == null) || (password.equals("")))
      {
          throw new NamingException("password is either NULL or blank");
      }

      String dsn = "";

       String bluePagesLdapServer = server.substring(0, server.indexOf(":",7)) + ":636";
	   String bluePagesLdapServerHttp = server.substring(0, server.indexOf(":",7)) + ":389";

       Properties env = new Properties();
       env.put(Context.INITIAL_CONTEXT_FACTORY,

       "com.sun.jndi.ldap.LdapCtxFactory");
       env.put("java.naming.ldap.derefAliases", "never");
       env.put("java.naming.ldap.version", this.ldap_version);

        // forces the referral to be followed
       env.put("java.naming.referral", "follow");
       env.put("java.naming.ldap.referral.bind", "true");

      if (this.bluepages_ldap_server.endsWith("636")){
          env.put(Context.SECURITY_PROTOCOL,"ssl");
          env.put(Context.PROVIDER_URL, bluePagesLdapServer);
      }
      else{
          env.put(Context.PROVIDER_URL, bluePagesLdapServerHttp);
	  }

      DirContext ctx = null;
      NamingEnumeration ne = null;

      Vector entries = new Vector();

      try
      {
         String[] resultsDesired = new String[] { "uid" };
         String filter = "(" + attrib + "=" + escapeFilter(attrib_value) + ")";
         SearchControls ctls = new SearchControls();
         ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
         ctls.setTimeLimit(SEARCHTIMELIMIT);
         ctls.setReturningAttributes(resultsDesired);
         // No catch here: search failures reach the caller as NamingException after the finally
         // block closes the connection.
         ctx = new InitialDirContext(env);
         ne = ctx.search(SEARCH_BASE, filter, ctls);

         while (ne.hasMore())
         {
            SearchResult searchResult = (SearchResult) ne.next();
            Attributes attrs = searchResult.getAttributes();

            dsn = searchResult.getName() + "," + SEARCH_BASE;
            Object tempObjectSearch = null;
            Hashtable row = new Hashtable();
            NamingEnumeration neTemp = attrs.getAll();
                     while (neTemp.hasMore())
                     {
                        Attribute a = (Attribute)neTemp.next();
                        tempObjectSearch = a.getAll().nextElement();
                        try
                        {
                           row.put(a.getID(),(String)tempObjectSearch);
                        }
                        catch(ClassCastException ce)
                        {
                            try
                            {
                                String tempStringSearch = new String((byte[])tempObjectSearch,"ISO-8859-1");
                                row.put(a.getID(),tempStringSearch);
                            }
                            catch(UnsupportedEncodingException ue)
                            {
                            }

                        }
                     }
                     if(row.size() > 0) entries.addElement(row);
         }
      }
      finally
      {
          cleanupNamingEnum(ne);
          cleanupCtx(ctx);
      }

      // No match and several matches both give false, so callers cannot tell them apart.
      if (entries.size() == 0)
      {
          return false;
      }
      else if (entries.size() > 1)
      {
          return false;
      }

      // Bind with the user's dn and password
      Properties secEnv = new Properties();
      secEnv.put(Context.INITIAL_CONTEXT_FACTORY,
                 "com.sun.jndi.ldap.LdapCtxFactory");

       secEnv.put("java.naming.ldap.derefAliases", "never");
       secEnv.put(Context.PROVIDER_URL, bluePagesLdapServer);
       secEnv.put("java.naming.ldap.version", this.ldap_version);
       secEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
       secEnv.put(Context.SECURITY_PRINCIPAL, dsn);
       secEnv.put(Context.SECURITY_CREDENTIALS, password);

        // forces the referral to be followed
       secEnv.put("java.naming.referral", "follow");
       secEnv.put("java.naming.ldap.referral.bind", "true");
       secEnv.put(Context.SECURITY_PROTOCOL, "ssl");

      try
      {
         ctx = new InitialDirContext(secEnv);

      }
      catch (AuthenticationException e)
      {
         // A wrong password surfaces as a plain NamingException carrying the original's text;
         // other bind failures propagate unchanged.
         throw new NamingException(e.toString());
      }
      finally
      {
          cleanupCtx(ctx);
      }

      return true;
   }

   /**
   * Find the dn of the first user matching a filter.
   * @param ctx - ldap connection
   * @param filter - User's attribute filter
   * @return string - user's dn, or null if none found
   */

   private String getDNByFilter(DirContext ctx, String filter) throws NamingException{
     // Returns the dn of the first match only, or null when there is none; callers treat null as
     // no record. Search errors propagate.
     String dn = null;
     NamingEnumeration ne = null;
           try
           {
              String[] attrs = {"uid"};
              SearchControls ctls = new SearchControls();
              ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
              ctls.setReturningAttributes(attrs);
              ctls.setTimeLimit(SEARCHTIMELIMIT);
              ne = ctx.search(SEARCH_BASE, filter, ctls);
              if (ne.hasMore())
              {
                 SearchResult sResult = (SearchResult)ne.next();
                 dn = sResult.getName() + "," + SEARCH_BASE;
              }
           }
           finally
           {
              cleanupNamingEnum(ne);
           }
           return dn;
   }

   /**
    * Get attribute of the first user matching a filter.
    * @param filter - filter string
    * @param attr - attribute name
    * @return String
    */
   private String getAttrByFilter(DirContext ctx, String filter, String attr) throws NamingException
   {
    
      // Returns the first value of the attribute on the first match, or "" when nothing matches;
      // callers test for length < 1.
      String[] attrs = {attr};
      SearchControls ctls = new SearchControls();
      ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      ctls.setReturningAttributes(attrs);
      ctls.setTimeLimit(SEARCHTIMELIMIT);
      NamingEnumeration ne = null;
            try
            {
                ne = ctx.search(SEARCH_BASE, filter, ctls);
                if (ne.hasMore())
                {
                    SearchResult sResult = (SearchResult)ne.next();
                    Attributes as = sResult.getAttributes();
                    BasicAttribute ba = (BasicAttribute)as.get(attr);
                    NamingEnumeration neAttr = ba.getAll();
                    return (String)neAttr.nextElement();
                }
            }
            finally
            {
                cleanupNamingEnum(ne);
            }

            return "";

   }

   /**
   * Search entries matching a filter.
   * @param filter - filter string
    * @param baseDN - name of the base in the LDAP tree to search from 
    * @param attrs - an array of Strings containing the names of the attributes to be returned in the search.
   * @return NamingEnumeration 
   */
    private NamingEnumeration getNEAttrByFilter(DirContext ctx, String filter, String baseDN, String[] attrs) throws NamingException
    {
        // The caller owns the returned enumeration and must close it, usually with
        // cleanupNamingEnum.
        SearchControls ctls = new SearchControls();
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        ctls.setReturningAttributes(attrs);
        ctls.setTimeLimit(SEARCHTIMELIMIT);
        return ctx.search(baseDN, filter, ctls);
    }

   /**
    * Opens a new connection on every call; callers close it with cleanupCtx.
    */
   private DirContext getLdapConnection(String ldapServerName, String ldap_version) throws NamingException
   {
      DirContext ctx = null;
      Properties env = new Properties();
      env.put(Context.INITIAL_CONTEXT_FACTORY,

      "com.sun.jndi.ldap.LdapCtxFactory");
      env.put("java.naming.ldap.derefAliases", "never");
      env.put(Context.SECURITY_AUTHENTICATION, "simple");
      env.put(Context.PROVIDER_URL, ldapServerName);
      env.put("java.naming.ldap.version", ldap_version);
      // forces the referral to be followed
      env.put("java.naming.referral", "follow");
      env.put("java.naming.ldap.referral.bind", "true");
      // CONNTIMEOUT goes in as a string of milliseconds.
      env.put("com.sun.jndi.ldap.connect.timeout", Integer.toString(CONNTIMEOUT));
      
      if( ldapServerName.startsWith("ldaps://") || ldapServerName.endsWith("636") ){
            env.put(Context.SECURITY_PROTOCOL,"ssl");
      }
      ctx = new InitialDirContext(env);
      return ctx;
   }

   /**
   * Called to determine if a supplied e-mail address is in specified group
   * @param mail E-mail address
   * @param group Group name
   * @return ReturnCode - cwaapi.SUCCESS, NOT_IN_GROUP, GROUP_DOES_NOT_EXIST,
   * LDAP_ERROR or NO_RECORD_ERROR.
   */
    public ReturnCode inAGroup(String mail, String group)
   {
        return inAGroup(mail, group, DEFAULT_DEPTH);
   }

   /**
   * Called to determine if a supplied e-mail address is in specified group.
   * @param mail - E-mail address.
   * @param group - Group name.
   * @param depth - number of levels to search for nested-groups.
   * @return ReturnCode - cwaapi.SUCCESS, NOT_IN_GROUP, GROUP_DOES_NOT_EXIST,
   * LDAP_ERROR or NO_RECORD_ERROR.
   */
   public ReturnCode inAGroup(String mail, String group, int depth)
   {
       return inAGroup("mail", mail, group, depth);
   }

   /**
   * Called to determine if a user with the supplied attribute value is in specified group.
   * @param attrib  - attribute
   * @param attrib_value  - attribute value
   * @param group - Group name.
   * @param depth - number of levels to search for nested-groups.
   * @return ReturnCode - cwaapi.SUCCESS, NOT_IN_GROUP, GROUP_DOES_NOT_EXIST,
   * LDAP_ERROR or NO_RECORD_ERROR.
   */

   public ReturnCode inAGroup(String attrib, String attrib_value, String group, int depth){
   	  // Resolves the user's dn on the pages server, tests direct membership with one search, then,
   	  // if depth > 0, walks the group's uniqueGroup values. depth counts the nesting levels still
   	  // allowed: depth 1 checks direct subgroups but not theirs.
   	  DirContext ctx = null;
	  DirContext ctxGroups = null;
	  // A one-element array, so this method and the GroupSearcher threads share a single flag.
	  boolean[] foundInGroup = new boolean[1];
	  foundInGroup[0] = false;
      NamingEnumeration ne = null;
      try
      {
          ctx = getLdapConnection(bluepages_ldap_server,this.ldap_version);
          String userdn = getDNByFilter(ctx,"(" + attrib + "=" + escapeFilter(attrib_value) + ")");

          // An unknown user is reported before any group search.
          if(userdn == null || userdn.length() == 0) return cwaapi.NO_RECORD_ERROR;

          String[] attrs = {"cn"};

          // Group name and membership are tested together, so a miss here does not tell whether
          // the group exists. Backslashes in the dn are written as \5c, the filter form of a
          // backslash.
          String filter = "(&(cn=" + escapeFilter(group) + ")" + "(uniquemember=" + substitute(userdn,"\\","\\5c") + "))";

          SearchControls ctls = new SearchControls();
          ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
          ctls.setReturningAttributes(attrs);
          ctls.setTimeLimit(SEARCHTIMELIMIT);
          
          // One connection serves both when the server names match, ignoring case; the finally
          // block then closes it twice, which cleanupCtx absorbs.
          if(bluepages_ldap_server.equalsIgnoreCase(bluegroups_ldap_server))
          	ctxGroups = ctx;
		  else ctxGroups = getLdapConnection(bluegroups_ldap_server,this.ldap_version);
		  
          ne = ctxGroups.search(MEMBERLIST_BASE, filter, ctls);

          if (ne.hasMore())
          {
              return cwaapi.SUCCESS;
          }

          if (depth > 0)
          {
              String[] uniqueGroupAttr = {"uniqueGroup"};
              // This search on cn alone finds the group entry so its subgroups can be read.
              String uniqueGroupFilter = "(cn=" + escapeFilter(group) + ")";
              SearchControls uniqueGroupCtls = new SearchControls();
              uniqueGroupCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
              uniqueGroupCtls.setReturningAttributes(uniqueGroupAttr);
              uniqueGroupCtls.setTimeLimit(SEARCHTIMELIMIT);
              ne = ctxGroups.search(MEMBERLIST_BASE, uniqueGroupFilter, uniqueGroupCtls);
              if (ne.hasMore())
              {
                  NamingEnumeration ne1 = null;
                  try
                  {
                      SearchResult sResult = (SearchResult)ne.next();
                      Attributes att = sResult.getAttributes();
					  // A group with no attributes or no uniqueGroup has no subgroups to follow,
					  // so the answer is NOT_IN_GROUP.
					  if(att == null) return cwaapi.NOT_IN_GROUP;
                      BasicAttribute uniqueGroupTemp = (BasicAttribute)att.get("uniqueGroup");
					  if(uniqueGroupTemp == null) return cwaapi.NOT_IN_GROUP;
                      ne1 = uniqueGroupTemp.getAll();
                      while (ne1.hasMore())
                      {
                          // Each value is a full group dn, passed to the private overload, which
                          // searches at that exact entry.
                          String modifiedGroup = (String)ne1.nextElement();
                          if (!useThreaded)
                          {
                              ReturnCode rc = inAGroup(depth - 1, userdn, modifiedGroup);
                              // A subgroup answering NOT_IN_GROUP or GROUP_DOES_NOT_EXIST does not
                              // end the walk; the next subgroup is tried.
                              if (rc == cwaapi.SUCCESS || rc == cwaapi.LDAP_ERROR )
                              {
                                  return rc;
                              }
                          }
                          else
                          {
						  // Stops starting threads once an earlier one has set the flag.
						  if(foundInGroup[0]) return cwaapi.SUCCESS;
                              GroupSearcher g_searcher = new GroupSearcher(thread_group, depth - 1,
                                                                           modifiedGroup, userdn,
								                                           foundInGroup,
                                                                           bluepages_ldap_server,
                                                                           bluegroups_ldap_server,ldap_version);
                              Thread th = new Thread(thread_group, g_searcher);
                              th.start();
                          }
                      }
                  }
                  finally
                  {
                      cleanupNamingEnum(ne1);
                  }
                  if (useThreaded)
                  {
                      // Polls every 500 ms until no thread in thread_group is alive. The group
                      // belongs to the instance, so threads started by other calls on it are
                      // waited for too.
                      while (thread_group.activeCount() > 0)
                      {
                          try { Thread.sleep(500); } catch(Exception e) { }
                      }
                      if(foundInGroup[0]) return cwaapi.SUCCESS;
                  }
              }
              else
              {	      
                  // Reached only with depth > 0; at depth 0 a missing group and a non-member both
                  // end as NOT_IN_GROUP.
                  return cwaapi.GROUP_DOES_NOT_EXIST;
              }
          }
      }
      catch (NamingException e)
      {
          System.err.println ("[cwa2] inAGroup: " + e );
          System.out.println ("[cwa2] inAGroup: " + e );
          e.printStackTrace();
          return cwaapi.LDAP_ERROR;
      }
      finally {
          cleanupNamingEnum(ne);
          cleanupCtx(ctx);
          cleanupCtx(ctxGroups);
      }
      // Reached when no check succeeded, including threaded runs where no thread set the flag.
      return cwaapi.NOT_IN_GROUP;

    }
    
    // inAGroup() - checks a user dn against a group dn, following nested groups
    private ReturnCode inAGroup(int depth, String userdn, String groupname)
    {
        // Opens its own connection to the groups server on every call, so a deep walk opens one
        // connection per visited group.
        DirContext ctx = null;
        NamingEnumeration ne = null;
        try
        {
            String[] attrs = {"cn"};
            String filter = "(uniquemember=" + substitute(userdn,"\\","\\5c") + ")";
            SearchControls ctls = new SearchControls();
            // OBJECT_SCOPE tests only the entry named by groupname, nothing below it.
            ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
            ctls.setReturningAttributes(attrs);
            ctls.setTimeLimit(SEARCHTIMELIMIT);
            ctx = getLdapConnection(bluegroups_ldap_server,this.ldap_version);
            // A group dn that is not in the directory makes this search throw, and the catch below
            // turns that into NOT_IN_GROUP.
            ne = ctx.search(groupname, filter, ctls);

            if (ne.hasMore()) {
                return cwaapi.SUCCESS;
            } else if (depth > 0) {
                String[] uniqueGroupAttr = {"uniqueGroup"};
                // No result here means the entry is not a groupOfUniqueNames.
                String uniqueGroupFilter = "(objectclass=groupOfUniqueNames)";
                SearchControls uniqueGroupCtls = new SearchControls();
                uniqueGroupCtls.setSearchScope(SearchControls.OBJECT_SCOPE);
                uniqueGroupCtls.setReturningAttributes(uniqueGroupAttr);
                uniqueGroupCtls.setTimeLimit(SEARCHTIMELIMIT);

                ne = ctx.search(groupname, uniqueGroupFilter, uniqueGroupCtls);
                if (ne.hasMore())
                {
                    SearchResult sResult = (SearchResult)ne.next();
                    Attributes att = sResult.getAttributes();
					if(att == null) return cwaapi.NOT_IN_GROUP;
                    BasicAttribute uniqueGroupTemp = (BasicAttribute)att.get("uniqueGroup");
					if(uniqueGroupTemp == null) return cwaapi.NOT_IN_GROUP;
                    NamingEnumeration ne1 = uniqueGroupTemp.getAll();
                    while (ne1.hasMore()) {
                        String modifiedGroup = (String)ne1.nextElement();
                        // Recursion is bounded by depth alone; groups that contain each other are
                        // followed until depth reaches 0.
                        ReturnCode rc = inAGroup(depth - 1, userdn, modifiedGroup);
                        if (rc == cwaapi.SUCCESS || rc == cwaapi.LDAP_ERROR ) {
                            return rc;
                        }
                    }
                }
                else
                {
                    return cwaapi.GROUP_DOES_NOT_EXIST;
                }
            } else {
                return cwaapi.NOT_IN_GROUP;
            }
        } catch (NamingException e) {
            // Errors are logged and reported as NOT_IN_GROUP, so the caller goes on with its next
            // subgroup.
            System.err.println ("[cwa2] inAGroup: " + e );
            e.printStackTrace();
        } finally {
            cleanupNamingEnum(ne);
            cleanupCtx(ctx);
        }
        return cwaapi.NOT_IN_GROUP;
    }

   /**
   * Called to determine if a supplied e-mail address is in any one of
   * the specified groups.
   * @param mail - E-mail address.
   * @param groups - Groups names.
   * @return ReturnCode - cwaapi.SUCCESS, NOT_IN_GROUP, LDAP_ERROR or NO_RECORD_ERROR.
   */
   public ReturnCode inAnyGroup(String mail, Vector groups)
   {
   		return inAnyGroup("mail", mail, groups, DEFAULT_DEPTH);
   }
    

    /**
   * Called to determine if a supplied e-mail address is in any one of
   * the specified groups.
   * @param mail - E-mail address.
   * @param groups - Groups names.
   * @param depth - number of levels to search for nested-groups.
   * @return ReturnCode - cwaapi.SUCCESS, NOT_IN_GROUP, LDAP_ERROR or NO_RECORD_ERROR.
   */
   public ReturnCode inAnyGroup(String mail, Vector groups, int depth)
   {
   		return inAnyGroup("mail", mail, groups, depth);
   }

   /**
   * Called to determine if a user with the supplied attribute value is in any one of
   * the specified groups. Nested group names are appended to groups.
   * @param attrib  - attribute
   * @param attrib_value  - attribute value
   * @param groups - Groups names.
   * @param depth - number of levels to search for nested-groups.
   * @return ReturnCode - cwaapi.SUCCESS, NOT_IN_GROUP, LDAP_ERROR or NO_RECORD_ERROR.
   */ 

    public ReturnCode inAnyGroup(String attrib, String attrib_value, Vector groups, int depth)
    {
        // depth sets how far nested groups are expanded before searching; depth 0 checks only the
        // listed groups. The caller's groups Vector is extended with the nested names and stays
        // that way after the call.
        DirContext ctx = null;
	DirContext ctxGroups = null;
        NamingEnumeration ne = null;
        // The filter is "(&(|" plus one (cn=...) per group plus ")" and "(uniquemember=dn))", so
        // one search tests a whole batch of groups.
        String filter = "(&(|";
        try
        {
               	Vector nestedGroups = new Vector();
            	
		// Nested names are gathered in a separate Vector first; appending to groups inside this
		// loop would make the loop walk the new names too.
		for (int i = 1; i <= groups.size(); i++)
		{
		    // Passing depth-1 gives -1 for depth 0, which adds nothing, and 0 for depth 1, which
		    // adds direct subgroups. listGroups returns cn values by default, the form the
		    // (cn=...) terms below use.
		    listGroups((String)groups.elementAt(i-1),depth-1,nestedGroups);
		}

		for (int i = 1; i <= nestedGroups.size(); i++)
		{
		    groups.addElement(nestedGroups.elementAt(i-1));
		}
	       
            
               ctx = getLdapConnection(bluepages_ldap_server, this.ldap_version);
			   
		if(bluepages_ldap_server.equalsIgnoreCase(bluegroups_ldap_server))
		      ctxGroups = ctx;
		else ctxGroups = getLdapConnection(bluegroups_ldap_server,this.ldap_version);

        String userdn = getDNByFilter(ctx,"(" + attrib + "=" + escapeFilter(attrib_value) + ")");
        if(userdn == null || userdn.length() == 0) return cwaapi.NO_RECORD_ERROR;
            
            // query in batches of 100 groups
            for (int i = 1; i <= (groups.size()); i++)
            {
                String group = (String)groups.elementAt(i-1);
                filter = filter + "(cn=" + escapeFilter(group) + ")";

                // Each full batch of 100 groups is sent at once. Example: 250 groups go out as 100
                // and 100 here, then the last 50 after the loop.
                if ((i % 100) == 0)
                {
                		filter = filter + ")";
                		// "1.1" asks for no attributes; only whether an entry matches is used.
                		String[] attrs = {"1.1"};
 			    ne = getNEAttrByFilter(ctxGroups,
                                           filter + "(uniquemember=" + substitute(userdn,"\\","\\5c") + "))",MEMBERLIST_BASE,attrs);
 			    if (ne.hasMore())
 			    {
 				        return cwaapi.SUCCESS;
 	    		    }
                else
                {
                	// Back to the opening of a fresh batch.
                	filter = "(&(|";
				}
            }
        }

        // Sends the partial batch left after the last full hundred.
        if (filter.length() > 10)
        {
    	  filter = filter + ")";
    	  String[] attrs = {"1.1"};
    	  ne = getNEAttrByFilter(ctxGroups, 
                                 filter + "(uniquemember=" + substitute(userdn,"\\","\\5c") + "))",MEMBERLIST_BASE,attrs);
    	  if (ne.hasMore())
    	  {
    	      return cwaapi.SUCCESS;
    	  }
        }
        }
        catch (NamingException e)
        {
            System.err.println ("[cwa2] inAnyGroup: " + e );
            e.printStackTrace();
            // Any LDAP failure in the searches above gives LDAP_ERROR.
            return cwaapi.LDAP_ERROR;
        } finally {
            cleanupNamingEnum(ne);
            cleanupCtx(ctx);
            cleanupCtx(ctxGroups);
        }
        return cwaapi.NOT_IN_GROUP;
    }

   /**
   * Called to determine if a supplied e-mail address is in all of
   * the specified groups.
   * @param mail - E-mail address.
   * @param groups - Groups names.
   * @return ReturnCode - cwaapi.SUCCESS, or the first NOT_IN_GROUP,
   * GROUP_DOES_NOT_EXIST, LDAP_ERROR or NO_RECORD_ERROR.
   */
   public ReturnCode inAllGroups(String mail, Vector groups)
   {
   		return inAllGroups("mail", mail, groups, DEFAULT_DEPTH);
   }


   /**
   * Called to determine if a supplied e-mail address is in all of
   * the specified groups.
   * @param mail - E-mail address.
   * @param groups - Groups names.
   * @param depth - number of levels to search for nested-groups.
   * @return ReturnCode - cwaapi.SUCCESS, or the first NOT_IN_GROUP,
   * GROUP_DOES_NOT_EXIST, LDAP_ERROR or NO_RECORD_ERROR.
   */

   public ReturnCode inAllGroups(String mail, Vector groups, int depth)
   {	
   		return inAllGroups("mail", mail, groups, depth);
   }

  /**
   * Called to determine if a user with the supplied attribute value is in all of
   * the specified groups.
   * @param attrib  - attribute
   * @param attrib_value  - attribute value
   * @param groups - Groups names.
   * @param depth - number of levels to search for nested-groups.
   * @return ReturnCode - cwaapi.SUCCESS, or the first NOT_IN_GROUP,
   * GROUP_DOES_NOT_EXIST, LDAP_ERROR or NO_RECORD_ERROR.
   */	

   public ReturnCode inAllGroups(String attrib, String attrib_value, Vector groups, int depth)
   {
   		// Checks the groups in order, each with its own inAGroup call and connections, and stops
   		// at the first NOT_IN_GROUP, GROUP_DOES_NOT_EXIST, LDAP_ERROR or NO_RECORD_ERROR. An empty
   		// list gives SUCCESS.
   		for (int i = 0; i < groups.size(); i++)
   		{
            ReturnCode rc = inAGroup(attrib, attrib_value, (String) groups.elementAt(i), depth);
            if ((rc == cwaapi.NOT_IN_GROUP) || (rc == cwaapi.GROUP_DOES_NOT_EXIST) || (rc == cwaapi.LDAP_ERROR) || (rc == cwaapi.NO_RECORD_ERROR)) {
                return rc;
            }
   		}
   		return cwaapi.SUCCESS;
   }

   /**
    * Get the members of a group entitled.
    * @param groupName - Group name - accepted formats: <group_name> or cn=<group_dn>.
    * @param members - Set of e-mail address of the members of.
    * @return ReturnCode - cwaapi.SUCCESS or LDAP_ERROR.
    */
   public ReturnCode listMembers(String groupName, Vector members)
   {
       return listMembers(groupName, DEFAULT_DEPTH, members, "mail");
   }

   /**
    * Get the members of a group entitled.
    * @param groupName - Group name - accepted formats: <group_name> or cn=<group_dn>.
    * @param members - Set of e-mail address of the members of.
    * @param attribute - Attribute to return. example: "dn", "uid"
    * @return ReturnCode - cwaapi.SUCCESS or LDAP_ERROR.
    */
   public ReturnCode listMembers(String groupName, Vector members, String attribute)
   {
       return listMembers(groupName, DEFAULT_DEPTH, members, attribute);
   }

   /**
    * Get the members of a group entitled.
    * @param groupName - Group name - accepted formats: <group_name> or cn=<group_dn>.
    * @param depth - number of levels to search for nested-groups.
    * @param members - Set of e-mail address of the members of.
    * @return ReturnCode - cwaapi.SUCCESS or LDAP_ERROR, null if depth is negative.
    */
   public ReturnCode listMembers(String groupName, int depth, Vector members)
   {
       return listMembers(groupName, depth, members, "mail");
   }

   /**
    * Get the members of a group entitled.
    * @param groupName - Group name - accepted formats: <group_name> or cn=<group_dn>.
    * @param depth - number of levels to search for nested-groups.
    * @param members - Vector of members. For "dn" it receives the member dns, otherwise the value of the requested attribute.
    * @param attribute - Attribute to return. example: "dn", "uid"
    * @return ReturnCode - cwaapi.SUCCESS or LDAP_ERROR, null if depth is negative.
    */
   public ReturnCode listMembers(String groupName, int depth, Vector members, String attribute)
   {
      ReturnCode rc = null;
      // A negative depth returns null and leaves members untouched. A name starting with "cn=" is
      // used as a full dn; any other is escaped and placed under MEMBERLIST_BASE.
      if (depth >= 0) rc = getMembers(getGroupMLDN(groupName), depth, members, attribute);
      return rc;
   }

   /**
    * Get the members of a group entitled.
    * @param groupName - Group name - accepted formats: <group_name> or cn=<group_dn>.
    * @param depth - number of levels to search for nested-groups.
    * @param members - Vector of String arrays: the member dn followed by the requested attribute values.
    * @param attributes - Attributes to return. 
    * @return ReturnCode - cwaapi.SUCCESS or LDAP_ERROR, null if depth is negative.
    */
   public ReturnCode listMembers(String groupName, int depth, Vector members, String[] attributes)
   {
      ReturnCode rc = null;
      // Same rules; each row added is a String[] with the member dn first.
      if (depth >= 0) rc = getMembers(getGroupMLDN(groupName), depth, members, attributes);
      return rc;
   }

   /**
    * Get the administrators of a group entitled.
    * @param groupName - Group name - accepted formats: <group_name> or cn=<group_dn>.
    * @param depth - must be zero or more.
    * @param admins - Vector of admins. For "dn" it receives the admin dns, otherwise the value of the requested attribute.
    * @param attribute - Attribute to return. example: "dn", "uid"
    * @return ReturnCode - cwaapi.SUCCESS or LDAP_ERROR, null if depth is negative.
    */
   public ReturnCode listAdmins(String groupName, int depth, Vector admins, String attribute)
   {
      ReturnCode rc = null;
      // Admins are read from the entry under METADATA_BASE, not from the memberlist entry.
      if (depth >= 0) rc = getAdmins(getGroupMetaDN(groupName), depth, admins, attribute);
      return rc;
   }

   /**
   * Get the members of a group entitled.
   * @param groupDN - Group DN.
   * @param depth - number of levels to search for nested-groups.
   * @param members - Set of values of the members.
   * @param attribute - Attribute to return. example: "dn", "uid"
   * @return ReturnCode - cwaapi.SUCCESS or LDAP_ERROR.
   */
   private ReturnCode getMembers(String groupDN, int depth, Vector members, String attribute)
   {
       // For "dn" the stored uniquemember values are returned as they are; any other attribute
       // goes through the array overload, which looks up every member. A member reached through
       // several groups appears once per path, because nothing removes duplicates.
       DirContext ctx = null;
       DirContext ctxGroups = null;
       NamingEnumeration ne = null;
       String[] attFilter = new String[1];
       attFilter[0]=attribute;
            if(depth >= 0){
                try{
                    ctx = getLdapConnection(bluepages_ldap_server,this.ldap_version);
                    if(bluepages_ldap_server.equalsIgnoreCase(bluegroups_ldap_server))
					 ctxGroups = ctx;
		              else ctxGroups = getLdapConnection(bluegroups_ldap_server,this.ldap_version);
                    
		    // The "dn" test ignores case.
		    if((attribute).equalsIgnoreCase("dn")){
			    BasicAttribute uniquemember = null;
			    BasicAttributes bas = (BasicAttributes) ctxGroups.getAttributes(groupDN, 
                                                              new String[] {"uniquemember"});
			    if(bas != null){
				    uniquemember = (BasicAttribute)bas.get("uniquemember");

				    if(uniquemember != null){
					    ne = uniquemember.getAll();
					    while(ne.hasMore()){
						    // The values are the member dns as stored in the group entry.
						    members.addElement(ne.nextElement()); 
					    }
				    }
			    
			    }
			    
			   // A second read for nested groups; a group without uniquegroup ends here with
			   // SUCCESS.
			   BasicAttributes bas1 = (BasicAttributes) ctxGroups.getAttributes(groupDN, 
                                                       new String[] {"uniquegroup"});
				  if(bas1 == null) return cwaapi.SUCCESS;
			    BasicAttribute uniquegroup = (BasicAttribute)bas1.get("uniquegroup");
				  if(uniquegroup == null) return cwaapi.SUCCESS; 
			    ne = uniquegroup.getAll();
			    while(ne.hasMore()){
				    String cn = (String) ne.nextElement();
				    // The recursion uses depth-1 and stops once that is negative, so depth 0 lists
				    // direct members only. The recursive result is not checked, so an error in a
				    // subgroup leaves this call at SUCCESS. Each call opens its own connections.
				    getMembers(cn, depth-1, members, attribute);
			    } 
			}
		    else{		
			    Vector vMembers = new Vector();
			    // The same depth is passed, so the array overload handles the nesting itself.
			    getMembers(groupDN, depth, vMembers,attFilter);
			    for (int i=0; i<vMembers.size(); i++)
			    {
				    String[] row = (String[])vMembers.elementAt(i);
				    // row[1] is the first value after the dn; members without the attribute are
				    // left out.
				    if (row[1] != null) members.addElement(row[1]);
			    }

			}
                }
                catch (NamingException e){
                    System.err.println ("[cwa2] getMembers: " + e );
                    e.printStackTrace();
                    return cwaapi.LDAP_ERROR;
                } finally {
                    cleanupNamingEnum(ne);
                    cleanupCtx(ctx);
                    cleanupCtx(ctxGroups);
                }
            }
       return cwaapi.SUCCESS;
   }

      /**
   * Get the members of a group entitled.
   * @param groupDN - Group DN.
   * @param depth - number of levels to search for nested-groups.
   * @param members - Vector of String arrays: the member dn followed by the requested attribute values.
    * @param attributes - Attributes to return.
   * @return ReturnCode - cwaapi.SUCCESS or LDAP_ERROR.
   */
   private ReturnCode getMembers(String groupDN, int depth, Vector members, String[] attributes)
   {
      // Reads the member dns, turns each into a uid, and looks them up on the pages server in OR
      // filters of up to 200 uids; then recurses into nested groups.
      DirContext ctx = null;
      DirContext ctxGroups = null;
      NamingEnumeration ne = null;

            if (depth >= 0)
            {
                try
                {

                    ctx = getLdapConnection(bluepages_ldap_server,this.ldap_version);
                    if(bluepages_ldap_server.equalsIgnoreCase(bluegroups_ldap_server))
			ctxGroups = ctx;
		    else ctxGroups = getLdapConnection(bluegroups_ldap_server,this.ldap_version);
                    
		    		BasicAttribute uniquemember = null;
		    		BasicAttributes bas = (BasicAttributes) ctxGroups.getAttributes(groupDN, 
                                              new String[] {"uniquemember"});
		      		if(bas != null){
						uniquemember = (BasicAttribute)bas.get("uniquemember");

						if(uniquemember != null){
							ne = uniquemember.getAll();
							// The outer hasMore guarantees the first nextElement, and the inner
							// loop breaks as soon as the list runs out.
							while(ne.hasMore()) {
							    // look up members in batches of 200 uids
							    String ldapFilter = "(|";
							    for (int i=1; i<=200; i++) {
							            String dn = (String)ne.nextElement();
                                        
                                        // A uid written in quotes, as uid="...",c=..., is cut
                                        // between the quotes, skipping the 5 characters of uid=".
                                        int quoteIndex=dn.indexOf("\"");
										String userid="";
										if(quoteIndex > -1)
											userid=dn.substring(5,dn.indexOf("\",c"));
									    else{
									        // When SEARCH_BASE contains "bluepages" the uid ends
									        // at ",c", otherwise at ",ou". Example:
									        // "uid=abc,c=us,ou=bluepages,o=ibm.com" gives "abc"
									        // after skipping the 4 characters of "uid=".
									        if((SEARCH_BASE.toLowerCase()).indexOf("bluepages") > -1)
									            //If this is a bluepages search
									            userid=dn.substring(4,dn.indexOf(",c"));
									        else
									        	userid=dn.substring(4,dn.indexOf(",ou"));
									    }
							            ldapFilter = ldapFilter + "(uid=" + userid + ")";
							            if (!ne.hasMore()) break;
							    }

							    if (ldapFilter.length() > 2)
							    {
							        ldapFilter = ldapFilter + ")";
							        NamingEnumeration enum2 = null;
							        try
							        {
							            // The lookup uses the pages connection ctx, not the groups
							            // one.
							            enum2 = getNEAttrByFilter(ctx,ldapFilter,SEARCH_BASE,attributes);
							            if (enum2 != null)
							            {
							                while (enum2.hasMore())
							                {
							                    // Slot 0 holds the dn; the other slots hold values
							                    // in the order the server returns the attribute ids,
							                    // not in the order of attributes. Attributes the
							                    // entry lacks leave trailing nulls.
							                    String[] sMembers = new String[attributes.length + 1];
							                    SearchResult sResult = (SearchResult)enum2.next();
							                    Attributes saAttributes = sResult.getAttributes();
							                    NamingEnumeration neAttrs = saAttributes.getIDs();
							                    // The full dn is rebuilt by appending the search
							                    // base to the relative name.
							                    sMembers[0] = sResult.getName() + "," + SEARCH_BASE;
							                    int i = 1;
							                    while (neAttrs.hasMore())
							                    {
							                        Attribute attTemp = saAttributes.get((String)neAttrs.next());
							                        // Only the first value of each attribute is kept.
							                        if (attTemp != null) sMembers[i] = (String)attTemp.get();
							                        i++;
							                    }
							                    members.addElement(sMembers);
							                }
							            }
							        }
							        finally
							        {
							            cleanupNamingEnum(enum2);
							        }
							    }
							}
						}
					}
                    
		   BasicAttributes bas1 = (BasicAttributes) ctxGroups.getAttributes(groupDN, 
                                                       new String[] {"uniquegroup"});
				  if(bas1 == null) return cwaapi.SUCCESS;
			        BasicAttribute uniquegroup = (BasicAttribute)bas1.get("uniquegroup");
				  if(uniquegroup == null) return cwaapi.SUCCESS; 
			    ne = uniquegroup.getAll();
			    while(ne.hasMore()){
				    String cn = (String) ne.nextElement();
				    // Same depth rule as the single-attribute overload: depth 0 stops at direct
				    // members.
				    getMembers(cn, depth-1, members, attributes);
			    }                    

                }
                catch (NamingException e)
                {
                    System.err.println ("[cwa2] getMembers: " + e );
                    e.printStackTrace();
                    return cwaapi.LDAP_ERROR;
                } finally {
                    cleanupNamingEnum(ne);
                    cleanupCtx(ctx);
                    cleanupCtx(ctxGroups);
                }
            }
       return cwaapi.SUCCESS;
   }

   /**
   * Get the administrators of a group entitled.
   * @param groupDN - Group DN.
   * @param depth - must be zero or more.
   * @param admins - Set of values of the administrators.
   * @param attribute - Attribute to return. example: "dn", "uid"
   * @return ReturnCode - cwaapi.SUCCESS or LDAP_ERROR.
   */
   private ReturnCode getAdmins(String groupDN, int depth, Vector admins, String attribute)
   {
       // Admins come from the admin attribute of the group's metadata entry. depth only has to be
       // non-negative; no nested groups are followed.
       DirContext ctx = null;
       DirContext ctxGroups = null;
       NamingEnumeration ne = null;
       String[] attFilter = new String[1];
	     attFilter[0]=attribute;

       	if(depth >= 0){
            try{
                ctx = getLdapConnection(bluepages_ldap_server,this.ldap_version);
                if(bluepages_ldap_server.equalsIgnoreCase(bluegroups_ldap_server))
		    ctxGroups = ctx;
		else ctxGroups = getLdapConnection(bluegroups_ldap_server,this.ldap_version);
		
	    	BasicAttributes bas = (BasicAttributes) ctxGroups.getAttributes(groupDN, 
                                                new String[] {"admin"});
		    
		    if(bas == null) return cwaapi.SUCCESS;
	    	BasicAttribute admin = (BasicAttribute)bas.get("admin");
		    if(admin == null) return cwaapi.SUCCESS;
            NamingEnumeration neAdmin = null;
            try
            {
                neAdmin = admin.getAll();
                // For "dn" the stored admin dns are returned directly, ignoring case in the test.
                if((attribute).equalsIgnoreCase("dn")){
                    while (neAdmin.hasMore()){
                        admins.addElement(neAdmin.nextElement()); 
                    } 
                }
                else{
                    while (neAdmin.hasMore()){
                        // look up admins in batches of 200 uids
                        String ldapFilter = "(|";
                        // Batches of up to 200 uids, cut from each dn by the same rules as in
                        // getMembers.
                        for (int i=1; i<=200; i++){
                            String dn = (String)neAdmin.nextElement();
                            int quoteIndex=dn.indexOf("\"");
							String userid="";
							if(quoteIndex > -1)
								userid=dn.substring(5,dn.indexOf("\",c"));
						    else{
						        if((SEARCH_BASE.toLowerCase()).indexOf("bluepages") > -1)
						            //If this is a bluepages search
						            userid=dn.substring(4,dn.indexOf(",c"));
						        else
						        	userid=dn.substring(4,dn.indexOf(",ou"));
						    }
                            ldapFilter = ldapFilter + "(uid=" + userid + ")";
                            if (!neAdmin.hasMore()) break;
                        }
                        if (ldapFilter.length() > 2)
                        {
                            ne = getNEAttrByFilter(ctx,ldapFilter + ")", SEARCH_BASE,attFilter);
                            if (ne != null)
                            {
                                while (ne.hasMore()){
                                    SearchResult sResult = (SearchResult)ne.next();
                                    Attributes att = sResult.getAttributes();
                                    // Only the first value of the requested attribute is kept;
                                    // admins without it are left out.
                                    Attribute attr = att.get(attribute);
                                    if (attr != null) admins.addElement((String)attr.get());
                                }
                            }
                        }
                    }
                }   
            }
            finally 
            {
                cleanupNamingEnum(neAdmin);
            } 
        }
        catch (NamingException e) {
            System.err.println ("[cwa2] getAdmins: " + e );
            e.printStackTrace();
            return cwaapi.LDAP_ERROR;
        } finally {
            cleanupNamingEnum(ne);
            cleanupCtx(ctx);
            cleanupCtx(ctxGroups);
        }
       }
       return cwaapi.SUCCESS;
   }

    /**
    * Get all the groups the supplied member dn is a member of 
    * @param memberDN - full dn of a member
    * @param attributes - group attributes to return
    * @return Vector of Vectors of attribute values
    */
    public Vector listAllGroupsMemberOf(String memberDN, String[] attributes)
    {
        // Returns one Vector per group, holding the first value of each returned attribute in the
        // server's order. On an LDAP error the error is logged and the groups read so far are
        // returned, so a failure can look like fewer groups or none.
        DirContext ctx = null;
        NamingEnumeration ne = null;
        Vector vector = new Vector();

        try
        {
            // memberDN must be the full dn; its backslashes are written as \5c for the filter.
            String filter = "(uniquemember=" + substitute(memberDN,"\\","\\5c") + ")";
            ctx = getLdapConnection(bluegroups_ldap_server,this.ldap_version);
            ne = getNEAttrByFilter(ctx, filter, MEMBERLIST_BASE, attributes); 
           
            while (ne.hasMore())
            {             
                Vector vt = new  Vector();
                Attributes attrs = ((SearchResult)ne.next()).getAttributes();
                NamingEnumeration neAttrs  = attrs.getAll();
                    while(neAttrs.hasMore()){
                          Attribute attr = (Attribute)neAttrs.next();
                          vt.addElement(attr.get());
                    }
                vector.addElement(vt);
            }
        }
        catch (NamingException e)
        {
            System.err.println("[cwa2] listAllGroupsMemberOf: " + e);
            e.printStackTrace();
        }
        finally
        {
            cleanupNamingEnum(ne);
            cleanupCtx(ctx);
        }
        return vector;
    }


    /**
    * Get all the groups the supplied group is a subgroup of
    * @param groupDN - group name (cn value)
    * @param attributes - groups attributes to return
    * @return Vector of Vectors of attribute values
    */

        public Vector listAllGroupsSubGroupOf(String groupDN, String[] attributes)
    {
        // groupDN is the cn value alone; the full dn is built under MEMBERLIST_BASE. Errors behave
        // as in listAllGroupsMemberOf.
        DirContext ctx = null;
        NamingEnumeration ne = null;
        Vector vector = new Vector();

        try
        {
            // Example: "g1" gives "(uniquegroup=cn=g1,ou=memberlist,ou=ibmgroups,o=ibm.com)" with
            // the default base.
            String filter = "(uniquegroup=cn=" + substitute(groupDN,"\\","\\5c") + "," + MEMBERLIST_BASE + ")";
            
            ctx = getLdapConnection(bluegroups_ldap_server,this.ldap_version);
            ne = getNEAttrByFilter(ctx, filter, MEMBERLIST_BASE, attributes); 
           
            while (ne.hasMore())
            {             
                Vector vt = new  Vector();
                Attributes attrs = ((SearchResult)ne.next()).getAttributes();
                NamingEnumeration neAttrs  = attrs.getAll();
                    while(neAttrs.hasMore()){
                          Attribute attr = (Attribute)neAttrs.next();
                          vt.addElement(attr.get());
                    }
                vector.addElement(vt);
            }
        }
        catch (NamingException e)
        {
            System.err.println("[cwa2] listAllGroupsSubGroupOf: " + e);
            e.printStackTrace();
        }
        finally
        {
            cleanupNamingEnum(ne);
            cleanupCtx(ctx);
        }
        return vector;
    }


   /**
   * Get the groups nested in a group.
   * @param group - Group name - accepted formats: <group_name> or cn=<group_dn>.
   * @param groups - Set of names of the nested-groups.
   * @return ReturnCode - cwaapi.SUCCESS or LDAP_ERROR.
   */
   public ReturnCode listGroups(String group, Vector groups)
   {
       return listGroups(group, DEFAULT_DEPTH, groups, "cn");
   }

   /**
   * Get the groups nested in a group.
   * @param group - Group name - accepted formats: <group_name> or cn=<group_dn>.
   * @param depth - number of levels to search for nested-groups.
   * @param groups - Set of names of the nested-groups.
   * @return ReturnCode - cwaapi.SUCCESS or LDAP_ERROR, null if depth is negative.
   */
   public ReturnCode listGroups(String group, int depth, Vector groups)
   {
       return listGroups(group, depth, groups, "cn");
   }

   /**
   * Get the groups nested in a group.
   * @param group - Group name - accepted formats: <group_name> or cn=<group_dn>.
   * @param groups - Set of names of the nested-groups.
   * @param attribute - Attribute to return. Default values = "cn". example: "mail".
   * @return ReturnCode - cwaapi.SUCCESS or LDAP_ERROR.
   */
   public ReturnCode listGroups(String group, Vector groups, String attribute)
   {
       return listGroups(group, DEFAULT_DEPTH, groups, attribute);
   }

   /**
   * Get the groups nested in a group.
   * @param group - Group name - accepted formats: <group_name> or cn=<group_dn>.
   * @param depth - number of levels to search for nested-groups.
   * @param groups - Set of values of the requested attribute of the nested-groups.
   * @param attribute - Attribute to return.
   * @return ReturnCode - cwaapi.SUCCESS or LDAP_ERROR, null if depth is negative.
   */
   public ReturnCode listGroups(String group, int depth, Vector groups, String attribute)
   {
      ReturnCode rc = null;
      // A negative depth gives null and adds nothing; names starting with "cn=" are used as full
      // dns.
      if (depth >= 0) rc = getGroups(getGroupMLDN(group), depth, groups, attribute);
      return rc;
   }

   /**
   * Get the groups nested in a group.
   * @param groupDN - full group dn
   * @param depth - number of levels to search for nested-groups.
   * @param groups - Set of values of the requested attribute of the nested-groups.
   * @param attribute - ldap attribute to be returned
   * @return ReturnCode - cwaapi.SUCCESS or LDAP_ERROR.
   */

      private ReturnCode getGroups(String groupDN, int depth, Vector groups, String attribute)
   {
       // Adds the requested attribute of each direct subgroup, then recurses into each with
       // depth-1, so depth 0 lists direct subgroups only. Every level opens its own connection to
       // the groups server, and a subgroup reached by two paths is added twice.
       DirContext ctx = null;
       NamingEnumeration ne = null;
   
           if (depth >= 0)
           {
               try
               {
                   ctx = getLdapConnection(bluegroups_ldap_server,this.ldap_version);
        	   BasicAttributes bas = (BasicAttributes) ctx.getAttributes(groupDN, 
                                                                     new String[] {"uniquegroup"});
        	   if(bas == null) return cwaapi.SUCCESS;
				   BasicAttribute uniquegroup = (BasicAttribute)bas.get("uniquegroup");
				   if(uniquegroup == null) return cwaapi.SUCCESS;
				   ne = uniquegroup.getAll();
				   while(ne.hasMore()){
					   // getAttrib falls back to the dn itself, so groups can hold a mix of
					   // attribute values and dns.
					   groups.addElement(getAttrib(ctx,(String) ne.nextElement(), attribute)); 
				   }
				   BasicAttributes bas1 = (BasicAttributes) ctx.getAttributes(groupDN, 
                                       	     new String[] {"uniquegroup"});
				   if(bas1 == null) return cwaapi.SUCCESS;
				   BasicAttribute uniquegroup1 = (BasicAttribute)bas1.get("uniquegroup");
				   if(uniquegroup1 == null) return cwaapi.SUCCESS;
               	   ne = uniquegroup1.getAll();
           	   while(ne.hasMore()){
					  String ndn = (String) ne.nextElement();
					  // Recursive results are not checked.
					  getGroups(ndn, depth-1, groups, attribute);
               	   }

      		   }
      		   catch (NamingException e){
					System.err.println ("[cwa2] getGroups: " + e );
					e.printStackTrace();
               	   return cwaapi.LDAP_ERROR;
               	} finally {
              	   cleanupNamingEnum(ne);
               	   cleanupCtx(ctx);
               	}
           }
       return cwaapi.SUCCESS;
   }

	// Read one attribute of an entry; falls back to the dn itself
	private String getAttrib(DirContext ctx,String dn, String attribute) throws NamingException
	
	{
		// Any failure, including an entry that is not found, yields the dn instead of an
		// exception.
		if(dn == null) return "";
		try{
		BasicAttributes bas = (BasicAttributes) ctx.getAttributes(dn, 
              new String[] {attribute});
		if(bas == null) return dn;
		BasicAttribute attrib = (BasicAttribute)bas.get(attribute);
		if(attrib == null) return dn;
		return (String)attrib.get();
		}catch(Throwable  e1)
		{
			return dn;
		}
	}
   

   // Get group dn in MEMBERLIST_BASE as LDAP object
   private String getGroupMLDN(String groupName){
        // The "cn=" test is case-sensitive, so "CN=x" is escaped as a plain name. Example: "a,b"
        // gives "cn=a\,b,ou=memberlist,ou=ibmgroups,o=ibm.com" with the default base.
        if (groupName.startsWith("cn="))
        {
            return groupName;
        }
        else
        {
            return "cn=" + escape(groupName) + "," + MEMBERLIST_BASE;
        }
    }

   // Get group dn in METADATA_BASE as LDAP object
   private String getGroupMetaDN(String groupName){
        if (groupName.startsWith("cn="))
        {
            return groupName;
        }
        else
        {
            return "cn=" + escape(groupName) + "," + METADATA_BASE;
        }
    }
   
    // Escaping special characters in LDAP
    
  private String escape(String value){
      // The backslash must be escaped first; done later, it would double the backslashes that the
      // other replacements insert. Example: "a,b=c" becomes "a\,b\=c".
      value = substitute(value,"\\","\\\\");
      value = substitute(value,"=","\\=");
      value = substitute(value,"+","\\+");
      value = substitute(value,"<","\\<");
      value = substitute(value,">","\\>");
      value = substitute(value,"#","\\#");
      value = substitute(value,";","\\;");
      value = substitute(value,",","\\,");

      return value;
    }

  // Escaping special characters in an LDAP search filter value
  private String escapeFilter(String value){
      // The backslash goes first because every replacement below starts with one; done later,
      // "\2a" would turn into "\5c2a". Example: "a*(b)" becomes "a\2a\28b\29".
      value = substitute(value,"\\","\\5c");
      value = substitute(value,"*","\\2a");
      value = substitute(value,"(","\\28");
      value = substitute(value,")","\\29");
      // "\0" is the NUL character, written in a filter as the escape \00.
      value = substitute(value,"\0","\\00");

      return value;
    }
   
   // string replace function in java
   private String  substitute(String   s, String   oldString, String   newString)  
  {
      // Replaces every non-overlapping occurrence from left to right, without rescanning inserted
      // text. oldString must not be empty: indexOf would keep returning start and the loop would
      // never end. Example: substitute("a\b", "\", "\5c") gives "a\5cb".
      StringBuffer   ret   =   new   StringBuffer();  
      int oldStringLen = oldString.length();
      int start   =   0;
      int sub_index   =   0;
      while (((sub_index = s.indexOf(oldString, start))) >= 0)  
      {
          if (sub_index - start > 0)   {
              ret.append(s.substring(start, sub_index));
          }
          ret.append(newString);
          start = sub_index + oldStringLen;
      }
      // Appends the tail after the last match, or the whole string when nothing matched.
      ret.append(s.substring(start));
      return   ret.toString();
  }


  /**
   * Execute the https URL for the administration task.
   * @param user_password - ':' delimiter 'user_name:password'
   * @param param - URL Parameters
   * @return ReturnCode
   */

  private ReturnCode executeURL(String user_password, String param)
  {
      InputStream in = null;
      int statusCode = -1;
      String strError = "";
      // Counts total posts, not extra retries.
      int maxRetry = 3;

      // URL of the group tool.
      URL url = null;

      // With a one-byte buffer the reply is read, and echoed, one byte at a time.
      byte[] buf = new byte[1];

      try
      {

          // A malformed HTTPS_BASE is reported as URL_ERROR before any connection.
          url = new URL(HTTPS_BASE);
      }
      catch (MalformedURLException e) {
          System.err.println("[cwa2] executeURL: " + e);
          e.printStackTrace();
          return cwaapi.URL_ERROR;
      }

      try
      {
          String encodedUserID = "";
          // Reading a header makes this first connection send a request. A non-empty Location in
          // its reply replaces the URL for every post below; only this one hop is followed.
          URLConnection connection = url.openConnection();


          in = null;

          // follow a redirect if one is given
          String header = ((HttpURLConnection)connection).getHeaderField("Location");

          try
          {
              if (header != null)
              {
                  if(header.length() > 0){
                      url = new URL(header);
                  }
              }
          }
          catch (MalformedURLException e) { 
                System.err.println("[cwa2] executeURL: " + e); 
                e.printStackTrace();
                return cwaapi.URL_ERROR;
          }

          while (maxRetry > 0)
          {
              // Each try opens a fresh connection, since one URLConnection carries only one
              // request.
              connection = url.openConnection();
              connection.setUseCaches(false);
              connection.setDefaultUseCaches(false);

              // Specify that we will send output
              connection.setDoOutput(true);

              Base64.Encoder en = Base64.getEncoder();

              // The Basic credential is the Base64 of "user:password" exactly as the caller joined
              // it, taken in the platform default charset.
              encodedUserID = en.encodeToString(user_password.getBytes());

              connection.setRequestProperty("Authorization", "Basic " +
                                            encodedUserID);

              // Send the request data
              PrintWriter out = new PrintWriter(connection.getOutputStream(), true);

              // With doOutput set, writing a body makes HttpURLConnection send a POST; param goes
              // out exactly as given, so any encoding is the caller's.
              out.print(param);
              out.close();
              in = connection.getInputStream();
              // Only the first byte of the reply is read as the status, so the status has to be a
              // single digit. A reply with no bytes leaves statusCode unchanged and still uses up
              // one try.
              if ((in.read(buf)) != -1)
              {
                  try
                  {
                      statusCode = Integer.parseInt((new String(buf)).trim());
                      // 0 and 1 are final answers; any other digit posts the same request again,
                      // at most three posts in all. Example: replies 2, 2, 2 give three posts and
                      // status 2.
                      if (statusCode == 0  || statusCode == 1)
                      {
                          maxRetry = 0;
                      }
                      else
                      {
                          System.err.println("Retrying exceuteURL " + maxRetry + ": " + param);
                      }
                  }
                  catch(NumberFormatException ne)
                  {
                       // A reply that does not start with a digit is copied to stderr and not
                       // retried.
                       System.err.println("executeURL: error executing URL - "+ HTTPS_BASE + "?" +param);
                       System.err.print(new String(buf));
                       while ((in.read(buf)) != -1) System.err.print(new String(buf));
                       maxRetry = 0;
                  }
              }
              // When maxRetry was set to 0 above, this makes it negative, which ends the loop
              // after the current pass. The last reply stays open until its error text is read.
              maxRetry--;
              if (maxRetry > 0) in.close();
          }

          if (statusCode == 4  || statusCode ==5 )
          {
              while ((in.read(buf)) != -1)
              {
                  strError = strError + (new String(buf));
              }
              strError = strError.trim();
          }
          in.close();

      }
      catch(IOException e)
      {
          // Any I/O failure, including an HTTP error status raised by getInputStream, gives
          // URL_ERROR.
          System.err.println("[cwa2] executeURL: " + e);
          e.printStackTrace();
          return cwaapi.URL_ERROR;
      }

      // Only status 0 returns the shared cwaapi.SUCCESS object; every other code is a new
      // ReturnCode. Callers comparing with == against cwaapi constants therefore match SUCCESS
      // alone and have to read getCode() for the rest.
      switch(statusCode)
      {
          case 0:
              return cwaapi.SUCCESS;
          case 1:
              return new ReturnCode(1,"Not Authorized");
          case 2:
              return new ReturnCode(2, "Group is not a memberlist or group is in a buildlock");
          case 3:
              return new ReturnCode(3, "No members / filters specified");
          case 4:
              return new ReturnCode(4, strError);
          default:
              // Digits 5 to 9 and status -1, left when no reply byte arrived, all land here with
              // whatever error text was collected, often empty.
              return new ReturnCode(5, strError);
      }

  }

   /**
   * Establish a groups entitled with specified owner.
   * @param userName - owner username
   * @param password - owner password
   * @param groupName - name for the group
   * @param groupDesc - description for the group
   * @param type - 0 -> EVERYONE, otherwise OWN_ADMIN
   * @param year - expire year for the group
   * @param month - expire month for the group
   * @param day - expire day for the group
   * @return ReturnCode from the group tool, or URL_ERROR.
   */
   public ReturnCode createGroup(String userName, String password, String groupName, String groupDesc, int type, int year, int month, int day)
   {
        String accessEntitlements = "";

        // Type 0 gives EVERYONE; every other value gives OWN_ADMIN.
        if (type == 0)
        {
            accessEntitlements = EVERYONE;
        }
        else
        {
            accessEntitlements = OWN_ADMIN;
        }
        return createGroup(userName, password, groupName, groupDesc, accessEntitlements, year, month, day, MEMBERLIST);
        
   }

   /**
   * Establish a groups entitled with specified owner.
   * @param userName - owner username
   * @param password - owner password
   * @param groupName - name for the group
   * @param groupDesc - description for the group
   * @param accessEntitlements - what kind of group to create EVERYONE/OWN_ADMIN
   * @param year - expire year for the group
   * @param month - expire month for the group
   * @param day - expire day for the group
   * @param filterType - mode of the group to create, e.g. MEMBERLIST
   * @return ReturnCode from the group tool, or URL_ERROR.
   */
   public ReturnCode createGroup(String userName, String password, String groupName, String groupDesc, String accessEntitlements, int year, int month, int day, String filterType)
   {
       String userPass = userName + ":" + password;
       String params = "task=GoNew&";

       // URLEncoder.encode(String) uses the platform default charset.
       String encodedGN = URLEncoder.encode(groupName);

       params += "selectOn=" + encodedGN ;
       params += "&gDesc=" + URLEncoder.encode(groupDesc);
       params += "&mode=" + filterType;
       params += "&vAcc=" + accessEntitlements;
       // The expiry date goes out as given, without checks.
       params += "&Y=" + year + "&M=" + month + "&D=" + day + "&API=1";
       return executeURL(userPass, params);
   }

   /**
   * Delete a groups entitled.
   * @param userName - owner username
   * @param password - owner password
   * @param groupName - name for the group
   * @return ReturnCode from the group tool, GROUP_DOES_NOT_EXIST or URL_ERROR.
   */
   public ReturnCode deleteGroup(String userName, String password, String groupName)
   {
      String payload = "";
      String userPass = userName + ":" + password;
      // groupExist also returns false on LDAP errors, so an outage is reported as
      // GROUP_DOES_NOT_EXIST and nothing is sent.
      if (!groupExist(groupName)) return cwaapi.GROUP_DOES_NOT_EXIST;
      String encodedGN = URLEncoder.encode(groupName);
      payload = "task=GoDel&gName=" + encodedGN + "&API=1";
      return executeURL(userPass, payload);
   }

   /**
   * Add a member to group.
   * @param userName - owner username
   * @param password - owner password
   * @param groupName - name for the group
   * @param userId - e-mail address to add to the groups
   * @return ReturnCode from the group tool, NO_RECORD_ERROR, LDAP_ERROR or URL_ERROR.
   */
   public ReturnCode addMember(String userName, String password, String groupName, String userId)
   {
        return addMember(userName, password, groupName, "mail", userId);
   }


   /**
   * Add a member to group.
   * @param userName - owner username
   * @param password - owner password
   * @param groupName - name for the group
   * @param attrib - attribute to use when adding the user
   * @param attrib_value - attribute value to add to the group
   * @return ReturnCode from the group tool, NO_RECORD_ERROR, LDAP_ERROR or URL_ERROR.
   */
   public ReturnCode addMember(String userName, String password, String groupName, String attrib, String attrib_value)
   {
        return addMember(userName, password, groupName, attrib, new String[] {attrib_value});
   }


    /**
   * Add members to group.
   * @param userName - owner username
   * @param password - owner password
   * @param groupName - name for the group
   * @param attrib - attribute to use when adding the user
   * @param attrib_value - attribute values to add to the group
   * @return ReturnCode from the group tool, NO_RECORD_ERROR, LDAP_ERROR or URL_ERROR.
   */

    public ReturnCode addMember(String userName, String password, String groupName, String attrib, String[] attrib_value)
   {

       DirContext ctx = null;
       String userPass = userName + ":" + password;
       String encodedGN = URLEncoder.encode(groupName);
       // All values go into one request as repeated mebox parameters.
       String payload = "gName=" + encodedGN + "&task=Members&";
       try
       {
           ctx = getLdapConnection(bluepages_ldap_server,this.ldap_version);

           for (int i = 0; i < attrib_value.length; i++)
           {
               // Null and empty values are skipped.
               if (attrib_value[i] != null && attrib_value[i].length() > 0)
               {
                   String userid = "";
                   // Uid values are used without a lookup, so whether they exist is not checked
                   // here.
                   if (attrib.equalsIgnoreCase("uid"))
                   {
                       userid = attrib_value[i];
                   }
                   else if (attrib.equalsIgnoreCase("notesemail"))
                   {
                     String searchStr = "";
                     // A Notes-style name is rewritten to canonical form and then matched as a
                     // prefix. Examples: "A/B/C" gives "CN=A/OU=B/O=C", "A/B/C/D" gives
                     // "CN=A/OU=B/OU=C/O=D", "A/D" gives "CN=A/O=D".
                     int ouIndex = attrib_value[i].indexOf("OU=");
                     if (ouIndex < 1)
                     {
                         String tempSearchStr = "CN=" + attrib_value[i].substring(0,attrib_value[i].indexOf("/") + 1);
                         if (attrib_value[i].indexOf("/", attrib_value[i].indexOf("/") + 1) > -1)
                         {
                             tempSearchStr += "OU=" + attrib_value[i].substring(attrib_value[i].indexOf("/") + 1,attrib_value[i].indexOf("/", attrib_value[i].indexOf("/") + 1) + 1);
                             if (attrib_value[i].indexOf("/",attrib_value[i].indexOf("/") + 1) != attrib_value[i].lastIndexOf("/"))
                             {
                                 tempSearchStr += "OU=" + attrib_value[i].substring(attrib_value[i].indexOf("/", attrib_value[i].indexOf("/") + 1) + 1,attrib_value[i].lastIndexOf("/") + 1);
                             }
                             tempSearchStr += "O=" + attrib_value[i].substring(attrib_value[i].lastIndexOf("/") + 1, attrib_value[i].length());
                         }
                         else
                         {
                             tempSearchStr += "O=" + attrib_value[i].substring(attrib_value[i].indexOf("/") + 1, attrib_value[i].length());
                         }
                         searchStr = tempSearchStr;
                         // The trailing * comes after the escaped value, so it stays a wildcard.
                         userid = getAttrByFilter(ctx,"(" + attrib + "=" + escapeFilter(searchStr) + "*)", "uid");
                     }
                   }
                   else
                   {
                       userid = getAttrByFilter(ctx,"(" + attrib + "=" + escapeFilter(attrib_value[i]) + ")", "uid");
                   }
                   // A single value without a uid aborts the whole call with NO_RECORD_ERROR
                   // before anything is sent.
                   if (userid.length() < 1) return cwaapi.NO_RECORD_ERROR;
                   String encodedUID = URLEncoder.encode(userid);
                   payload = payload + "mebox=" + encodedUID + "&";
               }
           }
       }
       catch (NamingException e)
       {
          System.err.println("[cwa2] addMember: " + e );
          e.printStackTrace();
          return cwaapi.LDAP_ERROR;
       }
       finally { cleanupCtx(ctx); }
       // The last mebox parameter already ends with '&'.
       payload = payload + "Select=Add+Members&API=1";
       return executeURL(userPass, payload);
   }


    /**
   * Add members listed in a file to a group, one value per line.
   * @param userName - owner username
   * @param password - owner password
   * @param groupName - name for the group
   * @param attrib - attribute to use when the file is read
   * @param filePath - filepath to read
   * @return ReturnCode of the last request
   * 8 : File not found.
   * 9 : IO error in file.
   */
    public ReturnCode addMemberbyFile(String userName, String password, String groupName, String attrib, String filePath) throws NamingException
   {
       // Reads one value per line. Uid lines are sent one request each; other attributes are
       // looked up in OR filters of up to 50 lines, and each uid found is added with its own
       // request. LDAP errors are not caught and reach the caller.
       DirContext ctx = null;
       NamingEnumeration ne = null;
       String[] attFilter = new String[1];
       attFilter[0] = "uid";
       // An empty file returns this code-0 object, which is not the cwaapi.SUCCESS instance.
       ReturnCode loop_rc = new ReturnCode(0,"Success");
       File fileObject = new File(filePath);
       String userPass = userName + ":" + password;
       String encodedGN = URLEncoder.encode(groupName);
        FileReader filereader = null;
       try 
       {
           // A missing file gives code 8 before any connection is opened.
           filereader = new FileReader(fileObject);
       } catch (FileNotFoundException e) {
           System.err.println("[cwa2] addMemberbyFile: " + e );
           e.printStackTrace();
           return new ReturnCode(8,"File not found!");
       }
       BufferedReader buffreader = new BufferedReader(filereader);
       try
       {
           ctx = getLdapConnection(bluepages_ldap_server,this.ldap_version);
           String line = buffreader.readLine();

           if(line != null)
           {
           if (attrib.equalsIgnoreCase("uid"))
                   {
                       while(line != null)
                       {
                           String userattrib_value = line.trim();
                           // Uid lines are trimmed and encoded, one request each.
                           String payload = "gName=" + encodedGN + "&task=Members&mebox=" + URLEncoder.encode(userattrib_value) +"&Select=Add+Members&API=1";
                           // Only the last request's result is kept; earlier failures on this path
                           // are not reported.
                           loop_rc = executeURL(userPass, payload);
                           line = buffreader.readLine();
                       }
                   }
           else
           {
               while (line != null)
               {
                   // look up users in batches of 50 lines
                   String ldapFilter = "(|";
                   // A batch ends after 50 lines or at end of file.
                   for (int i=1; i<=50; i++)
                   {
                       String userattrib_value = line.trim();
                       if (attrib.equalsIgnoreCase("notesemail"))
                       {
                         String searchStr = "";
                         int ouIndex = userattrib_value.indexOf("OU=");
                         if (ouIndex < 1)
                         {
                             String tempSearchStr = "CN=" + userattrib_value.substring(0,userattrib_value.indexOf("/") + 1);
                             if (userattrib_value.indexOf("/", userattrib_value.indexOf("/") + 1) > -1)
                             {
                                 tempSearchStr += "OU=" + userattrib_value.substring(userattrib_value.indexOf("/") + 1,userattrib_value.indexOf("/", userattrib_value.indexOf("/") + 1) + 1);
                                 if (userattrib_value.indexOf("/",userattrib_value.indexOf("/") + 1) != userattrib_value.lastIndexOf("/"))
                                 {
                                     tempSearchStr += "OU=" + userattrib_value.substring(userattrib_value.indexOf("/", userattrib_value.indexOf("/") + 1) + 1,userattrib_value.lastIndexOf("/") + 1);
                                 }
                             }
                             tempSearchStr += "O=" + userattrib_value.substring(userattrib_value.lastIndexOf("/") + 1, userattrib_value.length());
                             searchStr = tempSearchStr;
                             ldapFilter = ldapFilter + "(" + attrib + "=" + escapeFilter(searchStr) + "*)";
                         }
                       }
                       else { ldapFilter = ldapFilter + "(" + attrib + "=" + escapeFilter(userattrib_value) + ")"; }
                       line = buffreader.readLine();
                       if (line == null)
                       {
                           break;
                       }
                   }
                   if (ldapFilter.length() > 2)
                   {
                       String filter = ldapFilter + ")";
                       System.out.println(filter);
                       // Lines that match no entry are skipped silently; a line that matches
                       // several entries adds each of them.
                       ne = getNEAttrByFilter(ctx,filter, SEARCH_BASE,attFilter);
                       if (ne != null)
                       {
                           while (ne.hasMore())
                           {
                               SearchResult sResult = (SearchResult)ne.next();
                               Attributes att = sResult.getAttributes();
                               Attribute attru = att.get("uid");
                               if (attru != null)
                               {
                                   String payload ="gName=" + encodedGN + "&task=Members&mebox=" + URLEncoder.encode((String)attru.get()) +"&Select=Add+Members&API=1";
                                   loop_rc = executeURL(userPass,payload);
                               }
                               // Failures on this path are printed, and only the last request's
                               // code is returned.
                               if(loop_rc.getCode() != 0)
                               {
                                   System.out.println("Failed to add this person:" + attru.get());
                                   System.out.println(loop_rc.getMessage());
                               }
                           }
                       }
                   }
               }
           }
          }
       }
       catch (IOException e)
       {
          System.err.println("[cwa2] addMemberbyFile: " + e );
          e.printStackTrace();
          return new ReturnCode(9,"IO Error in file!");
       }
       finally { cleanupNamingEnum(ne); cleanupCtx(ctx); try { buffreader.close(); } catch (IOException e) { } }
       // Code of the last request sent, or code 0 when no request was sent.
       return loop_rc;
   }

   /**
   * Add a subgroup to group.
   * @param userName - owner username
   * @param password - owner password
   * @param groupName - name for the group
   * @param subgroupName - name for the subgroup to add to the group
   * @return ReturnCode from the group tool, or URL_ERROR.
   */
    public ReturnCode addSubGroup(String userName, String password, String groupName, String subgroupName)
   {
       String userPass = userName + ":" + password;
       String payload = "";
       String encodedGN = URLEncoder.encode(groupName);
       String encodedUID = URLEncoder.encode(subgroupName);
       // Subgroups go in mgbox, members in mebox; the subgroup name is not checked in LDAP.
       payload = "gName=" + encodedGN + "&task=Members&mgbox=" + encodedUID +"&Select=Add+Members&API=1";
       return executeURL(userPass, payload);
   }

    /**
   * Delete a subgroup from group.
   * @param userName - owner username
   * @param password - owner password
   * @param groupName - name for the group
   * @param subgroupName - name for the subgroup to remove from the group
   * @return ReturnCode from the group tool, or URL_ERROR.
   */
   public ReturnCode removeSubGroup(String userName, String password, String groupName, String subgroupName)
   {
       String userPass = userName + ":" + password;
       String payload = "";
       String encodedGN = URLEncoder.encode(groupName);
       String encodedUID = URLEncoder.encode(subgroupName);
       // Removal uses the DelMem task with the subgroup in mgbox.
       payload = "Delete=Delete+Checked&gName=" + encodedGN + "&task=DelMem&mgbox=" + encodedUID +"&API=1";
       return executeURL(userPass, payload);
   }

   /**
   * Remove a member from a group.
   * @param userName - owner username
   * @param password - owner password
   * @param groupName - name for the group
   * @param userId - e-mail address to remove from the group
   * @return ReturnCode from the group tool, NO_RECORD_ERROR, LDAP_ERROR or URL_ERROR.
   */
   public ReturnCode removeMember(String userName, String password, String groupName, String userId)
   {
        return removeMember(userName, password, groupName, "mail", userId);
   }

   /**
   * Remove a member from a group.
   * @param userName - owner username
   * @param password - owner password
   * @param groupName - name for the group
   * @param attrib - attribute used to find the user
   * @param attrib_value - attribute value of the user to remove
   * @return ReturnCode from the group tool, NO_RECORD_ERROR, LDAP_ERROR or URL_ERROR.
   */
   public ReturnCode removeMember(String userName, String password, String groupName, String attrib, String attrib_value)
   {
        return removeMember(userName, password, groupName, attrib, new String[] {attrib_value});
   }

   /**
   * Remove members from a group.
   * @param userName - owner username
   * @param password - owner password
   * @param groupName - name for the group
   * @param attrib - attribute used to find the users
   * @param attrib_value - attribute values of the users to remove
   * @return ReturnCode from the group tool, NO_RECORD_ERROR, LDAP_ERROR or URL_ERROR.
   */
   public ReturnCode removeMember(String userName, String password, String groupName, String attrib, String[] attrib_value)
   {

       DirContext ctx = null;
       String userPass = userName + ":" + password;
       String payload = "";
       String encodedGN = URLEncoder.encode(groupName);
       // Same lookup rules as addMember; all users go in one DelMem request.
       payload = "Delete=Delete+Checked&gName=" + encodedGN + "&task=DelMem&";
       try
       {
           ctx = getLdapConnection(bluepages_ldap_server,this.ldap_version);

           for (int i = 0; i < attrib_value.length; i++)
           {
               if (attrib_value[i] != null && attrib_value[i].length() > 0)
               {
                   String userid = "";
                   if (attrib.equalsIgnoreCase("uid"))
                   {
                       userid = attrib_value[i];
                   }
                   else if (attrib.equalsIgnoreCase("notesemail"))
                   {
                     String searchStr = "";
                     int ouIndex = attrib_value[i].indexOf("OU=");
                     if (ouIndex < 1)
                     {
                         String tempSearchStr = "CN=" + attrib_value[i].substring(0,attrib_value[i].indexOf("/") + 1);
                         if (attrib_value[i].indexOf("/", attrib_value[i].indexOf("/") + 1) > -1)
                         {
                             tempSearchStr += "OU=" + attrib_value[i].substring(attrib_value[i].indexOf("/") + 1,attrib_value[i].indexOf("/", attrib_value[i].indexOf("/") + 1) + 1);
                             if (attrib_value[i].indexOf("/",attrib_value[i].indexOf("/") + 1) != attrib_value[i].lastIndexOf("/"))
                             {
                                 tempSearchStr += "OU=" + attrib_value[i].substring(attrib_value[i].indexOf("/", attrib_value[i].indexOf("/") + 1) + 1,attrib_value[i].lastIndexOf("/") + 1);
                             }
                             tempSearchStr += "O=" + attrib_value[i].substring(attrib_value[i].lastIndexOf("/") + 1, attrib_value[i].length());
                         }
                         else
                         {
                             tempSearchStr += "O=" + attrib_value[i].substring(attrib_value[i].indexOf("/") + 1, attrib_value[i].length());
                         }
                         searchStr = tempSearchStr;
                         userid = getAttrByFilter(ctx,"(" + attrib + "=" + escapeFilter(searchStr) + "*)", "uid");
                     }
                   }
                   else
                   {
                       userid = getAttrByFilter(ctx,"(" + attrib + "=" + escapeFilter(attrib_value[i]) + ")", "uid");
                   }
                   // One unresolved value aborts the call before any request.
                   if (userid.length() < 1) return cwaapi.NO_RECORD_ERROR;
                   String encodedUID = URLEncoder.encode(userid);
                   payload = payload + "mebox=" + encodedUID + "&";
               }
           }
       }
       catch (NamingException e)
       {
          System.err.println("[cwa2] removeMember: " + e );
          e.printStackTrace();
          return cwaapi.LDAP_ERROR;
       }
       finally { cleanupCtx(ctx); }
       payload = payload + "API=1";
       return executeURL(userPass, payload);
   }


    /**
   * Add a administrator to a group.
   * @param userName - owner username
   * @param password - owner password
   * @param groupName - name for the group
   * @param userId - e-mail address to add to the admins
   * @return ReturnCode from the group tool, NO_RECORD_ERROR, LDAP_ERROR or URL_ERROR.
   */
   public ReturnCode addAdmin(String userName, String password, String groupName, String userId)
   {
      return addAdmin(userName, password, groupName, "mail", userId);
   }

    /**
   * Add a administrator to a group.
   * @param userName - owner username
   * @param password - owner password
   * @param groupName - name for the group
   * @param attrib - attribute used to find the user
   * @param attrib_value - attribute value of the user to add to the admins
   * @return ReturnCode from the group tool, NO_RECORD_ERROR, LDAP_ERROR or URL_ERROR.
   */
   public ReturnCode addAdmin(String userName, String password, String groupName, String attrib, String attrib_value)
   {
      return addAdmin(userName, password, groupName, attrib, new String[] {attrib_value});
   }

   /**
   * Add administrators to a group.
   * @param userName - owner username
   * @param password - owner password
   * @param groupName - name for the group
   * @param attrib - attribute used to find the users
   * @param attrib_value - attribute values of the users to add to the admins
   * @return ReturnCode from the group tool, NO_RECORD_ERROR, LDAP_ERROR or URL_ERROR.
   */
   public ReturnCode addAdmin(String userName, String password, String groupName, String attrib, String[] attrib_value)
   {
       DirContext ctx = null;
       String userPass = userName + ":" + password;
       String payload = "";
       String encodedGN = URLEncoder.encode(groupName);
       // Same lookup rules as addMember, sent with the Administrators task.
       payload = "gName=" + encodedGN + "&task=Administrators&";
       try
       {
           ctx = getLdapConnection(bluepages_ldap_server,this.ldap_version);

           for (int i = 0; i < attrib_value.length; i++)
           {
               if (attrib_value[i] != null && attrib_value[i].length() > 0)
               {
                   String userid = "";
                   if (attrib.equalsIgnoreCase("uid"))
                   {
                       userid = attrib_value[i];
                   }
                   else if (attrib.equalsIgnoreCase("notesemail"))
                   {
                     String searchStr = "";
                     int ouIndex = attrib_value[i].indexOf("OU=");
                     if (ouIndex < 1)
                     {
                         String tempSearchStr = "CN=" + attrib_value[i].substring(0,attrib_value[i].indexOf("/") + 1);
                         if (attrib_value[i].indexOf("/", attrib_value[i].indexOf("/") + 1) > -1)
                         {
                             tempSearchStr += "OU=" + attrib_value[i].substring(attrib_value[i].indexOf("/") + 1,attrib_value[i].indexOf("/", attrib_value[i].indexOf("/") + 1) + 1);
                             if (attrib_value[i].indexOf("/",attrib_value[i].indexOf("/") + 1) != attrib_value[i].lastIndexOf("/"))
                             {
                                 tempSearchStr += "OU=" + attrib_value[i].substring(attrib_value[i].indexOf("/", attrib_value[i].indexOf("/") + 1) + 1,attrib_value[i].lastIndexOf("/") + 1);
                             }
                             tempSearchStr += "O=" + attrib_value[i].substring(attrib_value[i].lastIndexOf("/") + 1, attrib_value[i].length());
                         }
                         else
                         {
                             tempSearchStr += "O=" + attrib_value[i].substring(attrib_value[i].indexOf("/") + 1, attrib_value[i].length());
                         }
                         searchStr = tempSearchStr;
                         userid = getAttrByFilter(ctx,"(" + attrib + "=" + escapeFilter(searchStr) + "*)", "uid");
                     }
                   }
                   else
                   {
                       userid = getAttrByFilter(ctx,"(" + attrib + "=" + escapeFilter(attrib_value[i]) + ")", "uid");
                   }
                   if (userid.length() < 1) return cwaapi.NO_RECORD_ERROR;
                   String encodedUID = URLEncoder.encode(userid);
                   payload = payload + "mebox=" + encodedUID + "&";
               }
           }
       }
       catch (NamingException e)
       {
          System.err.println("[cwa2] addAdmin: " + e );
          e.printStackTrace();
          return cwaapi.LDAP_ERROR;
       }
       finally { cleanupCtx(ctx); }
       payload = payload + "&Submit=Add+Administrators&API=1";
       return executeURL(userPass, payload);
   }

   /**
   * Remove a administrator from a group.
   * @param userName - owner username
   * @param password - owner password
   * @param groupName - name for the group
   * @param userId - e-mail address of the admin to remove
   * @return ReturnCode from the group tool, NO_RECORD_ERROR, LDAP_ERROR or URL_ERROR.
   */
   public ReturnCode removeAdmin(String userName, String password, String groupName, String userId)
   {
      return removeAdmin(userName, password, groupName, "mail", userId);
   }

     /**
   * Remove a administrator from a group.
   * @param userName - owner username
   * @param password - owner password
   * @param groupName - name for the group
   * @param attrib - attribute used to find the user
   * @param attrib_value - attribute value of the admin to remove
   * @return ReturnCode from the group tool, NO_RECORD_ERROR, LDAP_ERROR or URL_ERROR.
   */
   public ReturnCode removeAdmin(String userName, String password, String groupName, String attrib, String attrib_value)
   {
      return removeAdmin(userName, password, groupName, attrib, new String[] {attrib_value});
   }

   /**
   * Remove administrators from a group.
   * @param userName - owner username
   * @param password - owner password
   * @param groupName - name for the group
   * @param attrib - attribute used to find the users
   * @param attrib_value - attribute values of the admins to remove
   * @return ReturnCode from the group tool, NO_RECORD_ERROR, LDAP_ERROR or URL_ERROR.
   */
   public ReturnCode removeAdmin(String userName, String password, String groupName, String attrib, String[] attrib_value)
   {
       DirContext ctx = null;
       String userPass = userName + ":" + password;
       String payload = "";
       String encodedGN = URLEncoder.encode(groupName);
       // Same lookup rules as addMember, sent with the DelAdm task.
       payload = "gName=" + encodedGN + "&task=DelAdm&";
       try
       {
           ctx = getLdapConnection(bluepages_ldap_server,this.ldap_version);

           for (int i = 0; i < attrib_value.length; i++)
           {
               if (attrib_value[i] != null && attrib_value[i].length() > 0)
               {
                   String userid = "";
                   if (attrib.equalsIgnoreCase("uid"))
                   {
                       userid = attrib_value[i];
                   }
                   else if (attrib.equalsIgnoreCase("notesemail"))
                   {
                     String searchStr = "";
                     int ouIndex = attrib_value[i].indexOf("OU=");
                     if (ouIndex < 1)
                     {
                         String tempSearchStr = "CN=" + attrib_value[i].substring(0,attrib_value[i].indexOf("/") + 1);
                         if (attrib_value[i].indexOf("/", attrib_value[i].indexOf("/") + 1) > -1)
                         {
                             tempSearchStr += "OU=" + attrib_value[i].substring(attrib_value[i].indexOf("/") + 1,attrib_value[i].indexOf("/", attrib_value[i].indexOf("/") + 1) + 1);
                             if (attrib_value[i].indexOf("/",attrib_value[i].indexOf("/") + 1) != attrib_value[i].lastIndexOf("/"))
                             {
                                 tempSearchStr += "OU=" + attrib_value[i].substring(attrib_value[i].indexOf("/", attrib_value[i].indexOf("/") + 1) + 1,attrib_value[i].lastIndexOf("/") + 1);
                             }
                             tempSearchStr += "O=" + attrib_value[i].substring(attrib_value[i].lastIndexOf("/") + 1, attrib_value[i].length());
                         }
                         else
                         {
                             tempSearchStr += "O=" + attrib_value[i].substring(attrib_value[i].indexOf("/") + 1, attrib_value[i].length());
                         }
                         searchStr = tempSearchStr;
                         userid = getAttrByFilter(ctx,"(" + attrib + "=" + escapeFilter(searchStr) + "*)", "uid");
                     }
                   }
                   else
                   {
                       userid = getAttrByFilter(ctx,"(" + attrib + "=" + escapeFilter(attrib_value[i]) + ")", "uid");
                   }
                   if (userid.length() < 1) return cwaapi.NO_RECORD_ERROR;
                   String encodedUID = URLEncoder.encode(userid);
                   payload = payload + "mebox=" + encodedUID + "&";
               }
           }
       }
       catch (NamingException e)
       {
          System.err.println("[cwa2] removeAdmin: " + e );
          e.printStackTrace();
          return cwaapi.LDAP_ERROR ;
       }
       finally { cleanupCtx(ctx); }
       payload = payload + "&API=1";
       return executeURL(userPass, payload);
   }

   /**
   * Change the owner of a group entitled.
   * @param userName - owner username
   * @param password - owner password
   * @param groupName - name for the group
   * @param attrib - attribute used to find the new owner
   * @param attrib_value - attribute value of the new owner
   * @return ReturnCode from the group tool, NO_RECORD_ERROR, LDAP_ERROR or URL_ERROR.
   */
   public ReturnCode changeOwner(String userName, String password, String groupName, String attrib, String attrib_value)
   {
        // Resolves one user as addMember does and sends the GoCO task with that uid.
        DirContext ctx = null;
        String userPass = userName + ":" + password;
        String payload = "";
        String encodedGN = URLEncoder.encode(groupName);
        // Every path through the try either assigns encodedUID or returns, which is why it can be
        // used below without an initial value.
        String encodedUID;
        String userid = "";
   
        try
        {
            ctx = getLdapConnection(bluepages_ldap_server,this.ldap_version);

            if (attrib.equalsIgnoreCase("uid"))
            {
               userid = attrib_value;
            }
            else if (attrib.equalsIgnoreCase("notesemail"))
            {
                String searchStr = "";
                int ouIndex = attrib_value.indexOf("OU=");
                if (ouIndex < 1)
                {
                    String tempSearchStr = "CN=" + attrib_value.substring(0,attrib_value.indexOf("/") + 1);
                    if (attrib_value.indexOf("/", attrib_value.indexOf("/") + 1) > -1)
                    {
                        tempSearchStr += "OU=" + attrib_value.substring(attrib_value.indexOf("/") + 1,attrib_value.indexOf("/", attrib_value.indexOf("/") + 1) + 1);
                        if (attrib_value.indexOf("/",attrib_value.indexOf("/") + 1) != attrib_value.lastIndexOf("/"))
                        {
                             tempSearchStr += "OU=" + attrib_value.substring(attrib_value.indexOf("/", attrib_value.indexOf("/") + 1) + 1,attrib_value.lastIndexOf("/") + 1);
                        }
                        tempSearchStr += "O=" + attrib_value.substring(attrib_value.lastIndexOf("/") + 1, attrib_value.length());
                    }
                    else
                    {
                        tempSearchStr += "O=" + attrib_value.substring(attrib_value.indexOf("/") + 1, attrib_value.length());
                    }
                    searchStr = tempSearchStr;
                    userid = getAttrByFilter(ctx,"(" + attrib + "=" + escapeFilter(searchStr) + "*)", "uid");
                }
            }
            else
            {
                userid = getAttrByFilter(ctx,"(" + attrib + "=" + escapeFilter(attrib_value) + ")", "uid");
            }

            if (userid.length() < 1) return cwaapi.NO_RECORD_ERROR;
            encodedUID = URLEncoder.encode(userid);
        }
        catch (NamingException e)
        {
            System.err.println("[cwa2] changeOwner: " + e );
            e.printStackTrace();
            return cwaapi.LDAP_ERROR ;
        }
        finally { cleanupCtx(ctx); }
        payload = "gName=" + encodedGN + "&task=GoCO&mebox=" + encodedUID + "&API=1";
        return executeURL(userPass, payload);
   }

      /**
   * Change filter for a group entitled.
   * @param userName - owner username
   * @param password - owner password
   * @param groupName - name for the group
   * @param callupname - value of callupname
   * @param employeetype - value of employeetype
   * @param notesemail - value of notesemail
   * @param mail - value of mail
   * @param ismanager - value of ismanager
   * @param employeeserialnumber - value of employeeserialnumber
   * @param workloc - value of workloc
   * @param employeecountrycode - value of employeecountrycode
   * @param directoryalias - value of directoryalias
   * @param dept - value of dept
   * @param div - value of div
   * @return ReturnCode from the group tool, or URL_ERROR.
   */
   public ReturnCode changeFilter(String userName, String password, String groupName, String callupname, String employeetype, String notesemail, String mail, String ismanager, String employeeserialnumber, String workloc, String employeecountrycode, String directoryalias, String dept, String div)
   {
        String userPass = userName + ":" + password;
        String payload = "";
        String encodedGN = URLEncoder.encode(groupName);


        // Only non-null, non-empty fields are sent, each URL-encoded.
        payload = "gName=" + encodedGN + "&task=GoCf&Save=Build";
        if (callupname != null && callupname.length() > 0)
        {
            payload += "&callupname=" + URLEncoder.encode(callupname);
        }

            if (employeetype != null && employeetype.length() > 0)
        {
            payload += "&employeetype=" + URLEncoder.encode(employeetype);
        }

        if (notesemail != null && notesemail.length() > 0)
        {
            payload += "&notesemail=" + URLEncoder.encode(notesemail);
        }

        if (mail != null && mail.length() > 0)
        {
            payload += "&mail=" + URLEncoder.encode(mail);
        }

        if (ismanager != null && ismanager.length() > 0)
        {
            payload += "&ismanager=" + URLEncoder.encode(ismanager);
        }

        if (employeeserialnumber != null && employeeserialnumber.length() > 0)
        {
            payload += "&employeeserialnumber=" + URLEncoder.encode(employeeserialnumber);
        }

        if (workloc != null && workloc.length() > 0)
        {
            payload += "&workloc=" + URLEncoder.encode(workloc);
        }

        if (employeecountrycode != null && employeecountrycode.length() > 0)
        {
            payload += "&employeecountrycode=" + URLEncoder.encode(employeecountrycode);
        }

        if (directoryalias != null && directoryalias.length() > 0)
        {
            payload += "&directoryalias=" + URLEncoder.encode(directoryalias);
        }

        if (dept != null && dept.length() > 0)
        {
            payload += "&dept=" + URLEncoder.encode(dept);
        }

        if (div != null && div.length() > 0)
        {
            payload += "&div=" + URLEncoder.encode(div);
        }

        payload += "&API=1";
        return executeURL(userPass, payload);
   }

   /**
   * Change filter for a group entitled.
   * @param userName - owner username
   * @param password - owner password
   * @param groupName - name for the group
   * @param ldapFilter - ldap filter string
   * @return ReturnCode from the group tool, or URL_ERROR.
   */
   public ReturnCode changeFilter(String userName, String password, String groupName, String ldapFilter)
   {
        String userPass = userName + ":" + password;
        String payload = "";
        String encodedGN = URLEncoder.encode(groupName);


        // A null filter sends the request without an ldapfilter parameter.
        payload = "gName=" + encodedGN + "&task=GoCf&Save=ldapfilter";
        if (ldapFilter != null)
        {

            payload += "&ldapfilter=" + URLEncoder.encode(ldapFilter);
        }

        payload += "&API=1";
        return executeURL(userPass, payload);
   }

   /**
   * Change Characteristics for a group entitled.
   * @param userName - owner username
   * @param password - owner password
   * @param groupName - name for the group
   * @param selectOn - what the group is selected upon, this is the
   *                   text entered into the input box.
   * @param description - group description
   * @param access - access entitlement: EVERYONE or OWN_ADMIN
   * @param year - expire year for the group
   * @param month - expire month for the group
   * @param day - expire day for the group
   * @return ReturnCode from the group tool, or URL_ERROR.
   */
    public ReturnCode changeCharacteristics(String userName, String password, String groupName, String selectOn, String description, String access, int year, int month, int day)
   {
        String userPass = userName + ":" + password;
        String payload = "";
        String encodedGN = URLEncoder.encode(groupName);
        String encodeValue;

        // Null fields are not sent.
        payload = "gName=" + encodedGN + "&task=GoCc";

        if (selectOn != null)
        {
            encodeValue = URLEncoder.encode(selectOn);
            payload += "&selectOn=" + encodeValue;
        }

            if (description != null)
        {
            encodeValue = URLEncoder.encode(description);
            payload += "&gDesc=" + encodeValue;
        }

            if (access != null)
            {
               // Matched ignoring case; any other access value sends nothing. EVERYONE has no
               // reserved characters, and the "/" in OWN_ADMIN is encoded.
               if (access.equalsIgnoreCase(EVERYONE)) payload += "&vAcc=" + EVERYONE;
               else if (access.equalsIgnoreCase(OWN_ADMIN)) payload += "&vAcc=" + URLEncoder.encode(OWN_ADMIN);
            }

        // The date is sent only when all three parts pass these checks; a year of 2000 drops it.
        if (year > 2000 && month > 0 && day > 0)
        {
            payload += "&Y=" + year + "&M=" + month + "&D=" + day;
        }
        payload += "&API=1";
        return executeURL(userPass, payload);
   }

   /**
   * Determines if a group exist.
   * @param group - group name
   * @return boolean
   */
   public boolean groupExist(String group)
   {
     // Searches the metadata base by cn and returns true if any entry matches. Every LDAP error
     // gives false, whatever its message.
     DirContext ctx = null;
     NamingEnumeration ne = null;
     try {
         String[] attrs = {"cn"};
         String filter = "(cn=" + escapeFilter(group) + ")";
         SearchControls ctls = new SearchControls();
         ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
         ctls.setReturningAttributes(attrs);
         ctls.setTimeLimit(SEARCHTIMELIMIT);
         ctx = getLdapConnection(bluegroups_ldap_server,this.ldap_version);
         ne = ctx.search(METADATA_BASE, filter, ctls);

         if (ne.hasMore())
         {
             return true;
         }
         else
         {
             return false;
         }
     }
     catch (NamingException e)
     {
        System.err.println("[cwa2] groupExist: " + e );
        e.printStackTrace();
        if(e.getMessage().equals("java.util.NoSuchElementException")) return false;
         else{
             return false;
         }
     }
     finally { cleanupNamingEnum(ne); cleanupCtx(ctx); }
     
   }

   /**
   * Checks if supplied e-mail address or uid is an administrator of specified group.
   * @param user - E-mail address or uid to check.
   * @param group - group name.
   * @return boolean
   * true is group admin,  false is NOT group ADMIN
   */
   public boolean isGroupAdmin(String user, String group)
   {
     // Two steps on separate connections: find the user's dn on the pages server, then look for a
     // metadata entry with that cn and the dn in admin. Any failure gives false.
     DirContext ctx = null;
	 String userdn = null;
     try{
       ctx = getLdapConnection(bluepages_ldap_server,this.ldap_version);

       // An '@' after the first character selects a mail lookup; anything else is taken as a uid.
       if(user.indexOf("@")>0){
       	userdn = getDNByFilter(ctx,"(mail="+escapeFilter(user)+")");
       }
	   else{
               userdn = getDNByFilter(ctx,"(uid="+escapeFilter(user)+")");
       }		

       if(userdn == null || userdn.length() == 0) return false;
	
	}catch (NamingException e){
        if (!e.getMessage().equalsIgnoreCase("java.util.NoSuchElementException"))
	   {
		   System.err.println ("[cwa2] isGroupAdmin: " + e );
		   e.printStackTrace();
	   }
	   return false;
	}finally { cleanupCtx(ctx); }
	  
         DirContext ctxGroups = null;
         NamingEnumeration ne = null;
         try {
             String[] attrs = {"cn"};
             // Backslashes in the dn are written as \5c for the filter.
             String filter = "(&(cn=" + escapeFilter(group) + ")" + "(admin=" + substitute(userdn, "\\", "\\5c") + "))";
             SearchControls ctls = new SearchControls();
             ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
             ctls.setReturningAttributes(attrs);
             ctls.setTimeLimit(SEARCHTIMELIMIT);
             ctxGroups = getLdapConnection(bluegroups_ldap_server,this.ldap_version);
             ne = ctxGroups.search(METADATA_BASE, filter, ctls);

             if (ne.hasMore())
             {
                 return true;
             }
             else
             {
                 return false;
             }
         }
         catch (NamingException e)
         {
             String err = e.getMessage();
             if(!err.equals("java.util.NoSuchElementException")){
                 System.err.println ("[cwa2] isGroupAdmin: " + e );
                 e.printStackTrace();
                 return false;
             } else return false;
         }
         finally { cleanupNamingEnum(ne); cleanupCtx(ctxGroups); }
     
   }

}
