// Stand-in for the HR base platform class kd.hr.hbp.common.util.HRImageUrlUtil: turns a stored image path into a
// full URL on the image server. The server's address is the setting image.server.url (a system property), which
// points at this machine unless set.
package kd.hr.hbp.common.util;

public class HRImageUrlUtil {

    public static String getImageFullUrl(String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String server = System.getProperty("image.server.url", "http://localhost:8080/ierp/fileserver");
        return server.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", "");
    }
}
