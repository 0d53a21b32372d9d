/*
 * Converts between decimal degrees and the EXIF rational text "d/1,m/1,s/1". writeLatLonIntoJpeg
 * writes GPS tags through decimalToDMS and puts the sign into the reference tags. getJingweidu
 * reads the tags back through getDuFromDfm and returns "lat&lon" or a code string. Both methods
 * log failures instead of throwing them.
 */
package quadetia.dubanzhushou;

import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.math.BigDecimal;

public class WriteJingweiduTools {


    //向JPEG写入经纬度，已有经纬度时不写入
    public static void writeLatLonIntoJpeg(String file_path, double latitude, double longitude){
        if(new File(file_path).exists()){
            try {
                ExifInterface exif_info =new ExifInterface(file_path);
                String latitude_dms =exif_info.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                String longitude_dms =exif_info.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);

                // Writes only when both tags are missing; if just one is present, nothing is
                // written.
                if(latitude_dms == null && longitude_dms == null){

                    exif_info.setAttribute(ExifInterface.TAG_GPS_LATITUDE,decimalToDMS(latitude));
                    // decimalToDMS drops the sign, so the hemisphere lives only in these tags. A
                    // value of exactly 0 gives "S" or "W".
                    exif_info.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF,latitude>0?"N":"S");
                    exif_info.setAttribute(ExifInterface.TAG_GPS_LONGITUDE,decimalToDMS(longitude));
                    exif_info.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF,longitude>0?"E":"W");

                    // saveAttributes rewrites the file, and any I/O error lands in the catch
                    // below, where it is only logged.
                    exif_info.saveAttributes();
                    Log.i("duban", "写入了经纬度信息");

                }else {
                    Log.i("duban", "读取到经纬度信息");
                }

            }catch (Exception e) {
                Log.i("duban", "写入了经纬度 发生异常"+e.getMessage());
            }}
    }

    //读取JPEG的经纬度，返回"纬度&经度"；没有经纬度返回-1，文件不存在返回-2，异常返回-3
    public static String getJingweidu(String file_path){
        if(new File(file_path).exists()){
            try {
                ExifInterface exif_info =new ExifInterface(file_path);
                String latitude_dms =exif_info.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                String longitude_dms =exif_info.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);

                // If only one tag is present, getDuFromDfm receives null and throws, so the caller
                // gets "-3" rather than "-1".
                if(latitude_dms == null && longitude_dms == null){
                    Log.i("duban", "0读取经纬度 -1");
                    return "-1";

                }else {
                    // The reference tags give the hemisphere: "S" and "W" make the value negative.
                    String weidu = ("S".equals(exif_info.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)) ? "-" : "") + getDuFromDfm(latitude_dms);
                    String jingdu = ("W".equals(exif_info.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)) ? "-" : "") + getDuFromDfm(longitude_dms);
                    Log.i("duban", "0读取到经纬度信息"+weidu + "&" + jingdu);
                    return weidu + "&" + jingdu;
                }

            }catch (Exception e) {
                Log.i("duban", "0读取经纬度 发生异常" + e.getMessage());
                e.printStackTrace();
                return "-3";
            }}else {
                return "-2";
        }
    }

    //DMS转度
    public static String getDuFromDfm(String dfm){
        // Needs three rationals, six numbers in all. For example, "30/1,15/1,36/1" gives 30 +
        // 15/60 + 36/3600 = 30.26.
        String[] parts = dfm.replace('/', ',').split(",");
        double current_decimal= Double.parseDouble(parts[0])
                /Double.parseDouble(parts[1])
                + Double.parseDouble(parts[2]) / Double.parseDouble( parts[3])/60
                + Double.parseDouble(parts[4]) / Double.parseDouble(parts[5]) / 3600;

        BigDecimal bigDecimal= new BigDecimal(current_decimal);

        // Rounds half up to 7 decimal places, then returns the double's string form.
        return bigDecimal.setScale(7, BigDecimal.ROUND_HALF_UP).doubleValue()+"";
    }


    //跟据度返回度分秒
    public static String decimalToDMS(double current_decimal) {
        // Truncates each part. For 30.5, degree is 30, minutes is 30 and the leftover is 0, so the
        // result is "30/1,30/1,0/1"; fractional seconds are dropped.
        int degree = (int) current_decimal;
        int minutes =(int)(current_decimal % 1 * 60);
        int seconds;

        double current_second = (current_decimal % 1) * 60 % 1;
        seconds = (int) ( current_second * 60 );

        // For -30.5, the cast and % keep the sign, giving -30 and -30. These lines strip it, so
        // the string carries no sign.
        if (degree < 0) degree *= -1;
        if (minutes < 0) minutes *= -1;
        if (seconds < 0) seconds *= -1;

        String angle = degree + "/1," + minutes + "/1," + seconds + "/1";
        return angle;
    }
}
