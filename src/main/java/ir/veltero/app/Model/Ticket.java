/*
 * Holds one support conversation as strings: id, title, the user's message and the support reply;
 * user_msg has only a setter, so only the other fields are read back.
 */
package ir.veltero.app.Model;

public class Ticket {
    private String id, title, user_msg, support_msg;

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

    public void setUser_msg(String user_msg) {
        this.user_msg = user_msg;
    }

    public String getSupport_msg() {
        return support_msg;
    }

    public void setSupport_msg(String support_msg) {
        this.support_msg = support_msg;
    }
}
