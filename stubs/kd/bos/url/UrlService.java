// Stand-in for the host platform: the addresses of the platform's web server.
package kd.bos.url;

public class UrlService {
    /** The server's root address, ending with "/". */
    public static String getDomainContextUrl() {
        // This stub always returns this fixed address; the platform returns its configured server
        // address.
        return "http://localhost/ierp/";
    }
}
