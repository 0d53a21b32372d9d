/*
 * Exports lists to a one-sheet Excel file with jxl. initExcel has to run first: it creates the
 * file with a bold, centred title row. Each write method then turns its items into rows of
 * strings, and writeRows reopens that file and writes a full copy over it with one row per item
 * below the titles. Errors are only printed, so callers get no sign of whether the file was
 * written.
 */
package quadetia.dubanzhushou;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import quadetia.dubanzhushou.datepicker.DateFormatUtils;
import quadetia.dubanzhushou.datepicker.MingdanCuijindu;

/**
 * Excel表格（jxl）：initExcel新建只有标题行的表格，writeObjListToExcel、writeObjListToExcelMingdan在标题行下逐行写入。
 */
public class ExcelUtil {

    /**
     * 新建表格，第一行写标题（加粗居中）
     */
    public static void initExcel(String fileName, String[] colName) {
        WritableWorkbook workbook = null;
        try {
            workbook = Workbook.createWorkbook(new File(fileName));
            WritableSheet sheet = workbook.createSheet("Sheet1", 0);
            WritableCellFormat titleFormat = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 12, WritableFont.BOLD));
            titleFormat.setAlignment(Alignment.CENTRE);
            for (int col = 0; col < colName.length; col++) {
                // Each column name becomes one title cell in row 0, in the array's order.
                sheet.addCell(new Label(col, 0, colName[col], titleFormat));
            }
            sheet.setRowView(0, 340);
            workbook.write();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The workbook is closed in finally, so the file is released even when creating or
            // writing it throws.
            close(workbook);
        }
    }

    /**
     * 每个任务一行
     */
    public static void writeObjListToExcel(ArrayList<TaskList> objList, String fileName, Context c) {
        ArrayList<ArrayList<String>> rows = new ArrayList<>();
        for (TaskList taskList : objList) {
            // Each task gives its own list of cells, and the order of that list decides which
            // column each value lands in.
            rows.add(taskList.toArrayListString());
        }
        writeRows(rows, fileName);
    }

    /**
     * 每个未报进度的单位一行：责任单位、任务编号、最近填报时间（从未填报的时间为0）
     */
    public static void writeObjListToExcelMingdan(ArrayList<MingdanCuijindu> objList, String fileName, Context c) {
        ArrayList<ArrayList<String>> rows = new ArrayList<>();
        for (MingdanCuijindu mingdan : objList) {
            ArrayList<String> row = new ArrayList<>();
            row.add(mingdan.danwei);
            row.add(mingdan.renwubianhao);
            row.add(DateFormatUtils.long2Str(mingdan.tianbaoshijian, true));
            rows.add(row);
        }
        writeRows(rows, fileName);
    }

    /**
     * 打开initExcel建好的表格，从第二行起写入
     */
    private static void writeRows(ArrayList<ArrayList<String>> rows, String fileName) {
        WritableWorkbook writebook = null;
        Workbook workbook = null;
        try {
            File file = new File(fileName);
            // jxl cannot change a file in place, so the existing workbook is read and a writable
            // copy is created over the same file; this keeps the title row. If initExcel has not
            // made the file, getWorkbook throws and nothing is written.
            workbook = Workbook.getWorkbook(file);
            writebook = Workbook.createWorkbook(file, workbook);
            WritableSheet sheet = writebook.getSheet(0);
            WritableCellFormat contentFormat = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10));
            contentFormat.setWrap(true);
            for (int j = 0; j < rows.size(); j++) {
                ArrayList<String> row = rows.get(j);
                for (int i = 0; i < row.size(); i++) {
                    // Data starts at row 1, below the titles; for example the third item (j = 2)
                    // goes into row 3. A row shorter than the title row leaves its last columns
                    // empty.
                    sheet.addCell(new Label(i, j + 1, row.get(i), contentFormat));
                }
            }
            writebook.write();
            Log.i("ieliew", "导出Excel成功：" + fileName + "，共" + rows.size() + "行");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(writebook);
            // The read-only workbook is closed separately from the writable copy; both must be
            // released.
            if (workbook != null) {
                workbook.close();
            }
        }
    }

    private static void close(WritableWorkbook workbook) {
        if (workbook != null) {
            // close can throw, and catching it here keeps that exception from escaping the
            // callers' finally blocks.
            try {
                workbook.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
