/*
 * Plain holder for one book with id, title, writer and image, all strings set through setters;
 * with no constructor, each field stays null until set.
 */
package ir.veltero.app.Model;

public class Books {
    private String id, title, writer, image;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getWriter() {
        return writer;
    }

    public void setWriter(String writer) {
        this.writer = writer;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
