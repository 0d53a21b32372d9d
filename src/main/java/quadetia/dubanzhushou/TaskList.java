/*
 * Holds one task record in public fields filled by a single constructor. toArrayListString turns
 * the record into display strings and formats a3 as a date. compareTo picks its sort key from the
 * static islingdao flag, which every instance shares, so the flag must be set before a list of
 * these records is sorted.
 */
package quadetia.dubanzhushou;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * One supervised task record. Sorting puts the most recent first, keyed on a3 when islingdao is
 * set, otherwise on zuijingengxinshijian.
 */
public class TaskList implements Comparable<TaskList> {
    public long id;
    public Timestamp jiaobanshijian; //交办时间
    public String jiaobanfangshi; //交办方式
    public String gongzuoyaoqiu; //工作要求
    public Timestamp wanchengshixian; //完成时限
    public String jinzhanqingkuang; //进展情况
    public String zerendanwei; //责任单位
    public String fenguanlingdao; //分管领导
    public String qingkuangshuoming; //情况说明
    public String duchacuoshi; //督查措施
    public String lingdaopishi; //领导批示
    public Timestamp zuijingengxinshijian; //最近更新时间
    public String zuijingengxinlaiyuan; //最近更新来源
    public String duchadanwei;//督查单位
    /**
     * Static, so changing it changes the order compareTo gives for every instance at once;
     * switching it during a sort would mix the two keys.
     */
    public static boolean islingdao;

    public String a2;
    /**
     * Must hold a decimal long such as "1500", or both toArrayListString and the islingdao branch
     * of compareTo throw NumberFormatException.
     */
    public String a3; //毫秒时间戳
    public String a4;
    public String a5;
    public String a6;
    public String a7;
    public String a8;
    public String a9;
    public String a10;

    public TaskList(long id,
                    Timestamp jiaobanshijian,
                    String jiaobanfangshi,
                    String gongzuoyaoqiu,
                    Timestamp wanchengshixian,
                    String jinzhanqingkuang,
                    String zerendanwei,
                    String fenguanlingdao,
                    String qingkuangshuoming,
                    String duchacuoshi,
                    String lingdaopishi,
                    Timestamp zuijingengxinshijian,
                    String zuijingengxinlaiyuan,
                    String duchadanwei,

                    String extraText2,
                    String extraText3,
                    String extraText4,
                    String extraText5,
                    String extraText6,
                    String extraText7,
                    String extraText8,
                    String extraText9,
                    String extraText10
                    ) {
        this.id = id;
        this.jiaobanshijian  = jiaobanshijian;
        this.jiaobanfangshi  = jiaobanfangshi;
        this.gongzuoyaoqiu  = gongzuoyaoqiu;
        this.wanchengshixian  = wanchengshixian;
        this.jinzhanqingkuang  = jinzhanqingkuang;
        this.zerendanwei  = zerendanwei;
        this.fenguanlingdao  = fenguanlingdao;
        this.qingkuangshuoming  = qingkuangshuoming;
        this.duchacuoshi  = duchacuoshi;
        this.lingdaopishi  = lingdaopishi;
        this.zuijingengxinshijian  = zuijingengxinshijian;
        this.zuijingengxinlaiyuan  = zuijingengxinlaiyuan;
        this.duchadanwei = duchadanwei;//督查单位

        this.a2  = extraText2;
        this.a3  = extraText3;
        this.a4  = extraText4;
        this.a5  = extraText5;
        this.a6  = extraText6;
        this.a7  = extraText7;
        this.a8  = extraText8;
        this.a9  = extraText9;
        this.a10  = extraText10;
    }

    /**
     * Returns 16 strings in a fixed order: id, the 13 named fields, a2, then a3 as a formatted
     * date; a4 through a10 are left out. Null fields become the text "null" through string
     * concatenation.
     */
    public ArrayList<String> toArrayListString() {
        ArrayList<String> al = new ArrayList<String>();
        al.add(id + "");
        al.add(jiaobanshijian + "");
        al.add(jiaobanfangshi + "");
        al.add(gongzuoyaoqiu + "");
        al.add(wanchengshixian + "");
        al.add(jinzhanqingkuang + "");
        al.add(zerendanwei + "");
        al.add(fenguanlingdao + "");
        al.add(qingkuangshuoming + "");
        al.add(duchacuoshi + "");
        al.add(lingdaopishi + "");
        al.add(zuijingengxinshijian + "");
        al.add(zuijingengxinlaiyuan + "");
        al.add(duchadanwei + "");
        al.add(a2 + "");
        long timestampMillis = Long.parseLong(a3);
        Date date = new Date(timestampMillis);
        // The pattern gives 24-hour time, and SimpleDateFormat uses the device's default time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        al.add(sdf.format(date));
        return al;
    }

    @Override
    public int compareTo(TaskList other) {//降序，时间越靠近现在的排在越前面。
        // Both keys are whole seconds, so integer division makes times within the same second
        // equal (1000 ms and 1999 ms both give 1). For example, other at 5000 ms and this at 2000
        // ms give 5 - 2 = 3, a positive result, so this sorts after the newer other.
        long ot;
        long ct;
        if (islingdao) {
            ot = Long.parseLong(other.a3)/1000;
            ct = Long.parseLong(this.a3)/1000;
        } else {
            // Both tasks need a non-null zuijingengxinshijian here.
            ot = other.zuijingengxinshijian.getTime() / 1000;
            ct = this.zuijingengxinshijian.getTime() / 1000;
        }

        return (int) (ot - ct);
    }
}
