/*
 * Holds one order as strings: its own id, a title and the book_id of the ordered book, each null
 * until its setter runs.
 */
package ir.veltero.app.Model;

public class Order {
    private String id, title, book_id;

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

    public String getBook_id() {
        return book_id;
    }

    public void setBook_id(String book_id) {
        this.book_id = book_id;
    }
}
