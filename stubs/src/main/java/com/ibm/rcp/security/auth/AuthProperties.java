/* Stand-in: the properties of a sign-in; an account is one. */
package com.ibm.rcp.security.auth;

public interface AuthProperties {
}
