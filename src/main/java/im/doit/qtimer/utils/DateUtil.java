package im.doit.qtimer.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日期工具类
 *
 */
public class DateUtil {
  /**
   * 格式化时间
   *
   * @param cal  日期对象
   * @param type 时间格式 例:"yyyy-MM-dd HH:mm:ss"
   * @return 时间
   */
  public static String format(Calendar cal, String type) {
    String s = null;
    // A null calendar gives null rather than an exception.
    if (cal == null) {
      s = null;
    } else {
      // A new formatter is built per call, since SimpleDateFormat is not thread-safe.
      SimpleDateFormat sdf = new SimpleDateFormat(type);
      s = sdf.format(cal.getTime());
    }
    return s;
  }
}
