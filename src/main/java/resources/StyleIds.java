/*
 * Holds four style resource ids as static ints set in the static block. For example, 2131820548 is
 * hexadecimal 7F110004, which matches its name.
 */
package resources;

// Style resource ids, named after their hexadecimal value
public final class StyleIds {
    public static final int STYLE_7F110004;
    public static final int STYLE_7F11009F;
    public static final int STYLE_7F11014E;
    public static final int STYLE_7F11015A;

    static {
        STYLE_7F110004 = 2131820548;
        STYLE_7F11009F = 2131820703;
        STYLE_7F11014E = 2131820878;
        STYLE_7F11015A = 2131820890;
    }
}
