/*
 * Stand-in for the people and groups directories, which can't be had here: the UnboundID
 * in-memory directory server, loaded from stubs/sample.ldif, on loopback port 389 (LDAP) and
 * port 636 (LDAPS, with the localhost certificate of stubs/localhost.p12). One data set serves
 * both directories. main also starts the group tool stand-in and runs until stopped.
 */
package standin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import java.net.InetAddress;

public class DirectoryStandIn {

   private static final String KEY_STORE = "stubs/localhost.p12";
   private static final String KEY_STORE_PASSWORD = "changeit";

   /**
    * Starts the directory on ports 389 and 636 of the loopback address with the data of ldifFile.
    */
   public static InMemoryDirectoryServer start(String ldifFile) throws Exception
   {
      InetAddress loopback = InetAddress.getLoopbackAddress();
      SSLUtil serverSSL = new SSLUtil(new KeyStoreKeyManager(KEY_STORE,
            KEY_STORE_PASSWORD.toCharArray(), "PKCS12", "localhost"), null);
      InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=ibm.com");
      // The entries carry attributes that the standard schema lacks (uniqueGroup, admin, notesemail).
      config.setSchema(null);
      config.setListenerConfigs(
            InMemoryListenerConfig.createLDAPConfig("LDAP", loopback, 389, null),
            InMemoryListenerConfig.createLDAPSConfig("LDAPS", loopback, 636,
                  serverSSL.createSSLServerSocketFactory(), null));
      InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
      server.importFromLDIF(true, ldifFile);
      server.startListening();
      return server;
   }

   public static void main(String[] args) throws Exception
   {
      InMemoryDirectoryServer directory = start("stubs/sample.ldif");
      System.out.println("Directory stand-in: ldap://localhost:389 and ldaps://localhost:636");
      GroupToolStandIn.start(directory, GroupToolStandIn.PORT);
      System.out.println("Group tool stand-in: " + GroupToolStandIn.URL);
      System.out.println("Ctrl-C stops them.");
      Thread.currentThread().join();
   }
}
