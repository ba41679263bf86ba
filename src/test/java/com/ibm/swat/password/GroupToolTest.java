/*
 * Drives each of cwa2's group-changing calls through the HTTP group tool that StandIns starts,
 * then checks the outcome with cwa2's directory reads, so a call passes only if the change reached
 * the directory. The tool's status digit becomes the ReturnCode's code, and for status 4 the
 * tool's text becomes the message; errors cwa2 reports itself come back as cwaapi constants. The
 * directory lives for the whole JVM and createGroup refuses an existing name, so every test uses
 * group names no other test uses.
 */
package com.ibm.swat.password;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.naming.NamingException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/*
 * The group-changing calls of cwa2 against the group tool stand-in, each seen afterwards through
 * cwa2's own reads. Each test works on groups of its own, made by ann, and leaves eve and the
 * sample groups alone.
 */
class GroupToolTest {

   /**
    * Ann makes every change; as the creator of each test group she is its admin, which the tool
    * requires for all later changes.
    */
   static final String ANN = "ann@example.com";
   static final String PW = "annpw";
   /**
    * DNs of bob and dan as they appear in owner and member values.
    */
   static final String BOB = "uid=bob002,c=us,ou=bluepages,o=ibm.com";
   static final String DAN = "uid=dan004,c=us,ou=bluepages,o=ibm.com";

   cwa2 cwa;

   @BeforeEach
   void connect() throws Exception
   {
      cwa = StandIns.client();
   }

   /**
    * Creates the group with access 0 and expiry 2030-12-31, and fails the test at once if creation
    * does not succeed.
    */
   String newGroup(String name)
   {
      assertSame(cwaapi.SUCCESS, cwa.createGroup(ANN, PW, name, "made by a test", 0, 2030, 12, 31));
      return name;
   }

   /**
    * Members read back by uid, so checks read as sets such as ann001 and bob002.
    */
   Set<Object> members(String group)
   {
      Vector<Object> members = new Vector<>();
      assertSame(cwaapi.SUCCESS, cwa.listMembers(group, members, "uid"));
      return new HashSet<>(members);
   }

   // The values of attributes on the groups that memberDN is a member of, one set a group: the
   // server gives them in an order of its own.
   Set<Set<Object>> groupsOf(String memberDN, String... attributes)
   {
      Set<Set<Object>> groups = new HashSet<>();
      for (Object group : cwa.listAllGroupsMemberOf(memberDN, attributes)) groups.add(new HashSet<>((Vector<?>) group));
      return groups;
   }

   @Test
   void createGroup()
   {
      // groupExist and isGroupAdmin see the new group at once.
      newGroup("made");
      assertTrue(cwa.groupExist("made"));
      assertTrue(cwa.isGroupAdmin(ANN, "made"));
      // Dan is added so that the lookup on his DN can show the group's cn, description, access and
      // mode. The & and = in the description must survive form encoding whole. The MEMBERLIST
      // argument is stored as the mode members.
      assertSame(cwaapi.SUCCESS, cwa.createGroup(ANN, PW, "ownonly", "Own & co=1", cwa2.OWN_ADMIN, 2031, 1, 1, cwa2.MEMBERLIST));
      assertSame(cwaapi.SUCCESS, cwa.addMember(ANN, PW, "ownonly", "uid", "dan004"));
      assertTrue(groupsOf(DAN, "cn", "description", "access", "mode")
            .contains(Set.of("ownonly", "Own & co=1", cwa2.OWN_ADMIN, "members")));

      // A taken name fails with the tool's status 4, and its text, without the digit, becomes the
      // message.
      ReturnCode again = cwa.createGroup(ANN, PW, "made", "again", 1, 2030, 12, 31);
      assertEquals(4, again.getCode());
      assertEquals("Group made exists already", again.getMessage());
   }

   @Test
   void deleteGroup()
   {
      newGroup("doomed");
      // A second delete gives the cwaapi constant GROUP_DOES_NOT_EXIST, not a tool status.
      assertSame(cwaapi.SUCCESS, cwa.deleteGroup(ANN, PW, "doomed"));
      assertFalse(cwa.groupExist("doomed"));
      assertSame(cwaapi.GROUP_DOES_NOT_EXIST, cwa.deleteGroup(ANN, PW, "doomed"));
   }

