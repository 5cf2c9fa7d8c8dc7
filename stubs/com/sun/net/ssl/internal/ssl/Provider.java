/*
 * Stand-in for com.sun.net.ssl.internal.ssl.Provider, Java 8's old name of the JSSE provider,
 * which today's JDKs no longer ship. It is a security provider named "SunJSSE" with no services
 * of its own: the JDK has installed the real SunJSSE provider already, so
 * Security.addProvider(new Provider()) finds that name taken and changes nothing, as on Java 8.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

  private static final long serialVersionUID = 1L;

  public Provider() {
    super("SunJSSE", 1.8, "Stand-in for the JDK's JSSE provider");
  }
}
