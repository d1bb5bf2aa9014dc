/*
 * Holds one slide: src is the image Picasso loads and url the link a tap opens; the id is
 * write-only here.
 */
package ir.veltero.app.Model;

public class Slider {
    private String id, src, url;

    public void setId(String id) {
        this.id = id;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
