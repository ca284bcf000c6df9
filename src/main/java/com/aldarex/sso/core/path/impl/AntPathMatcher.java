package com.aldarex.sso.core.path.impl;

import com.aldarex.sso.core.path.PathMatcher;

/**
 * Ant风格路径匹配，由Spring的AntPathMatcher实现
 */
public class AntPathMatcher extends org.springframework.util.AntPathMatcher implements PathMatcher {
}
