/*
 * Holds the app server base address as a constant; the class cannot be instantiated.
 */
package com.lorlatec;

final class AppServer {
    static final String BASE_URL = "https://app-server.example";

    private AppServer() {}
}
