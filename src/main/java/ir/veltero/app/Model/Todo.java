/*
 * Holds one to-do entry with id, title, status, description, time and date, every one a plain
 * string that stays null until set; status, time and date are kept as given, without parsing, so
 * their format is whatever the code filling them supplies.
 */
package ir.veltero.app.Model;

public class Todo {
    private String id, title, status, description, time, date;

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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
