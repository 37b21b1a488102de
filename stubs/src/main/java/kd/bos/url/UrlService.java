// Stand-in for the platform class kd.bos.url.UrlService: builds full URLs on the attachment server. The server's
// address is the setting attachment.server.url (a system property), which points at this machine unless set.
package kd.bos.url;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlService {

    /** The download URL of a stored attachment path; a full URL stays as it is. */
    public static String getAttachmentFullUrl(String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String server = System.getProperty("attachment.server.url", "http://localhost:8080/ierp");
        String relative = "/" + path.replaceAll("^/+", "");
        try {
            relative = URLEncoder.encode(relative, "UTF-8").replace("%2F", "/");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return server.replaceAll("/+$", "") + "/attachment/download.do?path=" + relative;
    }
}
