package profile;

/**
 * One entry of the search results. A header entry (isHeader) stands for a notice row of the
 * kind named by headerType instead of a profile.
 */
public class Profile {
    public String userId = null;
    public String nick = null;
    public String location = null;
    public String distance = null;
    public String picSrc = null;
    public int age;
    public boolean isHeader = false;
    public String headerType = null;
}
