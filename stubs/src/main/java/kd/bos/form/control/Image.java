// Stand-in for the platform class kd.bos.form.control.Image: a picture shown from a URL.
package kd.bos.form.control;

public class Image extends Control {

    public void setUrl(String url) {
        show("url", url);
    }
}
