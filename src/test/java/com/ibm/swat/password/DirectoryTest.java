/*
 * Exercises cwa2's read-only calls against the directory that StandIns starts once per JVM:
 * authentication, membership checks with a nested-group depth, listings of members, admins and
 * subgroups, reverse lookups, and existence and admin checks. Each test gets a new cwa2 from
 * connect, and none of these calls change the directory data. Expected results are compared with
 * assertSame, so the tests require cwa2 to return the shared cwaapi constants themselves, not
 * equal copies.
 */
package com.ibm.swat.password;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.naming.NamingException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/*
 * The directory calls of cwa2 against the directory stand-in and its sample data: team holds ann
 * and bob and nests lab (cat), which nests corelab (eve); dan is in no group. The group tool
 * tests leave team, lab and corelab, and eve, as they are.
 */
class DirectoryTest {

   /**
    * Full DNs of sample people, for calls that take or return DNs rather than mail addresses. CAT
    * lies under c=gb, which the seven-argument constructor test relies on.
    */
   static final String ANN = "uid=ann001,c=us,ou=bluepages,o=ibm.com";
   static final String BOB = "uid=bob002,c=us,ou=bluepages,o=ibm.com";
   static final String CAT = "uid=cat003,c=gb,ou=bluepages,o=ibm.com";
   static final String EVE = "uid=eve005,c=us,ou=bluepages,o=ibm.com";

   /**
    * Replaced before each test by connect.
    */
   cwa2 cwa;

   @BeforeEach
   void connect() throws Exception
   {
      // The first call in the JVM also starts the directory and the group tool; later calls only
      // build a new client.
      cwa = StandIns.client();
   }

   /**
    * Lets listings whose order the tests don't rely on be compared as sets.
    */
   static Set<Object> set(Object... values)
   {
      return new HashSet<>(List.of(values));
   }

   /**
    * Group names in the Vector form that inAnyGroup and inAllGroups take.
    */
   static Vector<String> groups(String... names)
   {
      return new Vector<>(List.of(names));
   }

   @Test
   void authenticateChecksThePasswordOfTheOnePersonFound()
   {
      assertSame(cwaapi.SUCCESS, cwa.authenticate("ann@example.com", "annpw"));
      assertSame(cwaapi.SUCCESS, cwa.authenticate("uid", "cat003", "catpw", "localhost"));
   }

   @Test
   void authenticateErrors()
   {
      // A wrong or empty password gives INVALID_CRED_ERROR, and an unknown or empty mail gives
      // NO_RECORD_ERROR. A value held by two people (dept D10) gives MULTI_RECORD_ERROR.
      assertSame(cwaapi.INVALID_CRED_ERROR, cwa.authenticate("ann@example.com", "bobpw"));
      assertSame(cwaapi.INVALID_CRED_ERROR, cwa.authenticate("ann@example.com", ""));
      assertSame(cwaapi.NO_RECORD_ERROR, cwa.authenticate("nobody@example.com", "annpw"));
      assertSame(cwaapi.NO_RECORD_ERROR, cwa.authenticate("", "annpw"));
      assertSame(cwaapi.MULTI_RECORD_ERROR, cwa.authenticate("dept", "D10", "annpw", "localhost"));
      // Nothing listens on this loopback address.
      assertSame(cwaapi.LDAP_ERROR, cwa.authenticate("mail", "ann@example.com", "annpw", "127.0.0.2"));
   }

   @Test
   void authenticateThrow() throws NamingException
   {
      // The throwing variant reports an unknown mail as false, not as an exception. A wrong
      // password, an empty mail or an empty password throw NamingException, whereas authenticate
      // gives NO_RECORD_ERROR for the empty mail.
      assertTrue(cwa.authenticate_throw("bob@example.com", "bobpw"));
      assertFalse(cwa.authenticate_throw("nobody@example.com", "bobpw"));
      assertThrows(NamingException.class, () -> cwa.authenticate_throw("bob@example.com", "annpw"));
      assertThrows(NamingException.class, () -> cwa.authenticate_throw("", "bobpw"));
      assertThrows(NamingException.class, () -> cwa.authenticate_throw("bob@example.com", ""));
   }

