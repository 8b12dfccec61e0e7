/*
 * Part of the stand-in for the app's server (see StubServer), for the tests and the start
 * command: the images the app loads by URL that no upload has put into the FileStore.
 */
package de.valvodex.stub;

final class ImageEndpoints {

    static final String BACKGROUND = "https://static.app.example/images/app/background.png";

    private ImageEndpoints() {
    }

    static void register() {
        StubServer.route("/images/app/background.png", request -> Images.png("background.png", Images.background()));
        StubServer.route("/images/user/profile/", ImageEndpoints::profileImage);
    }

    /**
     * <folder>/[tn/|ttn/]<user id>.jpg (HtmlHelper.profileImageUrl, StreamItem) and
     * nopicture/female.png|male.png (ProfileMainFragment): the profile picture stored at the
     * full-size URL, else an avatar drawn for the user.
     */
    static Object profileImage(Request request) throws Exception {
        String name = request.tail().substring(request.tail().lastIndexOf('/') + 1);
        if (request.tail().startsWith("nopicture/")) {
            return Images.png(name, Images.avatar(0, name.startsWith("male") ? "m" : "w"));
        }
        User user;
        try {
            user = request.state().user(Integer.parseInt(name.replaceFirst("\\.\\w+$", "")));
        } catch (NumberFormatException e) {
            return null;
        }
        if (user == null) {
            return null;
        }
        FileStore.StoredFile photo = request.state().files.get(user.imgsrc());
        return photo != null ? photo : Images.png(name, Images.avatar(user.id, user.gender));
    }
}
