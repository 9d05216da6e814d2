package com.talrolio.mobo.android.nil.online.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin keys for the search autocomplete. Chinese characters become lowercase pinyin without
 * tones (the first reading of a character with several); any other character passes through.
 */
public class PinyinUtils {

    private static HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    static {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * The full pinyin of every character run together, e.g. "刘德华 2" gives "liudehua 2".
     */
    public static String getFullPinYin(String src) {
        return convert(src, false);
    }

    /**
     * The first letter of each character's pinyin, e.g. "刘德华 2" gives "ldh 2".
     */
    public static String getSpells(String src) {
        return convert(src, true);
    }

    private static String convert(String src, boolean firstLetterOnly) {
        StringBuilder builder = new StringBuilder();
        for (char c : src.toCharArray()) {
            String[] pinyins = null;
            try {
                pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            if (pinyins != null && pinyins.length > 0 && pinyins[0].length() > 0) {
                builder.append(firstLetterOnly ? pinyins[0].substring(0, 1) : pinyins[0]);
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