   @Test
   void inAGroupFollowsNestedGroupsToTheDepthGiven()
   {
      // The depth counts nested group levels. With no depth given, eve (team, then lab, then
      // corelab) is not found. Depth 1 still misses her and depth 2 finds her. Cat, one level down
      // in lab, is found at depth 1.
      assertSame(cwaapi.SUCCESS, cwa.inAGroup("ann@example.com", "team"));
      assertSame(cwaapi.NOT_IN_GROUP, cwa.inAGroup("eve@example.com", "team"));
      assertSame(cwaapi.NOT_IN_GROUP, cwa.inAGroup("eve@example.com", "team", 1));
      assertSame(cwaapi.SUCCESS, cwa.inAGroup("eve@example.com", "team", 2));
      assertSame(cwaapi.SUCCESS, cwa.inAGroup("uid", "cat003", "team", 1));
   }

   @Test
   void inAGroupErrors()
   {
      // An unknown person gives NO_RECORD_ERROR. An unknown group gives GROUP_DOES_NOT_EXIST at
      // depth 1 but only NOT_IN_GROUP at depth 0.
      assertSame(cwaapi.NO_RECORD_ERROR, cwa.inAGroup("nobody@example.com", "team"));
      assertSame(cwaapi.GROUP_DOES_NOT_EXIST, cwa.inAGroup("ann@example.com", "nosuchgroup", 1));
      assertSame(cwaapi.NOT_IN_GROUP, cwa.inAGroup("ann@example.com", "nosuchgroup", 0));
   }

   @Test
   void threadedInAGroupGivesTheSameAnswers()
   {
      // After init(true), and again after setUseThreaded(true), the same depth rules must hold.
      // Dan, who is in no group, stays out even at depth 3.
      cwa.init(true);
      assertSame(cwaapi.NOT_IN_GROUP, cwa.inAGroup("eve@example.com", "team", 1));
      assertSame(cwaapi.SUCCESS, cwa.inAGroup("eve@example.com", "team", 2));
      cwa.setUseThreaded(true);
      assertSame(cwaapi.NOT_IN_GROUP, cwa.inAGroup("dan@example.com", "team", 3));
   }

   @Test
   void inAnyGroup()
   {
      // Succeeds if any listed group holds the person, and nesting counts only with a depth: cat
      // needs depth 1 for team, and eve needs depth 2. An unknown mail gives NO_RECORD_ERROR
      // rather than NOT_IN_GROUP.
      assertSame(cwaapi.SUCCESS, cwa.inAnyGroup("bob@example.com", groups("lab", "team")));
      assertSame(cwaapi.NOT_IN_GROUP, cwa.inAnyGroup("cat@example.com", groups("team")));
      assertSame(cwaapi.SUCCESS, cwa.inAnyGroup("cat@example.com", groups("team"), 1));
      assertSame(cwaapi.NOT_IN_GROUP, cwa.inAnyGroup("uid", "eve005", groups("team"), 1));
      assertSame(cwaapi.SUCCESS, cwa.inAnyGroup("uid", "eve005", groups("team"), 2));
      assertSame(cwaapi.NOT_IN_GROUP, cwa.inAnyGroup("dan@example.com", groups("team", "lab", "corelab")));
      assertSame(cwaapi.NO_RECORD_ERROR, cwa.inAnyGroup("nobody@example.com", groups("team")));
   }

   @Test
   void inAllGroupsStopsAtTheFirstMiss()
   {
      // Every listed group must hold the person. Cat is directly in lab but reaches team only
      // through lab, so the pair needs depth 1. A list that names a missing group gives
      // GROUP_DOES_NOT_EXIST.
      assertSame(cwaapi.SUCCESS, cwa.inAllGroups("ann@example.com", groups("team")));
      assertSame(cwaapi.NOT_IN_GROUP, cwa.inAllGroups("cat@example.com", groups("lab", "team")));
      assertSame(cwaapi.SUCCESS, cwa.inAllGroups("cat@example.com", groups("lab", "team"), 1));
      assertSame(cwaapi.GROUP_DOES_NOT_EXIST, cwa.inAllGroups("uid", "cat003", groups("lab", "nosuchgroup"), 1));
      assertSame(cwaapi.NO_RECORD_ERROR, cwa.inAllGroups("nobody@example.com", groups("team")));
   }

