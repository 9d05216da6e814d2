/*
 * Sorts media grid items, file list items and browse directories. compare(Object, Object) checks
 * the runtime type of both arguments and hands off to a typed overload; a mixed pair compares as
 * 0. The sort key comes from the static sort_count for the grid and list_sort_count for the list,
 * and gridSortMap and listSortMap record, per key, whether to reverse the order. The exchange
 * methods flip those flags, and since all of this state is static, a change applies to every
 * instance. compareNatural splits text into single characters and digit runs so that "a2" sorts
 * before "a10".
 */
package com.talrolio.android.nil.x86;

import com.talrolio.android.nil.x86.library.MediaLibrary;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class MyComparator implements Comparator<Object> {
  /**
   * Grid sort key: 0 path, 1 name, 2 size, 3 type, 4 modified time, 5 duration, 6 resolution. Any
   * other value has no case in the switch and gives 0.
   */
  public static int sort_count = 0;
  /**
   * List sort key: 0 natural path, 1 name, 2 size, 3 date, 4 extension. It starts at 1, so the
   * list sorts by name until changed.
   */
  public static int list_sort_count = 1;
  /**
   * Maps a key index to true when that key sorts in reverse; a missing key means ascending.
   */
  public static HashMap<Integer, Boolean> gridSortMap = new HashMap<Integer, Boolean>();
  public static HashMap<Integer, Boolean> listSortMap = new HashMap<Integer, Boolean>();
  public String s = null;

  /**
   * Null items sort first. Items of different type are ordered by the difference of their type
   * values and returned before the reverse step, so that grouping is never flipped.
   */
  public int compare(ListAdapter.ListItem object1, ListAdapter.ListItem object2) {
    int flag = 0;

    if (object1 == null && object2 != null) {
      flag = -1;
    } else if (object1 != null && object2 == null) {
      flag = 1;
    } else if (object1 == null && object2 == null) {
      flag = 0;
    } else {
      // An exception inside leaves flag at whatever it held, usually 0, and the reverse step still
      // runs.
      try {
        File file1 = new File(object1.path);
        File file2 = new File(object2.path);
        // 先比较目录和文件类型
        if (file1 == null || file2 == null) {
          return 0;
        }
        if (object1.type != object2.type) {
          flag = object1.type - object2.type;
          return flag;
        }
        switch (list_sort_count) {
        case 0:// 按路径进行排序
          flag = compareNatural(file1.getPath(), file2.getPath());
          break;
        case 1:// 文件名
          if (file1 != null && file1.getName().equals(file2.getName())) {
            flag = 0;
          } else if (file1 != null) {
            flag = file1.getName().compareToIgnoreCase(file2.getName());
          }
          break;
        case 2:// 大小
          // Size and time are read from the file system on every comparison; java.io.File returns
          // 0 for a file that does not exist.
          long length1 = file1.length();
          long length2 = file2.length();
          if (length1 == length2) {
            flag = 0;
          } else if (length1 > length2) {
            flag = 1;
          } else {
            flag = -1;
          }
          break;
        case 3:// 日期
          long lastModifyTime1 = file1.lastModified();
          long lastModifyTime2 = file2.lastModified();
          if (lastModifyTime1 == lastModifyTime2) {
            flag = 0;
          } else if (lastModifyTime1 > lastModifyTime2) {
            flag = 1;
          } else {
            flag = -1;
          }
          break;
        case 4:// 类型
          if (object1 == null || object2 == null) {
            return 0;
          }
          String path1 = object1.path;
          String path2 = object2.path;
          // Extensions are compared ignoring case only when both paths contain a dot; otherwise
          // the pair ties at 0.
          if (path1 != null && path2 != null && path1.contains(".") && path2.contains(".")) {
            String format1 = path1.substring(path1.lastIndexOf(".") + 1) + "";
            String format2 = path2.substring(path2.lastIndexOf(".") + 1) + "";

            flag = format1.compareToIgnoreCase(format2);
          }
          break;
        default:
          break;
        }
      } catch (Exception e) {
      }

      // 如果 倒序反序则取反
      if (listSortMap.containsKey(list_sort_count)) {
        // A true flag negates the result; a tie stays 0.
        boolean sortLog = listSortMap.get(list_sort_count);
        flag = sortLog ? -flag : flag;
      }
    }
    return flag;
  }

  /**
   * The first call for the current key stores true (reverse); later calls flip it, so key 2 goes
   * absent, true, false, true.
   */
  public static void exchangeGridSort() {
    if (gridSortMap.containsKey(sort_count)) {
      boolean sortLog = gridSortMap.get(sort_count);
      gridSortMap.put(sort_count, !sortLog);
    } else {
      gridSortMap.put(sort_count, true);
    }

  }

  /**
   * Same toggle as exchangeGridSort, but keyed by list_sort_count in listSortMap.
   */
  public static void exchangeListSort() {
    if (listSortMap.containsKey(list_sort_count)) {
      boolean sortLog = listSortMap.get(list_sort_count);
      listSortMap.put(list_sort_count, !sortLog);
    } else {
      listSortMap.put(list_sort_count, true);
    }
  }

  /**
   * Null items sort first. Every key is compared ascending first, and the whole result is negated
   * afterwards if gridSortMap marks the key as reversed.
   */
  public int compare(MediaLibrary.MediaItem object1, MediaLibrary.MediaItem object2) {
    int flag = 0;
    if (object1 == null && object2 != null) {
      flag = -1;
    } else if (object1 != null && object2 == null) {
      flag = 1;
    } else if (object1 == null && object2 == null) {
      flag = 0;
    } else {
      // 比较文件名字
      try {
        switch (sort_count) {
        case 0:// file path compare
          // Case-insensitive path comparison; a null path on the first item leaves flag at 0.
          if (object1.filefullpath != null
              && object1.filefullpath.equals(object2.filefullpath)) {
            flag = 0;
          } else if (object1.filefullpath != null) {
            flag = object1.filefullpath
                .compareToIgnoreCase(object2.filefullpath);
          }
          break;
        case 1:// file name compare
          flag = compareNatural(object1.fileName, object2.fileName);
          break;
        case 2:// file size compare
          if (object1.fileSize == object2.fileSize) {
            flag = 0;
          } else if (object1.fileSize > object2.fileSize) {
            flag = 1;
          } else {
            flag = -1;
          }
          break;
        case 3:// file type compare
          // Compares the text after the last dot, ignoring case, only when both paths contain a
          // dot; otherwise 0.
          if (object1.filefullpath != null && object2.filefullpath != null
              && object1.filefullpath.contains(".")
              && object2.filefullpath.contains(".")) {
            String format1 = object1.filefullpath
                .substring(object1.filefullpath.lastIndexOf(".") + 1) + "";
            String format2 = object2.filefullpath
                .substring(object2.filefullpath.lastIndexOf(".") + 1) + "";

            flag = format1.compareToIgnoreCase(format2);
          }
          break;
        case 4:// last modify time compare
          if (object1.lastModifyTime == object2.lastModifyTime) {
            flag = 0;
          } else if (object1.lastModifyTime > object2.lastModifyTime) {
            flag = 1;
          } else {
            flag = -1;
          }
          break;
        case 5:// duration
          if (object1.videoFullTime == object2.videoFullTime) {
            flag = 0;
          } else if (object1.videoFullTime > object2.videoFullTime) {
            flag = 1;
          } else {
            flag = -1;
          }
          break;
        case 6:// resolution
          // Resolutions in "WxH" form are compared by pixel count, so "1920x1080" (2073600) ranks
          // above "1280x720" (921600). A null resolution sorts before a non-null one, and text
          // without an x sorts before text that has one.
          String res1 = object1.resolution;
          String res2 = object2.resolution;
          if (res1 == null && res2 != null) {
            flag = -1;
            break;
          } else if (res1 != null && res2 == null) {
            flag = 1;
            break;
          } else if (res1 == null && res2 == null) {
            flag = 0;
            break;
          }
          if (res1.contains("x") && res2.contains("x")) {
            int width1 = Global.parseInt(res1.substring(0, res1.indexOf("x")));
            int height1 = Global.parseInt(res1.substring(res1.indexOf("x") + 1));
            int width2 = Global.parseInt(res2.substring(0, res2.indexOf("x")));
            int height2 = Global.parseInt(res2.substring(res2.indexOf("x") + 1));
            if (width1 * height1 > width2 * height2) {
              flag = 1;
            } else if (width1 * height1 < width2 * height2) {
              flag = -1;
            } else if (width1 * height1 == width2 * height2) {
              flag = 0;
            }
          } else if (res1.contains("x") && res2.contains("x") == false) {
            flag = 1;
          } else if (res1.contains("x") == false && res2.contains("x")) {
            flag = -1;
          } else if (res1.contains("x") == false && res2.contains("x") == false) {
            flag = 0;
          }
          break;
        }// end switch
      } catch (Exception e) {
        e.printStackTrace();
      }

      // 如果 倒序反序则取反
      if (gridSortMap.containsKey(sort_count)) {
        boolean sortLog = gridSortMap.get(sort_count);
        flag = sortLog ? -flag : flag;
      }

    }
    return flag;
  }

  /**
   * Two nulls fall through every branch and give 0; exceptions from the typed comparisons are
   * swallowed, keeping flag's current value.
   */
  public int compare(Object object1, Object object2) {
    int flag = 0;
    if (object1 == null && object2 != null) {
      flag = -1;
    } else if (object1 != null && object2 == null) {
      flag = 1;
    } else if (object1 != null || object2 != null) {

      try {
        if (object1 instanceof MediaLibrary.MediaItem
            && object2 instanceof MediaLibrary.MediaItem) {
          flag = compare((MediaLibrary.MediaItem) object1,
              (MediaLibrary.MediaItem) object2);
        } else if (object1 instanceof FileBrowseAdapter.DirName
            && object2 instanceof FileBrowseAdapter.DirName) {// 文件浏览模式根据文件目录路径进行比较
          FileBrowseAdapter.DirName obj1 = (FileBrowseAdapter.DirName) object1;
          FileBrowseAdapter.DirName obj2 = (FileBrowseAdapter.DirName) object2;

          // Directories are ordered by dirpath ignoring case; a null dirpath on the first entry
          // leaves 0.
          if (obj1.dirpath != null && obj1.dirpath.equals(obj2.dirpath)) {
            flag = 0;
          } else if (obj1.dirpath != null) {
            flag = obj1.dirpath.compareToIgnoreCase(obj2.dirpath);
          }

        } else if (object1 instanceof ListAdapter.ListItem
            && object2 instanceof ListAdapter.ListItem) {
          ListAdapter.ListItem item1 = (ListAdapter.ListItem) object1;
          ListAdapter.ListItem item2 = (ListAdapter.ListItem) object2;
          flag = compare(item1, item2);
        }
      } catch (Exception e) {
      }
    }

    return flag;
  }

  /**
   * A null first argument gives 1 and a null second gives -1, so nulls sort last. Both strings are
   * lowercased and split into chunks, then compared pair by pair: a digit chunk sorts before a
   * letter, letters compare by character code and digit runs by value. For "file10" against
   * "file9", the chunks tie up to 10 versus 9, so the result is positive.
   */
  public static int compareNatural(String s1, String s2) {
    if (s1 == null) {
      return 1;
    }
    if (s2 == null) {
      return -1;
    }
    String o1 = s1.toLowerCase();
    String o2 = s2.toLowerCase();

    if (o1.equals(o2)) {
      return 0;
    }

    List<String> ss1 = split(o1);
    List<String> ss2 = split(o2);
    int r = 0;
    int len = 0;
    if (ss1.size() < ss2.size()) {
      len = ss1.size();
    } else {
      len = ss2.size();
    }
    for (int i = 0; i < len; i++) {
      String t1 = ss1.get(i);
      String t2 = ss2.get(i);
      boolean b1 = Character.isDigit(t1.charAt(0));
      boolean b2 = Character.isDigit(t2.charAt(0));
      if (b1 && !b2) {
        return -1;
      }
      if (!b1 && b2) {
        return 1;
      }
      if (!b1 && !b2) {
        r = t1.compareTo(t2);// 比较字符
        if (r != 0) {
          return r;
        }
      }

      if (b1 && b2) {
        r = compareNumber(t1, t2);
        if (r != 0) {
          return r;
        }
      }
    }
    // Reached only when every compared chunk tied. More chunks sorts later; with equal counts, the
    // digit-run lengths decide.
    if (r == 0) { // 那么根据最后一个数字部分判断
      if (ss1.size() > ss2.size()) {
        return 1; // 如果ss1大，则排在后面
      }
      if (ss1.size() < ss2.size()) {
        return -1; // 否则排在前面
      }
      return compareNumberPart(o1, o2); // 最后根据数字部分大小比较

    }
    return r;

  }

  /**
   * Every non-digit character becomes its own entry and each run of digits becomes one entry, so
   * "ab12c3" gives a, b, 12, c, 3.
   */
  protected static List<String> split(String src) {
    List<String> list = new ArrayList<String>();
    char[] cs = src.toCharArray();
    int tmp = -1;
    for (int i = 0; i < cs.length; i++) {
      char c = cs[i];
      if (Character.isDigit(c)) {
        if (tmp < 0) {
          tmp = i;
        }
      } else {
        if (tmp >= 0) {
          list.add(src.substring(tmp, i));
          tmp = -1;
        }
        list.add(String.valueOf(c));
      }
    }
    // The loop only flushes a digit run when a non-digit follows it, so a run at the end of the
    // string is added here.
    if (Character.isDigit(cs[cs.length - 1])) {
      if (tmp < 0) {
        tmp = cs.length - 1;
      }
      list.add(src.substring(tmp, cs.length));
    }
    return list;
  }

  /**
   * 按数字进行排序
   */
  public static int compareNumberPart(String o1, String o2) {
    // Splits on non-digit runs, so a leading letter leaves an empty first element; "a01" gives "",
    // "01" and "a1" gives "", "1".
    String[] ss1 = o1.split("\\D+");
    String[] ss2 = o2.split("\\D+");
    int r = 0;
    for (int i = 0; i < ss1.length; i++) {

      r = compareValueEqualNumber(ss1[i], ss2[i]);
      if (r != 0) {
        break;
      }
    }
    return r;
  }

  /**
   * The longer digit string ranks first, so leading zeros sort earlier: "01" against "1" gives -1,
   * and "a01" precedes "a1".
   */
  private static int compareValueEqualNumber(String s1, String s2) {
    int r = 0;
    if (s1.length() > s2.length()) {
      r = -1;
    } else if (s1.length() < s2.length()) {
      r = 1;
    }
    return r;
  }

  public static int compareNumber(String s1, String s2) {
    // Integer.MAX_VALUE has ten digits, so max is 9. Runs of up to nine digits always fit in an
    // int; longer runs, like "0000000001", are compared as BigInteger.
    int max = String.valueOf(Integer.MAX_VALUE).length() - 1;// longer numbers use BigInteger
    int r = 0;
    if (s1.length() > max || s2.length() > max) {
      r = new BigInteger(s1).compareTo(new BigInteger(s2));
    } else {
      r = Integer.valueOf(s1).compareTo(Integer.valueOf(s2));
    }
    return r;
  }

}
