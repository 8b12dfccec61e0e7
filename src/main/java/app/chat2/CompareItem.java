/*
 * One comparison row; a null match flag shows the not-available icon.
 */
package app.chat2;

public class CompareItem {
    public String question;
    public String answer;
    public String hint;
    public Boolean match1;
    public Boolean match2;
}
