/*
 * Holds one downloaded book's metadata and moves it between four forms. It is first built from a
 * server JSON object with snake_case keys. It is saved and restored through its own camelCase
 * JSON, and handed to another screen as Intent extras. The setters turn null into an empty string,
 * so every String field read back through the getters is non-null. Identity for equals and
 * hashCode rests on bookId alone, which makes instances usable as list or set keys per book.
 */
package ir.veltero.app.Model;

import android.content.Intent;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * نگهدار اطلاعات یک کتاب دانلود شده + تبدیل به Intent و تبدیل دوطرفه به JSON.
 */
public class DownloadedBook {

    /**
     * String fields start as empty strings to match the setters' null-to-empty rule, so a fresh
     * instance already satisfies it.
     */
    private String bookId          = "";
    private String title           = "";
    private String writer          = "";
    private String image           = "";
    private String type            = "";
    private String enPdf           = "";
    private String tkPdf           = "";
    private String vip             = "";
    private String srcUrl          = "";
    private String localAudioPath  = "";
    private String phoneNumber     = "";
    /**
     * Keeps the whole server object as text, so fields not copied into this model can still be
     * read later.
     */
    private String serverJson      = "";
    private String showPdf         = "";
    private boolean downloaded     = false;
    /**
     * These are set only through their setters or fromJsonObject; fromServerJson leaves them at 0.
     */
    private long downloadedAt      = 0L;
    private long durationMs        = 0L;

    public static DownloadedBook fromServerJson(
            JSONObject jo,
            String fallbackBookId,
            String phoneNumber)
            throws JSONException {

        DownloadedBook b = new DownloadedBook();
        // The server's "id" wins over fallbackBookId when the key exists: {"id":"42"} with
        // fallback "7" gives "42", and an object without "id" gives "7". optString also turns a
        // numeric id 42 into "42".
        if (jo.has("id")) {
            b.setBookId(jo.optString("id", fallbackBookId));
        } else {
            b.setBookId(fallbackBookId);
        }
        b.setTitle   (jo.optString("title",   ""));
        b.setWriter  (jo.optString("writer",  ""));
        b.setType    (jo.optString("type",    ""));
        b.setImage   (jo.optString("image",   ""));
        b.setEnPdf   (jo.optString("en_pdf",  ""));
        b.setTkPdf   (jo.optString("tk_pdf",  ""));
        b.setVip     (jo.optString("vip",     ""));
        // The server key "src" maps to srcUrl, and the other snake_case keys map to their
        // camelCase fields.
        b.setSrcUrl  (jo.optString("src",     ""));
        b.setShowPdf (jo.optString("show_pdf",""));
        b.setPhoneNumber(phoneNumber);
        b.setServerJson(jo.toString());
        // A freshly fetched book is never marked downloaded, and localAudioPath keeps its empty
        // default until a file is saved.
        b.setDownloaded(false);
        return b;
    }

    /**
     * The keys here must match those read in fromJsonObject. A renamed key on one side silently
     * reloads as its default, because the reader uses opt calls.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("bookId",         bookId);
        o.put("title",          title);
        o.put("writer",         writer);
        o.put("image",          image);
        o.put("type",           type);
        o.put("enPdf",          enPdf);
        o.put("tkPdf",          tkPdf);
        o.put("vip",            vip);
        o.put("srcUrl",         srcUrl);
        o.put("localAudioPath", localAudioPath);
        o.put("phoneNumber",    phoneNumber);
        o.put("serverJson",     serverJson);
        o.put("showPdf",        showPdf);
        o.put("downloaded",     downloaded);
        o.put("downloadedAt",   downloadedAt);
        o.put("durationMs",     durationMs);
        return o;
    }

    /**
     * Every read falls back to "", false or 0, so a partial or older stored object still loads
     * without throwing. A round trip through toJsonObject restores all sixteen fields.
     */
    public static DownloadedBook fromJsonObject(JSONObject o) {
        DownloadedBook b = new DownloadedBook();
        b.setBookId(o.optString("bookId", ""));
        b.setTitle (o.optString("title",  ""));
        b.setWriter(o.optString("writer", ""));
        b.setImage (o.optString("image",  ""));
        b.setType  (o.optString("type",   ""));
        b.setEnPdf (o.optString("enPdf",  ""));
        b.setTkPdf (o.optString("tkPdf",  ""));
        b.setVip   (o.optString("vip",    ""));
        b.setSrcUrl(o.optString("srcUrl", ""));
        b.setLocalAudioPath(o.optString("localAudioPath", ""));
        b.setPhoneNumber   (o.optString("phoneNumber",    ""));
        b.setServerJson    (o.optString("serverJson",     ""));
        b.setShowPdf       (o.optString("showPdf",        ""));
        b.setDownloaded    (o.optBoolean("downloaded",    false));
        b.setDownloadedAt  (o.optLong("downloadedAt", 0L));
        b.setDurationMs    (o.optLong("durationMs",   0L));
        return b;
    }

