/*
 * Holds a login name and password, two contact name and phone pairs, an email, and a renwuliang
 * count. The two-argument constructor leaves the contact fields null, and renwuliang starts at 0
 * unless it is set later.
 */
package quadetia.dubanzhushou;

class User2  implements Comparable<User2>{
    String name;
    String psw;
    String xingming1;
    String shouji1;
    String xingming2;
    String shouji2;
    String email;

    int renwuliang;

    public User2(String name, String psw, String xingming1, String shouji1, String xingming2, String shouji2, String email) {
        this.name = name;
        this.psw = psw;
        this.xingming1 = xingming1;
        this.shouji1 = shouji1;
        this.xingming2 = xingming2;
        this.shouji2 = shouji2;
        this.email = email;

    }

    public User2(String name, String psw) {
        this.name = name;
        this.psw = psw;
    }

    @Override
    public int compareTo(User2 other) {//降序，任务量越大，排在前面。
        // If other has 7 and this has 3, the result is 4, so this sorts after the larger count.
        return  other.renwuliang - this.renwuliang;
    }
}
