/*
 * Holds one shop item as strings, price included, which is kept as text rather than a number, so
 * any formatting or arithmetic happens where it is read.
 */
package ir.veltero.app.Model;

public class ShopBooks {
    private String id, title, price, image;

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

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