    /** ساخت Intent از همین مدل. */
    public Intent toIntent() {
        // The Intent carries no target or action, so the caller must set one. The extras use
        // snake_case keys, and downloadedAt and durationMs are not included.
        Intent i = new Intent();
        i.putExtra("book_id",          getBookId());
        i.putExtra("title",            getTitle());
        i.putExtra("writer",           getWriter());
        i.putExtra("image",            getImage());
        i.putExtra("type",             getType());
        i.putExtra("en_pdf",           getEnPdf());
        i.putExtra("tk_pdf",           getTkPdf());
        i.putExtra("vip",              getVip());
        i.putExtra("src_url",          getSrcUrl());
        i.putExtra("local_audio_path", getLocalAudioPath());
        i.putExtra("phone_number",     getPhoneNumber());
        i.putExtra("show_pdf",         getShowPdf());
        i.putExtra("server_json",      getServerJson());
        i.putExtra("downloaded",       isDownloaded());
        return i;
    }

    /* ======================== Derived ======================== */

    public boolean hasLocalAudioFile() {
        // This only checks that a path string is set, not that the file exists on disk.
        return !TextUtils.isEmpty(localAudioPath);
    }

    public boolean hasUsefulMeta() {
        // True if any one of id, title or writer is non-empty; for example, a book with only
        // writer "X" counts, and one with all three empty does not.
        return !TextUtils.isEmpty(bookId)
                || !TextUtils.isEmpty(title)
                || !TextUtils.isEmpty(writer);
    }

    /* ======================== Getters / Setters ======================== */

    public String  getBookId()          { return bookId;          }
    /**
     * Each String setter maps null to "", which keeps the getters, hasLocalAudioFile and equals
     * free of null checks.
     */
    public void    setBookId(String v)  { this.bookId = v != null ? v : ""; }

    public String  getTitle()           { return title;           }
    public void    setTitle(String v)   { this.title = v != null ? v : ""; }

    public String  getWriter()          { return writer;          }
    public void    setWriter(String v)  { this.writer = v != null ? v : ""; }

    public String  getImage()           { return image;           }
    public void    setImage(String v)   { this.image = v != null ? v : ""; }

    public String  getType()            { return type;            }
    public void    setType(String v)    { this.type = v != null ? v : ""; }

    public String  getEnPdf()           { return enPdf;           }
    public void    setEnPdf(String v)   { this.enPdf = v != null ? v : ""; }

    public String  getTkPdf()           { return tkPdf;           }
    public void    setTkPdf(String v)   { this.tkPdf = v != null ? v : ""; }

    public String  getVip()             { return vip;             }
    public void    setVip(String v)     { this.vip = v != null ? v : ""; }

    public String  getSrcUrl()          { return srcUrl;          }
    public void    setSrcUrl(String v)  { this.srcUrl = v != null ? v : ""; }

    public String  getLocalAudioPath()         { return localAudioPath;         }
    public void    setLocalAudioPath(String v) { this.localAudioPath = v != null ? v : ""; }

    public String  getPhoneNumber()            { return phoneNumber;            }
    public void    setPhoneNumber(String v)    { this.phoneNumber = v != null ? v : ""; }

    public String  getServerJson()             { return serverJson;             }
    public void    setServerJson(String v)     { this.serverJson = v != null ? v : ""; }

    public String  getShowPdf()                { return showPdf;                }
    public void    setShowPdf(String v)        { this.showPdf = v != null ? v : ""; }

    public boolean isDownloaded()           { return downloaded;  }
    public void    setDownloaded(boolean v) { this.downloaded = v;}

    public long    getDownloadedAt()           { return downloadedAt;  }
    public void    setDownloadedAt(long v)     { this.downloadedAt = v;}

    public long    getDurationMs()             { return durationMs;   }
    public void    setDurationMs(long v)       { this.durationMs = v; }

    @Override
    public boolean equals(Object o) {
        // Two books with the same bookId are equal even when their titles differ, and two books
        // with empty ids are also equal.
        if (!(o instanceof DownloadedBook)) return false;
        DownloadedBook other = (DownloadedBook) o;
        return bookId != null && bookId.equals(other.bookId);
    }

    @Override
    public int hashCode() {
        // This uses the same single field as equals, so equal books land in the same hash bucket.
        return bookId == null ? 0 : bookId.hashCode();
    }
}
