/*
 * Path pattern operations: testing whether a string is a pattern, full or prefix matching,
 * extracting the matched part or template variables, and comparing or combining patterns.
 */
package com.aldarex.sso.core.path;

import java.util.Comparator;
import java.util.Map;

/** 
 * 路径匹配接口类
 * 
 */
public interface PathMatcher {

    boolean isPattern(String path);

    boolean match(String pattern, String path);

    boolean matchStart(String pattern, String path);

    String extractPathWithinPattern(String pattern, String path);

    Map<String, String> extractUriTemplateVariables(String pattern,String path);

    Comparator<String> getPatternComparator(String path);

    String combine(String pattern1, String pattern2);

}
