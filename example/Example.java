import com.ibm.swat.password.ReturnCode;
import com.ibm.swat.password.cwa2;

import java.util.Vector;

/*
 * A short example of cwa2 used against the stand-ins of stubs/: authenticate a person, check a
 * membership, list a group's members, add a member and list them again.
 */
public class Example {

   public static void main(String[] args)
   {
      // Both directories on localhost, and the group tool stand-in as the group tool.
      cwa2 cwa = new cwa2("localhost", "localhost", 3, null, null, null, "http://localhost:8389/groups");

      print("authenticate ann@example.com", cwa.authenticate("ann@example.com", "annpw"));
      print("is ann@example.com in team", cwa.inAGroup("ann@example.com", "team"));

      Vector<Object> members = new Vector<>();
      print("list the members of team", cwa.listMembers("team", members));
      System.out.println("  members: " + members);

      print("add dan@example.com to team", cwa.addMember("ann@example.com", "annpw", "team", "dan@example.com"));

      members.clear();
      print("list the members of team", cwa.listMembers("team", members));
      System.out.println("  members: " + members);
   }

   static void print(String what, ReturnCode rc)
   {
      System.out.println(what + ": " + rc.getCode() + " " + rc.getMessage());
   }
}
