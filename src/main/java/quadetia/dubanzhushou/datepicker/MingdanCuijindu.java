package quadetia.dubanzhushou.datepicker;

/**
 * One row of the overdue-report list: a unit, its task and the time of its last report (0 for never).
 * Sorted by unit, then by task.
 */
public class MingdanCuijindu implements Comparable<MingdanCuijindu> {
    public String danwei;
    public String renwubianhao;
    public long tianbaoshijian;

    public MingdanCuijindu(String danwei, String renwubianhao, long tianbaoshijian) {
        this.danwei = danwei;
        this.renwubianhao = renwubianhao;
        this.tianbaoshijian = tianbaoshijian;
    }

    @Override
    public int compareTo(MingdanCuijindu other) {
        int byDanwei = danwei.compareTo(other.danwei);
        return byDanwei != 0 ? byDanwei : renwubianhao.compareTo(other.renwubianhao);
    }
}
