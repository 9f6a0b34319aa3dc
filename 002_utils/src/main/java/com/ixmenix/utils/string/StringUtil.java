/*
 * Counts the non-overlapping, literal occurrences of one string in another.
 */
package com.ixmenix.utils.string;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    /**
     * 统计findText在srcText中出现的次数
     */
    public static int appearNumber(String srcText, String findText) {
        int count = 0;
        // Pattern.quote makes regex characters in findText literal, and find resumes after each
        // match, so "aaa" with "aa" counts 1.
        Matcher matcher = Pattern.compile(Pattern.quote(findText)).matcher(srcText);
        while (matcher.find()) {
            count++;
        }
        return count;
    }
}
