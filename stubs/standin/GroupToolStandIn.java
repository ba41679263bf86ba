/*
 * Stand-in for the web group tool that cwa2's executeURL posts to, which can't be had here: an
 * HTTP server on a loopback port that applies each form to the directory stand-in's data, so that
 * cwa2's own reads show the change. The first byte of each reply is the status: 0 done, 1 not
 * authorized, 2 a group made in filter mode, 3 no members or filters given, 4 an error followed
 * by its message.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class GroupToolStandIn {

   public static final int PORT = 8389;
   public static final String URL = "http://localhost:" + PORT + "/groups";

   // Where the tool keeps people and groups: cwa2's default bases.
   static final String PEOPLE = "ou=bluepages,o=ibm.com";
   static final String MEMBERLIST = "ou=memberlist,ou=ibmgroups,o=ibm.com";
   static final String METADATA = "ou=metadata,ou=ibmgroups,o=ibm.com";

   // The fields that a built filter (task GoCf, Save=Build) may test.
   static final String[] FIELDS = {"callupname", "employeetype", "notesemail", "mail", "ismanager",
         "employeeserialnumber", "workloc", "employeecountrycode", "directoryalias", "dept", "div"};

   private final InMemoryDirectoryServer directory;

   private GroupToolStandIn(InMemoryDirectoryServer directory)
   {
      this.directory = directory;
   }

   /**
    * Serves the tool on the loopback port, applying each request to directory.
    */
   public static HttpServer start(InMemoryDirectoryServer directory, int port) throws IOException
   {
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext("/", new GroupToolStandIn(directory)::handle);
      server.start();
      return server;
   }

   private void handle(HttpExchange exchange) throws IOException
   {
      // A request without a form, such as executeURL's first one, only finds the tool up.
      String reply = "0";
      if ("POST".equals(exchange.getRequestMethod()))
      {
         try
         {
            reply = apply(exchange.getRequestHeaders().getFirst("Authorization"),
                  readForm(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
         }
         catch (LDAPException | IllegalArgumentException e)
         {
            reply = "4 " + e.getMessage();
         }
      }
      byte[] body = reply.getBytes(UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
   }

   private static Map<String, List<String>> readForm(String body)
   {
      Map<String, List<String>> form = new HashMap<>();
      for (String pair : body.split("&"))
      {
         int eq = pair.indexOf('=');
         if (eq > 0)
            form.computeIfAbsent(pair.substring(0, eq), k -> new ArrayList<>())
                  .add(URLDecoder.decode(pair.substring(eq + 1), UTF_8));
      }
      return form;
   }

   private static String first(Map<String, List<String>> form, String key)
   {
      List<String> values = form.get(key);
      return values == null ? null : values.get(0);
   }

   private String apply(String authorization, Map<String, List<String>> form) throws LDAPException
   {
      String caller = callerDN(authorization);
      if (caller == null) return "1";
      String task = String.valueOf(first(form, "task"));
      if (task.equals("GoNew")) return create(caller, form);

      String name = first(form, "gName");
      Entry group = name == null ? null : directory.getEntry(groupDN(name, MEMBERLIST));
      if (group == null) return "4 No group named " + name;
      Entry metadata = directory.getEntry(groupDN(name, METADATA));
      if (metadata == null || !metadata.hasAttributeValue("admin", caller)) return "1";

      switch (task)
      {
         case "GoDel":
            directory.delete(group.getDN());
            directory.delete(metadata.getDN());
            return "0";
         case "Members":
            return changeMembers(group, form, ModificationType.ADD);
         case "DelMem":
            return changeMembers(group, form, ModificationType.DELETE);
         case "Administrators":
            return changeAdmins(metadata, form, ModificationType.ADD);
         case "DelAdm":
            return changeAdmins(metadata, form, ModificationType.DELETE);
         case "GoCO":
            if (first(form, "mebox") == null) return "3";
            directory.modify(group.getDN(),
                  new Modification(ModificationType.REPLACE, "owner", personDN(first(form, "mebox"))));
            return "0";
         case "GoCf":
            return changeFilter(group, form);
         case "GoCc":
            return changeCharacteristics(group.getDN(), form);
         default:
            return "4 Unknown task " + task;
      }
   }

   // The dn of the person whose mail and password are the Basic credential, or null.
   private String callerDN(String authorization) throws LDAPException
   {
      if (authorization == null || !authorization.startsWith("Basic ")) return null;
      String userPass = new String(Base64.getDecoder().decode(authorization.substring(6)), UTF_8);
      int colon = userPass.indexOf(':');
      if (colon < 0) return null;
      SearchResultEntry person = directory.searchForEntry(PEOPLE, SearchScope.SUB,
            Filter.createEqualityFilter("mail", userPass.substring(0, colon)));
      if (person == null) return null;
      try (LDAPConnection connection = directory.getConnection())
      {
         connection.bind(person.getDN(), userPass.substring(colon + 1));
         return person.getDN();
      }
      catch (LDAPException e)
      {
         return null;
      }
   }

   private static String groupDN(String name, String base)
   {
      return new RDN("cn", name) + "," + base;
   }

   private String personDN(String uid) throws LDAPException
   {
      SearchResultEntry person = directory.searchForEntry(PEOPLE, SearchScope.SUB,
            Filter.createEqualityFilter("uid", uid));
      if (person == null) throw new LDAPException(ResultCode.NO_SUCH_OBJECT, "No person with uid " + uid);
      return person.getDN();
   }

   private String create(String caller, Map<String, List<String>> form) throws LDAPException
   {
      String name = first(form, "selectOn");
      if (name == null || name.isEmpty()) return "4 No group name given";
      String dn = groupDN(name, MEMBERLIST);
      if (directory.getEntry(dn) != null) return "4 Group " + name + " exists already";
      String mode = first(form, "mode");
      directory.add(new Entry(dn,
            new Attribute("objectClass", "groupOfUniqueNames"),
            new Attribute("cn", name),
            new Attribute("owner", caller),
            new Attribute("mode", mode == null ? "members" : mode)));
      directory.add(new Entry(groupDN(name, METADATA),
            new Attribute("objectClass", "extensibleObject"),
            new Attribute("cn", name),
            new Attribute("admin", caller)));
      return changeCharacteristics(dn, form);
   }

   private String changeMembers(Entry group, Map<String, List<String>> form, ModificationType type)
         throws LDAPException
   {
      if ("filter".equals(group.getAttributeValue("mode"))) return "2";
      List<Modification> changes = new ArrayList<>();
      for (String uid : form.getOrDefault("mebox", List.of()))
         changes.add(new Modification(type, "uniquemember", personDN(uid)));
      for (String subgroup : form.getOrDefault("mgbox", List.of()))
      {
         String dn = groupDN(subgroup, MEMBERLIST);
         if (directory.getEntry(dn) == null) return "4 No group named " + subgroup;
         changes.add(new Modification(type, "uniquegroup", dn));
      }
      if (changes.isEmpty()) return "3";
      directory.modify(group.getDN(), changes);
      return "0";
   }

   private String changeAdmins(Entry metadata, Map<String, List<String>> form, ModificationType type)
         throws LDAPException
   {
      List<Modification> changes = new ArrayList<>();
      for (String uid : form.getOrDefault("mebox", List.of()))
         changes.add(new Modification(type, "admin", personDN(uid)));
      if (changes.isEmpty()) return "3";
      directory.modify(metadata.getDN(), changes);
      return "0";
   }

   // The group's members become the people that the given filter selects.
   private String changeFilter(Entry group, Map<String, List<String>> form) throws LDAPException
   {
      Filter filter;
      if ("ldapfilter".equals(first(form, "Save")))
      {
         String text = first(form, "ldapfilter");
         if (text == null || text.isEmpty()) return "3";
         filter = Filter.create(text);
      }
      else
      {
         List<Filter> terms = new ArrayList<>();
         for (String field : FIELDS)
            if (first(form, field) != null) terms.add(Filter.createEqualityFilter(field, first(form, field)));
         if (terms.isEmpty()) return "3";
         filter = Filter.createANDFilter(terms);
      }
      List<String> members = new ArrayList<>();
      for (SearchResultEntry person : directory.search(PEOPLE, SearchScope.SUB, filter).getSearchEntries())
         members.add(person.getDN());
      directory.modify(group.getDN(), new Modification(ModificationType.REPLACE, "uniquemember",
            members.toArray(new String[0])));
      return "0";
   }

   // Description, selectOn, access and expiry, each where the form gives it.
   private String changeCharacteristics(String dn, Map<String, List<String>> form) throws LDAPException
   {
      List<Modification> changes = new ArrayList<>();
      String[][] fields = {{"gDesc", "description"}, {"selectOn", "selectOn"}, {"vAcc", "access"}};
      for (String[] field : fields)
         if (first(form, field[0]) != null)
            changes.add(new Modification(ModificationType.REPLACE, field[1], first(form, field[0])));
      if (first(form, "Y") != null)
         changes.add(new Modification(ModificationType.REPLACE, "expiry",
               first(form, "Y") + "-" + first(form, "M") + "-" + first(form, "D")));
      if (!changes.isEmpty()) directory.modify(dn, changes);
      return "0";
   }
}
