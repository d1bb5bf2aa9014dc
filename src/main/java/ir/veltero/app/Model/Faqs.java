/*
 * Holds one FAQ entry as strings; the id can be set but has no getter, so only question and answer
 * are read back.
 */
package ir.veltero.app.Model;

public class Faqs {
    private String id, question, answer;

    public void setId(String id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
