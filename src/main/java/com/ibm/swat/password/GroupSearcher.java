package com.ibm.swat.password;

import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class GroupSearcher implements Runnable {
    ThreadGroup group;
    int depth;
    String groupDN;
    String userDN;
    boolean[] found; //used to cancel the other threads
    private String bluepages_ldap_server;
    private String bluegroups_ldap_server;
    String ldap_version;

    public GroupSearcher(
            ThreadGroup group, int depth,
            String groupDN, String userDN, boolean[] found,
            String bluepages_ldap_server, String bluegroups_ldap_server,
            String ldap_version
    ) {
        this.group = group;
        this.depth = depth;
        this.groupDN  = groupDN;
        this.userDN = userDN;
        this.found = found;
        this.bluepages_ldap_server = bluepages_ldap_server;
        this.bluegroups_ldap_server = bluegroups_ldap_server;
        this.ldap_version = ldap_version;
    }

    @Override
    public void run()  {
        NamingEnumeration enumeration = null;
        DirContext context = null;
        if (!found[0]) {
            try {
                context = getLdapConnection(bluegroups_ldap_server, ldap_version);
                String[] attrIDs = {"cn"};
                // escape the filter special characters of the assertion value (RFC 4515)
                String escapedUserDN = substitute(userDN, "\\", "\\5c");
                escapedUserDN = substitute(escapedUserDN, "*", "\\2a");
                escapedUserDN = substitute(escapedUserDN, "(", "\\28");
                escapedUserDN = substitute(escapedUserDN, ")", "\\29");
                escapedUserDN = substitute(escapedUserDN, "\u0000", "\\00");
                String userFilter = "(uniquemember=" + escapedUserDN + ")";
                SearchControls searchControls = new SearchControls();
                searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                searchControls.setReturningAttributes(attrIDs);
                enumeration = context.search(groupDN, userFilter, searchControls);
                if (enumeration.hasMore()) {
                    found[0]=true;
                    return;
                } else {
                    if (depth > 0) {
                        attrIDs = new String[]{"uniqueGroup"};
                        userFilter = "(objectclass=groupOfUniqueNames)";
                        searchControls = new SearchControls();
                        searchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
                        searchControls.setReturningAttributes(attrIDs);
                        cleanupNamingEnum(enumeration);
                        enumeration = context.search(groupDN, userFilter, searchControls);

                        String subgroup = null;
                        Attributes attributes = ((SearchResult) enumeration.next()).getAttributes();
                        if (attributes != null) {
                            BasicAttribute uniqueGroup = (BasicAttribute) attributes.get("uniqueGroup");
                            if (uniqueGroup != null) {
                                NamingEnumeration namingEnumeration = uniqueGroup.getAll();
                                while (namingEnumeration.hasMore()) {
                                    subgroup = (String) namingEnumeration.nextElement();
                                    new Thread(
                                        group,
                                        new GroupSearcher(group, depth -1, subgroup, userDN, found,
                                                bluepages_ldap_server, bluegroups_ldap_server, ldap_version)
                                    ).start();
                                }
                            }
                        }
                    }
                }
            } catch (NamingException e) {
            } finally {
                cleanupNamingEnum(enumeration);
                cleanupCtx(context);
            }
        }
    }

    private String substitute(String inStr, String subStr, String replacement) {
        StringBuffer outStr = new StringBuffer();
        int start = 0;
        int end = 0;
        while ((end = inStr.indexOf(subStr, start)) >= 0) {
            if ((end - start) > 0) outStr.append(inStr.substring(start, end));
            outStr.append(replacement);
            start = end + subStr.length();
        }
        outStr.append(inStr.substring(start));
        return outStr.toString();
    }

    private DirContext getLdapConnection(String providerurl, String ldap_version) throws NamingException {
        DirContext ldapContext = null;
        Properties env = new Properties();
        env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
        env.put("java.naming.ldap.derefAliases", "never");
        env.put("java.naming.security.authentication", "simple");
        env.put("java.naming.provider.url", providerurl);
        env.put("java.naming.ldap.version", ldap_version);
        env.put("java.naming.referral","follow"); //follow/ignore/throw
        env.put("java.naming.ldap.referral.bind", "true");
        if (providerurl.startsWith("ldaps://") || providerurl.endsWith("636")) {
            env.put("java.naming.security.protocol", "ssl");
        }

        ldapContext = new InitialDirContext(env);
        return ldapContext;
    }

    private void cleanupCtx(DirContext ldapContext) {
        if (ldapContext != null) {
            try {ldapContext.close();} catch (Throwable ignored) {}
            ldapContext = null;
        }
    }

    private void cleanupNamingEnum(NamingEnumeration namingEnum) {
        if (namingEnum != null) {
            try {while (namingEnum.hasMore()) {namingEnum.next();}} catch (Throwable ignored) {}
            try {namingEnum.close();} catch (Throwable ignored) {}
            namingEnum = null;
        }
    }
}
