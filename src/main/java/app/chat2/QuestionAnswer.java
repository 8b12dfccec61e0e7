/*
 * Question text paired with its answer, which is rendered as HTML.
 */
package app.chat2;

public class QuestionAnswer {
    public String question;
    public String answer;
}
