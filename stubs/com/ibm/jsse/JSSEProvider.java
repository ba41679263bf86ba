/*
 * Stand-in for a vendor's JSSE security provider, which no registry serves. cwa2 adds it when
 * the class loads; it is a java.security.Provider with no services of its own, so TLS is done by
 * the JDK's own provider, which stays first.
 */
package com.ibm.jsse;

import java.security.Provider;

public class JSSEProvider extends Provider {

   public JSSEProvider()
   {
      super("JSSEStandIn", "1.0", "Stand-in provider with no services");
   }
}
