package quadetia.dubanzhushou;

import android.content.Context;

import java.util.ArrayList;

import quadetia.dubanzhushou.datepicker.MingdanCuijindu;

// SKELETON: to be completed (Excel work).
public class ExcelUtil {
    public static void initExcel(String fileName, String[] colName) {
    }

    public static void writeObjListToExcel(ArrayList<TaskList> objList, String fileName, Context c) {
    }

    public static void writeObjListToExcelMingdan(ArrayList<MingdanCuijindu> objList, String fileName, Context c) {
    }
}
