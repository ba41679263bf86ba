package com.ibm.swat.password;

import standin.DirectoryStandIn;
import standin.GroupToolStandIn;

/*
 * Starts the directory and group tool stand-ins in this JVM, once for all test classes, and
 * makes cwa2 clients pointed at them as a caller would.
 */
final class StandIns {

   private static boolean started;

   static synchronized cwa2 client() throws Exception
   {
      if (!started)
      {
         GroupToolStandIn.start(DirectoryStandIn.start("stubs/sample.ldif"), GroupToolStandIn.PORT);
         started = true;
      }
      return new cwa2("localhost", "localhost", 3, null, null, null, GroupToolStandIn.URL);
   }
}