   @Test
   void addMemberByMailUidAndNotesName()
   {
      newGroup("adds");
      // A member can be named by mail, by uid or by Notes name, whatever the number of parts in
      // the Notes name. A one-element array works like a single value.
      assertSame(cwaapi.SUCCESS, cwa.addMember(ANN, PW, "adds", "bob@example.com"));
      assertSame(cwaapi.SUCCESS, cwa.addMember(ANN, PW, "adds", "uid", "dan004"));
      assertSame(cwaapi.SUCCESS, cwa.addMember(ANN, PW, "adds", "notesemail", "Cat Cole/Labs/West/Corp"));
      assertSame(cwaapi.SUCCESS, cwa.addMember(ANN, PW, "adds", "notesemail", new String[] {"Ann Able/Lab/Corp"}));
      assertEquals(Set.of("ann001", "bob002", "cat003", "dan004"), members("adds"));

      newGroup("several");
      // When one mail in an array is unknown, the call gives NO_RECORD_ERROR and adds none of
      // them: ann, who is known, is still not a member afterwards.
      assertSame(cwaapi.SUCCESS, cwa.addMember(ANN, PW, "several", "mail", new String[] {"bob@example.com", "dan@example.com"}));
      assertEquals(Set.of("bob002", "dan004"), members("several"));
      assertSame(cwaapi.NO_RECORD_ERROR, cwa.addMember(ANN, PW, "several", "mail", new String[] {"ann@example.com", "nobody@example.com"}));
      assertEquals(Set.of("bob002", "dan004"), members("several"));
   }

   @Test
   void addMemberbyFile(@TempDir Path dir) throws Exception
   {
      newGroup("byuid");
      // One value per line; the spaces around dan004 are ignored, or his uid would not match.
      Files.write(dir.resolve("uids"), List.of("bob002", " dan004 "));
      // addMemberbyFile's codes are compared as numbers, with 0 for success.
      assertEquals(0, cwa.addMemberbyFile(ANN, PW, "byuid", "uid", dir.resolve("uids").toString()).getCode());
      assertEquals(Set.of("bob002", "dan004"), members("byuid"));

      newGroup("bymail");
      Files.write(dir.resolve("mails"), List.of("ann@example.com", "cat@example.com"));
      assertEquals(0, cwa.addMemberbyFile(ANN, PW, "bymail", "mail", dir.resolve("mails").toString()).getCode());
      assertEquals(Set.of("ann001", "cat003"), members("bymail"));

      newGroup("bynotes");
      // Notes names with two, three and four parts are all resolved.
      Files.write(dir.resolve("notes"), List.of("Bob Baker/Lab/Corp", "Cat Cole/Labs/West/Corp", "Dan Dunn/Corp"));
      assertEquals(0, cwa.addMemberbyFile(ANN, PW, "bynotes", "notesemail", dir.resolve("notes").toString()).getCode());
      assertEquals(Set.of("bob002", "cat003", "dan004"), members("bynotes"));

      // A file that can't be read gives code 8.
      assertEquals(8, cwa.addMemberbyFile(ANN, PW, "bynotes", "uid", dir.resolve("missing").toString()).getCode());
   }

   @Test
   void removeMember()
   {
      newGroup("removes");
      // Four members are added with the uid-array form, then each removal form is used once (mail,
      // Notes name, uid array), leaving only ann.
      cwa.addMember(ANN, PW, "removes", "uid", new String[] {"ann001", "bob002", "cat003", "dan004"});
      assertSame(cwaapi.SUCCESS, cwa.removeMember(ANN, PW, "removes", "bob@example.com"));
      assertSame(cwaapi.SUCCESS, cwa.removeMember(ANN, PW, "removes", "notesemail", "Cat Cole/Labs/West/Corp"));
      assertSame(cwaapi.SUCCESS, cwa.removeMember(ANN, PW, "removes", "uid", new String[] {"dan004"}));
      assertEquals(Set.of("ann001"), members("removes"));
      // Removing an unknown mail gives NO_RECORD_ERROR.
      assertSame(cwaapi.NO_RECORD_ERROR, cwa.removeMember(ANN, PW, "removes", "nobody@example.com"));
   }

   @Test
   void addAndRemoveSubGroup()
   {
      newGroup("outer");
      // Team becomes outer's only subgroup. Cat, reached through outer, then team, then lab,
      // counts as in outer at depth 2.
      assertSame(cwaapi.SUCCESS, cwa.addSubGroup(ANN, PW, "outer", "team"));
      Vector<Object> groups = new Vector<>();
      cwa.listGroups("outer", groups);
      assertEquals(List.of("team"), groups);
      assertSame(cwaapi.SUCCESS, cwa.inAGroup("cat@example.com", "outer", 2));

      // Removing the subgroup empties outer's subgroup list again.
      assertSame(cwaapi.SUCCESS, cwa.removeSubGroup(ANN, PW, "outer", "team"));
      groups.clear();
      cwa.listGroups("outer", groups);
      assertEquals(List.of(), groups);
   }

   @Test
   void addAndRemoveAdmin()
   {
      newGroup("admins");
      // Admins can be added by uid or by mail. Ann, as creator, is already one, so three admins
      // are expected.
      assertSame(cwaapi.SUCCESS, cwa.addAdmin(ANN, PW, "admins", "uid", "bob002"));
      assertSame(cwaapi.SUCCESS, cwa.addAdmin(ANN, PW, "admins", "dan@example.com"));
      Vector<Object> admins = new Vector<>();
      cwa.listAdmins("admins", 0, admins, "uid");
      assertEquals(Set.of("ann001", "bob002", "dan004"), new HashSet<>(admins));

      // Removing bob by mail leaves dan an admin.
      assertSame(cwaapi.SUCCESS, cwa.removeAdmin(ANN, PW, "admins", "bob@example.com"));
      assertFalse(cwa.isGroupAdmin("bob002", "admins"));
      assertTrue(cwa.isGroupAdmin("dan004", "admins"));
   }