   @Test
   void listMembers()
   {
      // Results are added to the caller's Vector, which is cleared between calls so each check
      // sees one listing. Mail is returned when no attribute is named; dn gives entry DNs and cn
      // the names. An int depth also pulls in nested members: depth 2 adds cat and eve, while
      // depth 1 adds only cat.
      Vector<Object> members = new Vector<>();
      assertSame(cwaapi.SUCCESS, cwa.listMembers("team", members));
      assertEquals(set("ann@example.com", "bob@example.com"), new HashSet<>(members));

      members.clear();
      cwa.listMembers("team", members, "dn");
      assertEquals(set(ANN, BOB), new HashSet<>(members));

      members.clear();
      cwa.listMembers("lab", members, "cn");
      assertEquals(List.of("Cat Cole"), members);

      members.clear();
      cwa.listMembers("team", 2, members);
      assertEquals(set("ann@example.com", "bob@example.com", "cat@example.com", "eve@example.com"),
            new HashSet<>(members));

      members.clear();
      cwa.listMembers("team", 1, members, "dn");
      assertEquals(set(ANN, BOB, CAT), new HashSet<>(members));

      members.clear();
      // With a String[] of attributes, each member becomes one String array holding the DN first
      // and then the values asked for, here cat's DN and mail.
      assertSame(cwaapi.SUCCESS, cwa.listMembers("lab", 0, members, new String[] {"mail"}));
      assertEquals(1, members.size());
      assertEquals(List.of(CAT, "cat@example.com"), List.of((String[]) members.get(0)));

      // A negative depth gives null rather than a ReturnCode.
      assertNull(cwa.listMembers("team", -1, members));
   }

   @Test
   void listAdmins()
   {
      Vector<Object> admins = new Vector<>();
      // Team's admins are ann and bob, and lab's admin is cat alone. The attribute argument
      // chooses between mail and DN here as in listMembers.
      assertSame(cwaapi.SUCCESS, cwa.listAdmins("team", 0, admins, "mail"));
      assertEquals(set("ann@example.com", "bob@example.com"), new HashSet<>(admins));
      admins.clear();
      cwa.listAdmins("lab", 0, admins, "dn");
      assertEquals(List.of(CAT), admins);
   }

   @Test
   void listGroups()
   {
      Vector<Object> groups = new Vector<>();
      // Lists subgroup names. Without a depth only team's direct subgroup lab appears, and depth 1
      // adds lab's corelab. A named attribute returns that attribute instead of the name, here
      // corelab's description.
      assertSame(cwaapi.SUCCESS, cwa.listGroups("team", groups));
      assertEquals(List.of("lab"), groups);
      groups.clear();
      cwa.listGroups("team", 1, groups);
      assertEquals(List.of("lab", "corelab"), groups);
      groups.clear();
      cwa.listGroups("lab", groups, "description");
      assertEquals(List.of("The core of the lab"), groups);
   }

   @Test
   void listAllGroupsMemberOfAndSubGroupOf()
   {
      // Each result is one list of the asked attributes for one group: eve's only group is
      // corelab, and corelab's only parent is lab. The first call takes a person's DN, the second
      // a group name.
      assertEquals(List.of(List.of("corelab")), cwa.listAllGroupsMemberOf(EVE, new String[] {"cn"}));
      assertEquals(List.of(List.of("lab")), cwa.listAllGroupsSubGroupOf("corelab", new String[] {"cn"}));
   }

   @Test
   void groupExistAndIsGroupAdmin()
   {
      // isGroupAdmin accepts a mail or a bare uid. Cat, an admin of lab, is not an admin of team,
      // so admin rights don't pass up the nesting. An unknown mail gives false, not an error.
      assertTrue(cwa.groupExist("corelab"));
      assertFalse(cwa.groupExist("nosuchgroup"));
      assertTrue(cwa.isGroupAdmin("bob@example.com", "team"));
      assertTrue(cwa.isGroupAdmin("cat003", "lab"));
      assertFalse(cwa.isGroupAdmin("cat@example.com", "team"));
      assertFalse(cwa.isGroupAdmin("nobody@example.com", "team"));
   }

   @Test
   void sevenArgumentConstructorReplacesTheBases() throws Exception
   {
      // The fourth to sixth arguments replace the people, metadata and memberlist bases. Here
      // people are limited to c=gb, the two group bases are swapped, and the second host is given
      // as an ldaps URL.
      cwa2 british = new cwa2("localhost", "ldaps://localhost", 3, "c=gb,ou=bluepages,o=ibm.com",
            "ou=metadata,ou=ibmgroups,o=ibm.com", "ou=memberlist,ou=ibmgroups,o=ibm.com", "unused");
      british.init(5000, 5000);
      // With people limited to c=gb, cat authenticates and ann, under c=us, is not found.
      assertSame(cwaapi.SUCCESS, british.authenticate("cat@example.com", "catpw"));
      assertSame(cwaapi.NO_RECORD_ERROR, british.authenticate("ann@example.com", "annpw"));
      // With the two group bases swapped, the admins are read from the memberlist entries.
      Vector<Object> admins = new Vector<>();
      british.listAdmins("team", 0, admins, "dn");
      assertEquals(List.of(), admins);
   }
}
