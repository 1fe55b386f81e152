// Stand-in for the host platform: an image; setting its url is logged.
package kd.bos.form.control;

public class Image extends Control {
    public void setUrl(String url) {
        log("image " + key + ": " + url);
    }
}
