package quadetia.dubanzhushou;

// SKELETON: to be completed (photo work).
public class AliOss {
    public static void uploadFile(String path, String objectName, int requestCode) {
    }

    public static void uploadFileLingdao(String path, String objectName, int requestCode) {
    }

    public static void asyncGetImage(String objectName, int index) {
    }

    public static void asyncGetImageLingdao(String objectName, int index) {
    }

    public static void copyObj(String from, String to, int requestCode) {
    }

    public static void delObj(String objectName, int index) {
    }

    public static void delObjLingdao(String objectName, int index) {
    }

    public static boolean doesExist(String objectName) {
        return false;
    }
}
