package com.calnelor.elephant.basecommon.help;

/**
 * 分页帮助类
 *
 */
public class PagingHelp {

  private static int DefaultPageRow = 10; //默认分页显示获取条数

  private static int MaxPageRow = 10000; //分页显示中最多允许获取为10000条

  /**
   * 获取内部认定的实际显示记录数
   *
   * @param row 用户传过来的要分页显示的条数
   * @return 实际分页第一页显示的记录数
   */
  public static Integer getRow(Integer row) {
    try {
      // A row that is null or outside 1..10000 falls back to 10; it is not clamped. For example,
      // 20000 gives 10.
      return (null != row && row.intValue() > 0 && row.intValue() <= MaxPageRow) ? row.intValue()
          : DefaultPageRow;
    } catch (Exception ex) {
      return DefaultPageRow;
    }
  }

  /**
   * 获取内部认定的实际分页偏移
   *
   * @param pageNo 用户所需的页码
   * @param row 用户每页显示的记录数
   * @return 返回该页码所存显示的记录offset
   */
  public static Integer getOffSet(Integer pageNo, Integer row) {
    try {
      int trueRow = getRow(row);
      int truePage = (null != pageNo && pageNo.intValue() >= 1) ? pageNo.intValue() : 1;
      // A pageNo that is null or below 1 counts as 1. Page 3 with row 20 gives offset 40.
      return (truePage - 1) * trueRow;
    } catch (Exception ex) {
      return 0;
    }
  }
}
