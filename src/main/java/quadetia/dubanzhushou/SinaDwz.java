package quadetia.dubanzhushou;

// SKELETON: to be completed (photo work).
public class SinaDwz {
    public static String getDwz(String url) throws Exception {
        return url;
    }
}
