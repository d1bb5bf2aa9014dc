/*
 * Holds the server base address as one shared constant.
 */
package ir.veltero.app.Global;

public class Config {
    public static final String BASE_URL = "https://app-server.example/";
}