   @Test
   void changeOwner()
   {
      newGroup("owned");
      cwa.addMember(ANN, PW, "owned", "uid", "dan004");
      // The owner is named by mail and stored as bob's DN, read back through dan's membership. An
      // unknown new owner gives NO_RECORD_ERROR.
      assertSame(cwaapi.SUCCESS, cwa.changeOwner(ANN, PW, "owned", "mail", "bob@example.com"));
      assertTrue(groupsOf(DAN, "cn", "owner").contains(Set.of("owned", BOB)));
      assertSame(cwaapi.NO_RECORD_ERROR, cwa.changeOwner(ANN, PW, "owned", "mail", "nobody@example.com"));
   }

   @Test
   void changeFilterMakesTheMembersThoseItSelects()
   {
      newGroup("built");
      // Built from separate field values: the members become exactly the people all given values
      // select, here ann only. D10 alone would also match a second person, as the
      // MULTI_RECORD_ERROR case in DirectoryTest shows.
      assertSame(cwaapi.SUCCESS, cwa.changeFilter(ANN, PW, "built", null, null, null, null, null, null,
            "NYC", "897", null, "D10", ""));
      assertEquals(Set.of("ann001"), members("built"));

      // A raw LDAP filter replaces the previous members, so ann is gone: bob joins by uid and dan
      // by dept D30.
      assertSame(cwaapi.SUCCESS, cwa.changeFilter(ANN, PW, "built", "(|(uid=bob002)(dept=D30))"));
      assertEquals(Set.of("bob002", "dan004"), members("built"));
   }

   @Test
   void changeCharacteristics()
   {
      // Dan is added so the group's attributes can be read through his DN.
      newGroup("traits");
      cwa.addMember(ANN, PW, "traits", "uid", "dan004");
      assertSame(cwaapi.SUCCESS, cwa.changeCharacteristics(ANN, PW, "traits", "Traits", "New description",
            cwa2.OWN_ADMIN, 2040, 6, 1));
      // The second string sets selectOn (Traits) while cn stays traits. The expiry is stored as
      // year-month-day without zero padding.
      assertTrue(groupsOf(DAN, "cn", "description", "selectOn", "access", "expiry")
            .contains(Set.of("traits", "New description", "Traits", cwa2.OWN_ADMIN, "2040-6-1")));

      // A year of 2000 leaves the expiry as it was; an unknown access is not sent.
      cwa.changeCharacteristics(ANN, PW, "traits", null, null, "Nobody", 2000, 1, 1);
      assertTrue(groupsOf(DAN, "cn", "access", "expiry").contains(Set.of("traits", cwa2.OWN_ADMIN, "2040-6-1")));
   }

   @Test
   void executeURLStatuses()
   {
      newGroup("statuses");
      // Status 1 comes both from a wrong password and from a correct login by someone who is not
      // the group's admin (bob).
      ReturnCode wrongPassword = cwa.addMember(ANN, "bobpw", "statuses", "uid", "bob002");
      assertEquals(1, wrongPassword.getCode());
      assertEquals("Not Authorized", wrongPassword.getMessage());
      assertEquals(1, cwa.addMember("bob@example.com", "bobpw", "statuses", "uid", "bob002").getCode());

      // A FILTER-mode group refuses member changes with status 2. Status 3 comes from a null
      // filter and from an empty member array.
      assertSame(cwaapi.SUCCESS, cwa.createGroup(ANN, PW, "filtered", "by filter", cwa2.EVERYONE, 2030, 1, 1, cwa2.FILTER));
      assertEquals(2, cwa.addMember(ANN, PW, "filtered", "uid", "bob002").getCode());
      assertEquals(3, cwa.changeFilter(ANN, PW, "statuses", null).getCode());
      assertEquals(3, cwa.addMember(ANN, PW, "statuses", "uid", new String[0]).getCode());

      // An unknown group here gives status 4 with the tool's text, unlike deleteGroup, which
      // returns GROUP_DOES_NOT_EXIST.
      ReturnCode noGroup = cwa.addSubGroup(ANN, PW, "nosuchgroup", "team");
      assertEquals(4, noGroup.getCode());
      assertEquals("No group named nosuchgroup", noGroup.getMessage());
   }

   @Test
   void executeURLErrors() throws NamingException
   {
      // A refused connection on port 1 and a string that is not a URL both come back as URL_ERROR
      // rather than an exception.
      cwa2 nothingListens = new cwa2("localhost", "localhost", 3, null, null, null, "http://localhost:1/groups");
      assertSame(cwaapi.URL_ERROR, nothingListens.changeFilter(ANN, PW, "team", "(uid=*)"));
      cwa2 notAURL = new cwa2("localhost", "localhost", 3, null, null, null, "not a url");
      assertSame(cwaapi.URL_ERROR, notAURL.addSubGroup(ANN, PW, "team", "lab"));
   }
}
